/*
 * Implements StorageOperator over the local file system, where each path is a file system path and
 * most methods ignore the bucket argument. Writes go through FileUtil with the rule's encryption
 * settings. They may then tag the file with user-defined attributes, which getUserMetaData and
 * getFileStatus read back. loadFileListing reads a listing file line by line, resolves each line
 * through a source operator and queues the resulting statuses for the rule. Paged listing and
 * bucket listing throw UnsupportedOperationException.
 */
package com.i2.dtov2.storage.operator;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.Utils;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.queue.QueueManager;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.i2.dtov2.storage.iterator.LocalFileIterator;
import com.i2.dtov2.tran.bandwidth.BandwidthLimitedInputStream;
import com.i2.util.FileUtil;
import com.i2.util.SystemConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalStorageOperator implements StorageOperator {
    private static final Logger logger = LoggerFactory.getLogger(LocalStorageOperator.class);
    private final StorageConfig storageConfig;
    /**
     * Set from the record_etag system setting; only the value 1 turns it on.
     */
    private boolean recordEtag = false;

    protected LocalStorageOperator(StorageConfig storageConfig) {
        this.storageConfig = storageConfig;
        this.init(storageConfig);
    }

    @Override
    public void init(StorageConfig storageConfig) {
        if (!SystemConfig.getInstance().getConfigByKey("record_etag").isEmpty()) {
            // A non-numeric setting makes parseInt throw here, and so the constructor throws.
            this.recordEtag = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("record_etag")) == 1;
        }
    }

    @Override
    public I2DtoIterator listFiles(String bucket, String path, boolean recursion,
                                   String marker) {
        // Only path and marker reach LocalFileIterator; bucket and recursion are not passed on.
        return new LocalFileIterator(new File(path), marker);
    }

    @Override
    public Set<String> listBuckets() {
        return new HashSet<>();
    }

    @Override
    public String getStorageUuid() {
        return this.storageConfig.getStoUuid();
    }

    @Override
    public void write(InputStream inputStream, String bucket, String path,
                      long size, Map<String, String> params, RuleStatus ruleStatus, WriteParams writeParams)
            throws Exception {
        // Encryption mode, type and password come from writeParams, and ruleStatus is passed
        // through. writeParams is dereferenced here, so it must not be null.
        FileUtil.writeToLocal(inputStream, path, size, writeParams.getEncryptMode(),
                writeParams.getEncryptType(), writeParams.getEncryptPass(), ruleStatus);
        if (this.recordEtag) {
            // With record_etag on, the etag from writeParams is stored as the dto-etag attribute
            // after the data is written. This needs a file system that supports user-defined
            // attributes.
            UserDefinedFileAttributeView fileAttributeView = Files.getFileAttributeView(new File(path).toPath(), UserDefinedFileAttributeView.class);
            fileAttributeView.write("dto-etag", ByteBuffer.wrap(writeParams.getEtag().getBytes(StandardCharsets.UTF_8)));
        }

        // For an encrypted write whose stream is a BandwidthLimitedInputStream, the etag, the MD5
        // taken from that stream and the size are all saved. The size is stored as decimal text,
        // so 1024 becomes "1024".
        if (inputStream instanceof BandwidthLimitedInputStream && writeParams.getEncryptMode() != DtoConstant.ENCRYPT_NO) {
            UserDefinedFileAttributeView fileAttributeView = Files.getFileAttributeView(new File(path).toPath(), UserDefinedFileAttributeView.class);
            String md5 = ((BandwidthLimitedInputStream) inputStream).getMd5();
            fileAttributeView.write("dto-etag", ByteBuffer.wrap(writeParams.getEtag().getBytes(StandardCharsets.UTF_8)));
            fileAttributeView.write("dto-md5", ByteBuffer.wrap(md5.getBytes(StandardCharsets.UTF_8)));
            fileAttributeView.write("dto-size", ByteBuffer.wrap(String.valueOf(size).getBytes(StandardCharsets.UTF_8)));
        }
    }

    @Override
    public OpenRes open(String bucket, String path) {
        try {
            File file = new File(path);
            // The length is read when the file is opened. Any I/O error is rethrown unchecked.
            return new OpenRes(new BufferedInputStream(Files.newInputStream(file.toPath())), new HashMap<>(), null, file.length());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public I2DtoFileStatus getFileStatus(String bucket, String path, boolean getChecksum) {
        I2DtoFileStatus fileStatus = null;
        File file = new File(path);
        if (file.exists()) {
            fileStatus = new I2DtoFileStatus();
            fileStatus.setName(file.getName());
            fileStatus.setPath(path);
            fileStatus.setDirectory(file.isDirectory());
            fileStatus.setModifyTime(file.lastModified());
            // Directories report length 0; for files, sizeOf gives the byte count.
            fileStatus.setLength(file.isDirectory() ? 0 : FileUtils.sizeOf(file));
            if (getChecksum) {
                // Computed only on request, by hashing the file with the configured part size.
                fileStatus.setChecksum(Utils.etagHash(file, Integer.parseInt(this.storageConfig.getPartsize())));
            }
            // A dto-md5 attribute saved by write is copied in when it is present and not blank.
            // getUserMetaData gives null when the attribute is absent.
            String md5 = getUserMetaData(bucket, path, "dto-md5");
            if (StringUtils.isNotBlank(md5)) {
                fileStatus.setMd5(md5);
            }
        }
        return fileStatus;
    }

    @Override
    public PageListFileRes listObjectByPage(String bucket, String prefix, String marker) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> getAllBucket() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteFile(String bucket, String path) throws IOException {
        // A missing path is skipped. Files.delete throws for a non-empty directory.
        if (new File(path).exists()) {
            Files.delete(Paths.get(path));
        }
    }

    @Override
    public boolean doesObjectExist(String bucket, String path) {
        return new File(path).exists();
    }

    @Override
    public int revertFile(String srcBucket, String srcPath, String bucket, String path, StorageOperator srcStorageOperator) {
        // Does nothing and reports 0.
        return 0;
    }

    @Override
    public boolean supportUserMetaData(String destPath) {
        // Reports false for every path, although getUserMetaData can still read attributes.
        return false;
    }

    @Override
    public String getUserMetaData(String bucket, String filePath, String key) {
        try {
            UserDefinedFileAttributeView fileAttributeView = Files.getFileAttributeView(new File(filePath).toPath(), UserDefinedFileAttributeView.class);
            // size throws if the attribute is missing. That error and any other is logged at debug
            // level and gives null.
            int attributeSize = fileAttributeView.size(key);
            ByteBuffer buffer = ByteBuffer.allocate(attributeSize);
            fileAttributeView.read(key, buffer);
            buffer.flip();
            // All attributeSize bytes are turned into a String with the platform default charset.
            return new String(buffer.array());
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void setUserMetaData(String bucket, String filePath, String key, String value) {
    }

    @Override
    public String getContentType(String bucket, String filePath) {
        return null;
    }

    @Override
    public void createEmptyDir(StorageConfig srcStorage, String srcBucket, String targetBucket, String targetPath) {
        File file = new File(targetPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    @Override
    public void close() {

    }

    @Override
    public void setSrcFileStatus(I2DtoFileStatus srcFileStatus) {

    }

    @Override
    public void setQuestCount(AtomicLong questCount, AtomicLong questFailCount) {

    }

    @Override
    public void increaseQuestCount() {

    }

    @Override
    public void increaseQuestFailCount() {

    }

    @Override
    public I2DtoFileStatus getFileStatusFromLog(String log, SyncPathMapper pathMapper) {
        return null;
    }

    @Override
    public String getObjectAclString(String bucket, String path) {
        return FileUtil.getAclFromLocalFile(path, DtoConstant.SYNCHRONIZE_ACL_ENABLE);
    }

    @Override
    public void setAclByObjectAclString(I2DtoFileStatus fileStatus, String targetPath, String aclString) {
        FileUtil.saveAclToLocalFile(targetPath, aclString);
    }

    @Override
    public void loadFileListing(String bucket, String path, SyncPathMapper pathMapper, QueueManager queueManager, String ruleId, RuleStatus ruleStatus, StorageOperator srcStorageOperator) {
        // If the listing file is missing, nothing is read or queued.
        File file = new File(path);
        if (file.exists()) {
            // The fourth slash-separated part is the source bucket. "/data/x/bkt/list.txt" splits
            // into "", "data", "x", "bkt", "list.txt", so srcBucket is "bkt". With four or fewer
            // parts it stays empty.
            String[] split = path.split("/");
            String srcBucket = "";
            if (split != null && split.length > 3 && split[3] != null) {
                srcBucket = split[3];
            }
            // Uses the platform default charset. Any error stops reading the rest of the file, is
            // logged and fails the scan, so a partly read listing is not taken as complete.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (StringUtils.isNotBlank(line)) {
                        // Each non-blank line is a source path. If the source operator returns no
                        // status, a bare one is built with only path and name set, e.g. "a/b.txt"
                        // gets the name "b.txt".
                        I2DtoFileStatus fileStatus = srcStorageOperator.getFileStatus(srcBucket, line, false);
                        if (fileStatus == null) {
                            fileStatus = new I2DtoFileStatus();
                            fileStatus.setPath(line);
                            if (line.contains("/")) {
                                fileStatus.setName(line.substring(line.lastIndexOf("/") + 1));
                            } else {
                                fileStatus.setName(line);
                            }
                        }
                        // Each queued status gets its own mapper. The storages, target bucket and
                        // target path come from pathMapper, the source bucket comes from the
                        // listing file's location, and the source path is blank.
                        SyncPathMapper syncPathMapper = new SyncPathMapper();
                        syncPathMapper.setSrcStorage(pathMapper.getSrcStorage());
                        syncPathMapper.setTargetStorage(pathMapper.getTargetStorage());
                        syncPathMapper.setSrcPath("");
                        syncPathMapper.setTargetPath(pathMapper.getTargetPath());
                        syncPathMapper.setSrcBucket(srcBucket);
                        syncPathMapper.setTargetBucket(pathMapper.getTargetBucket());
                        fileStatus.setPathMapper(syncPathMapper);
                        // The scan counters are updated before the status is queued.
                        ruleStatus.getScanFileCount().incrementAndGet();
                        ruleStatus.getTotalBytes().addAndGet(fileStatus.getLength());
                        queueManager.addSrc(ruleId, fileStatus);
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
