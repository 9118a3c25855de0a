/*
 * Copies one scanned file from a rule's source storage to its target storage on a worker thread,
 * then records the outcome. run() borrows a source and a target operator from the shared pool and
 * opens the source through a bandwidth-limited stream. It may first zip the data to a temp file or
 * unzip a downloaded .dr.zip, then writes with metadata and updates rule counters, archive records
 * and the scan result. A failure on a new task adds a RetryFile to the shared retry set, which is
 * flushed to disk once it reaches MAX_RETRY_FILE. The finally block always deletes the temp zip,
 * caches the file when the rule is stopped and no write succeeded, returns the operators and
 * decrements threadCount.
 */
package com.i2.dtov2.tran;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.model.PathMapping;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.SnowflakeIdWorker;
import com.i2.dtov2.common.exception.AntiTamperException;
import com.i2.dtov2.data.meta.MetaUtils;
import com.i2.dtov2.data.sql.dao.PathMappingSqlDao;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.RetryFile;
import com.i2.dtov2.mode.ScanResult;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.DownloadRule;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.storage.operator.CosStorageOperator;
import com.i2.dtov2.storage.operator.LocalStorageOperator;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.dtov2.tran.bandwidth.BandwidthLimitedInputStream;
import com.i2.util.FileUtil;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import net.lingala.zip4j.io.inputstream.ZipInputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranSubThread implements Runnable, DtoConstant {

    /**
     * Relative to the working directory; each temp zip gets its own file here, named by a
     * snowflake id.
     */
    public static final String TEMP_ZIP_CACHE_PATH = "./temp/zipCache/";
    private static final Logger logger = LoggerFactory.getLogger(TranSubThread.class);
    /**
     * A single id generator shared by every instance in the JVM; its worker id is picked at random
     * from 0 to 31 when the class loads.
     */
    private static final SnowflakeIdWorker ID_WORKER = new SnowflakeIdWorker(
            ThreadLocalRandom.current().nextLong(0L, 32L), 0L);
    private final BaseRule rule;
    /**
     * Shared with the caller, which counts running transfers; run() decrements it exactly once, in
     * its finally block.
     */
    private final AtomicInteger threadCount;
    private final I2DtoFileStatus srcFileStatus;
    private final RuleDbInsertThread dbInserter;
    private final Long execId;
    private final ScanResult scanResult;
    /**
     * Non-null only when this run retries an earlier failure; it also keeps a failure from being
     * queued a second time.
     */
    private final RetryFile retryFile;
    /**
     * Shared set of failed files for new tasks, and null for retry runs; threads add under the
     * rule's read lock and flush under its write lock.
     */
    private final Set<RetryFile> retryFiles;
    /**
     * Not final because a .dr.zip download drops that suffix from the target path before writing.
     */
    private String targetPath;
    /**
     * Set only by archiveZipFile; the finally block in run() deletes it.
     */
    private File zipFile;
    /**
     * Read in the finally block: when the rule is stopped and this is still false, the file is
     * cached again.
     */
    private boolean tranSuccessFlag = false;
    private boolean checkMd5 = false;
    private TranSubThread(BaseRule rule, AtomicInteger threadCount, I2DtoFileStatus srcFileStatus,
                          String targetPath, ScanResult scanResult, Long execId,
                          RuleDbInsertThread dbInserter, RetryFile retryFile, Set<RetryFile> retryFiles) {
        this.rule = rule;
        this.threadCount = threadCount;
        this.srcFileStatus = srcFileStatus;
        this.targetPath = targetPath;
        this.scanResult = scanResult;
        this.dbInserter = dbInserter;
        this.execId = execId;
        this.retryFile = retryFile;
        this.retryFiles = retryFiles;
        // An empty "check_md5" leaves the check off; otherwise only the value 1 turns it on, and a
        // non-numeric value makes parseInt throw from the constructor.
        if (!SystemConfig.getInstance().getConfigByKey("check_md5").isEmpty()) {
            this.checkMd5 = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("check_md5")) == 1;
        }
    }

    // Use for new task
    public TranSubThread(BaseRule rule, AtomicInteger threadCount, I2DtoFileStatus srcFileStatus,
                         String targetPath, ScanResult scanResult, Long execId,
                         RuleDbInsertThread dbInserter, Set<RetryFile> retryFiles) {
        // retryFile is null here, so a failure of this run adds a new entry to retryFiles.
        this(rule, threadCount, srcFileStatus, targetPath, scanResult, execId, dbInserter, null, retryFiles);
    }

    // Use for retrying a failed file
    public TranSubThread(BaseRule rule, AtomicInteger threadCount, RetryFile retryFile,
                         RuleDbInsertThread dbInserter) {
        // Every transfer input comes from the stored RetryFile; retryFiles is null, so a failed
        // retry is logged but not queued again.
        this(rule, threadCount, retryFile.getSrcFileStatus(), retryFile.getTargetPath(), retryFile.getScanResult(),
                retryFile.getExecId(), dbInserter, retryFile, null);
    }

    @Override
    public void run() {
        StorageOperator srcOperator = null;
        StorageOperator targetOperator = null;
        try {
            // An early return still runs the finally block: the counter is decremented, and
            // because nothing was written the file goes back to the cache.
            if (rule.getStatus().getStatus() == RULE_STATUS_STOP) {
                return;
            }
            if (retryFile != null) {
                // Incremented before the attempt, so the count includes the attempt now starting.
                retryFile.setRetryCount(retryFile.getRetryCount() + 1);
                logger.info("Retrying {}, number of retries {}", srcFileStatus.getPath(), retryFile.getRetryCount());
            }
            // Borrowed from the pool and handed back in the finally block, even when a later step
            // throws.
            targetOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getTargetStorage());
            // Gives the operator the rule's shared request and failed-request counters.
            targetOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());

            if (rule instanceof SyncRule && ((SyncRule) rule).getRuleType() == RULE_TYPE_LISTING) {
                srcOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getSrcStorage());
                srcOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
            } else {
                srcOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getSrcStorage());
                srcOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
            }
            // Must run before open() and write() so the COS operator already carries the
            // server-side encryption settings.
            serverEncrypt(srcOperator, targetOperator, rule);

            // Decides whether BandwidthLimitedInputStream digests the bytes as they pass through.
            boolean needGetMd5 = getNeedGetMd5();

            StorageOperator.OpenRes openRes = srcOperator.open(srcFileStatus.getPathMapper().getSrcBucket(), srcFileStatus.getPath());
            InputStream inputStream = new BandwidthLimitedInputStream(openRes.getInputStream(),
                    rule.getRuleId(), needGetMd5, rule.getStatus());
            long fileSize;
            // A size of zero or less from open() falls back to the length recorded at scan time.
            if (openRes.getFileSize() > 0) {
                fileSize = openRes.getFileSize();
            } else {
                fileSize = srcFileStatus.getLength();
            }

            String[] zipMd5 = new String[1];  //压缩加密后的 MD5
            // The zip must be complete before the upload so its length is known, which means the
            // stored and counted size is the zip's, not the source's. Example: a 10 MB file that
            // compresses to 3 MB is written and counted as 3 MB.
            if (rule instanceof SyncRule && ((rule.getTargetEncrypt() == ENCRYPT_STANDARD) || ((SyncRule) rule).getTargetCompress() > 0)) {
                inputStream = archiveZipFile(inputStream, zipMd5);
                fileSize = zipFile.length();
            }

            //下载规则 解压 .dr.zip 压缩文件
            if (rule instanceof DownloadRule && "1".equals(rule.getSrcCompress()) && srcFileStatus.getPath().endsWith(".dr.zip")) {
                // Only the first zip entry is read. String.replace removes every ".dr.zip" in the
                // path, e.g. "a/b.txt.dr.zip" becomes "a/b.txt".
                inputStream = unZipFile(inputStream);
                targetPath = targetPath.replace(".dr.zip", "");
            }

            // Uses the metadata map from open() directly, so the entries below are added to that
            // same map.
            Map<String, String> param = openRes.getMetaData() == null ? new HashMap<>() : openRes.getMetaData();
            // Archived files carry their source path and times to the target as a JSON string.
            if (srcFileStatus.isArchive()) {
                String archiveStr = getArchiveStr(srcFileStatus);
                param.put("archiveAttrs", archiveStr);
            }
            // The source modify time is sent only when it is known, that is, positive.
            if (srcFileStatus.getModifyTime() > 0) {
                param.put("smart", String.valueOf(srcFileStatus.getModifyTime()));
            }

            // Must run before write(), so the target operator can use the source status when both
            // sides share a storage type.
            syncAcl(targetOperator);

            if (openRes.getContentType() != null) {
                param.put("contentType", openRes.getContentType());
            }
            // Taken after any zipping, so the recorded transfer time covers the write and the
            // checks but not building the temp zip.
            long startTime = System.currentTimeMillis();

            String md5 = "";

            // The checkpoint file is keyed by the mapping and the file's name and length; see
            // getCheckpointPath.
            String checkpointPath = getCheckpointPath();

            String aclString = null;
            // ACLs are read from disk only for a local source; other sources pass null.
            if ("LOCAL_BUCKET".equals(srcFileStatus.getPathMapper().getSrcBucket())) {
                aclString = FileUtil.getAclFromLocalFile(srcFileStatus.getPath(), rule.getSynchronizeAcl());
            }
            WriteParams writeParams = Utils.createWriteParams(rule, checkpointPath, aclString, srcFileStatus.getChecksum());
            // With encrypt mode 2 and AES or SM4, the source's "dto-size" user metadata, when
            // present, replaces the size, and its "dto-md5" is passed on to the target.
            if (writeParams.getEncryptMode() == 2 && (writeParams.getEncryptType() == ENCRYPT_AES || writeParams.getEncryptType() == ENCRYPT_SM4)) {
                String userMetaData = srcOperator.getUserMetaData(srcFileStatus.getPathMapper().getSrcBucket(), srcFileStatus.getPath(), "dto-size");
                if (StringUtils.isNotBlank(userMetaData)) {
                    fileSize = Long.parseLong(userMetaData);
                }
                param.put("dto-md5", srcOperator.getUserMetaData(srcFileStatus.getPathMapper().getSrcBucket(), srcFileStatus.getPath(), "dto-md5"));
            }
            targetOperator.write(inputStream, srcFileStatus.getPathMapper().getTargetBucket(), targetPath, fileSize,
                    param, rule.getStatus(), writeParams);
            // Set right after the write, before the bookkeeping below. If a later step throws, the
            // catch still queues a retry, but the finally block no longer re-caches the file, unless
            // a failed md5 check cleared this again.
            this.tranSuccessFlag = true;

            // After zipping or unzipping, the stream is no longer a BandwidthLimitedInputStream,
            // so md5 stays empty and the zip digest is used instead.
            if (needGetMd5 && inputStream instanceof BandwidthLimitedInputStream) {
                md5 = ((BandwidthLimitedInputStream) inputStream).getMd5();

                // On a mismatch the written file is deleted and the transfer fails: it is not
                // counted, a retry is queued, and a stopped rule caches the file again. A source
                // without a checksum has nothing to check against.
                if (checkMd5 && "localfs".equals(srcFileStatus.getPathMapper().getTargetStorage().getStorageType()) &&
                        srcFileStatus.getChecksum() != null && !srcFileStatus.getChecksum().equals(md5)) {
                    FileUtil.deleteFile(targetPath);
                    this.tranSuccessFlag = false;
                    throw new IOException("md5 check failed, file path = " + srcFileStatus.getPath());
                }
            }

            // Reached only after a successful write and a passed md5 check, so failed transfers
            // never add to the byte and file counts.
            long endTime = System.currentTimeMillis();
            rule.getStatus().getTranBytes().addAndGet(fileSize);
            rule.getStatus().getTranFileCount().incrementAndGet();
            // For the keep-source archive type, the source stays and the record has no delete
            // time; for any other type, the source object is deleted first and the current time is
            // recorded.
            if (srcFileStatus.isArchive()) {
                if (((SyncRule) rule).getArchiveType() == ARCHIVE_TYPE_SYNC_ARCHIVE_FILE_AND_NOT_DELETE) {
                    insertArchiveRecordAndDeleteFile(targetPath, srcFileStatus, null);
                } else {
                    srcOperator.deleteFile(srcFileStatus.getPathMapper().getSrcBucket(), srcFileStatus.getPath());
                    insertArchiveRecordAndDeleteFile(targetPath, srcFileStatus, Instant.now().toEpochMilli());
                }
                rule.getStatus().getArchiveFileCount().incrementAndGet();
            }

            // Download rules store the source object's ACL on the local file they just wrote.
            if (rule instanceof DownloadRule && rule.getSynchronizeAcl() == SYNCHRONIZE_ACL_ENABLE) {
                String srcPath = srcFileStatus.getPath();
                String objectAclString = srcOperator.getObjectAclString(srcFileStatus.getPathMapper().getSrcBucket(), srcPath);
                FileUtil.saveAclToLocalFile(targetPath, objectAclString);
            }

            // When the source went through a temp zip (compression or target encryption 1), the
            // recorded source checksum is the digest taken while zipping; the stream read above
            // then carries none.
            if (rule.getFileRecord() == 1) {
                if (zipMd5[0] != null) {
                    getInfoAfterTran(zipMd5[0], startTime, endTime, scanResult, targetOperator, targetPath);
                } else {
                    getInfoAfterTran(md5, startTime, endTime, scanResult, targetOperator, targetPath);
                }
            }
            // Marks the retry as done only after every step above succeeded.
            if (retryFile != null) {
                retryFile.setRetrySuccess(true);
            }
            if (rule.getFileRecord() == 1) {
                // The scan result holds the sizes, checksums and timing filled in by
                // getInfoAfterTran just above.
                dbInserter.insertResult(scanResult);
            }
        } catch (AntiTamperException e) {
            logger.error("Failed to transfer file: {}", srcFileStatus.toString());
            logger.error(e.getMessage(), e);
            try {
                RuleManager.getInstance().stopRule(rule.getRuleId());
            } catch (SchedulerException ex) {
                logger.error("Failed to stop rule");
                logger.error(ex.getLocalizedMessage(), ex);
            }
        } catch (Exception e) {
            logger.error("Failed to transfer file: {}", srcFileStatus.toString());
            logger.error(e.getMessage(), e);

            // Only new tasks are queued, and nothing is queued after a user stop. A stop for any
            // other reason still queues the file.
            if (retryFile == null && rule.getStatus().getStopReason() != STOP_REASON_STOP_BY_USER) {
                // The read lock lets many threads add at once while keeping them out of a flush,
                // which holds the write lock.
                rule.getStatus().getLock().readLock().lock();
                try {
                    retryFiles.add(new RetryFile(srcFileStatus, targetPath, scanResult, execId));
                    rule.getStatus().getRetryCount().incrementAndGet();
                } finally {
                    rule.getStatus().getLock().readLock().unlock();
                }
                // Checked without the lock; writeRetryFile checks again under the write lock, so
                // only one thread writes a given batch.
                if (retryFiles.size() >= MAX_RETRY_FILE) {
                    writeRetryFile(retryFiles);
                }
            }
        } finally {

            // Runs on success, failure and early return alike, so temp zips never build up in the
            // cache directory.
            if (zipFile != null) {
                FileUtils.deleteQuietly(zipFile);
            }

            if (rule.getStatus().getStatus() == RULE_STATUS_STOP && !tranSuccessFlag) {
                // Puts the file back in the rule's cache so a later run can transfer it.
                MetaUtils.addTranFileToCache(rule.getRuleId(), srcFileStatus);
            }

            // Null when the early return or an exception came before the borrow, so only operators
            // that were taken are put back.
            if (srcOperator != null) {
                StorageOperatorPool.getInstance().putStorageOperator(srcOperator);
            }
            if (targetOperator != null) {
                StorageOperatorPool.getInstance().putStorageOperator(targetOperator);
            }
            // Last step, so a caller waiting for the count to reach zero sees all cleanup done.
            threadCount.decrementAndGet();
        }
    }

    /**
     * For a sync rule, the digest is needed only when file records are on and there is no
     * compression. For other rules, any of file records, AES or SM4 target encryption, or
     * check_md5 needs it. Example: a download rule with records off but check_md5=1 still digests.
     */
    private boolean getNeedGetMd5() {
        boolean needGetMd5;
        if (rule instanceof SyncRule) {
            needGetMd5 = rule.getFileRecord() == 1 && ((SyncRule) rule).getTargetCompress() == 0;
        } else {
            needGetMd5 = rule.getFileRecord() == 1 || rule.getTargetEncrypt() == ENCRYPT_AES || rule.getTargetEncrypt() == ENCRYPT_SM4 || checkMd5;
        }
        return needGetMd5;
    }

    /**
     * Writes the whole source into a temp zip first, so the upload size is known. The caller
     * deletes the file in its finally block.
     */
    private InputStream archiveZipFile(InputStream inputStream, String[] md5) throws IOException {
        // The snowflake id keeps temp zips from concurrent transfers apart; the directory is
        // created on first use.
        zipFile = new File(TEMP_ZIP_CACHE_PATH + ID_WORKER.nextId());
        if (!zipFile.getParentFile().exists()) {
            zipFile.getParentFile().mkdirs();
        }
        if (!zipFile.exists()) {
            zipFile.createNewFile();
        }
        OutputStream outputStream = Files.newOutputStream(zipFile.toPath());

        // The rule decides how the zip stream is built; the source file name is passed along with
        // it.
        outputStream = CompareAndTranThread.buildZipOutPutStream(outputStream, srcFileStatus.getName(), (SyncRule) rule);
        outputStream = new BufferedOutputStream(outputStream);

        // A 1 MiB copy buffer.
        byte[] buff = new byte[1 * 1024 * 1024];
        int length;
        MessageDigest md5Digest = null;
        String algorithm = "md5";
        try {
            md5Digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            logger.error("Not find this algorithm: {}", algorithm);
            logger.error(e.getLocalizedMessage(), e);
        }

        try {
            // The digest is taken over the raw source bytes before zipping, so md5[0] is the
            // source's checksum, not the zip's.
            while ((length = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, length);
                md5Digest.update(buff, 0, length);
            }
            outputStream.flush();
        } finally {
            // Closed on failure too, so no handle stays open on the source or the temp zip.
            try {
                outputStream.close();
            } finally {
                inputStream.close();
            }
        }
        // Set only after both streams close, so it is present only when the whole source was read.
        md5[0] = Hex.encodeHexString(md5Digest.digest());
        // Replaces the source stream, which is already closed, with a buffered read of the
        // finished temp zip.
        return new BufferedInputStream(Files.newInputStream(zipFile.toPath()));
    }

    /**
     * Uses the rule's temporary password when source encryption is set or a password is
     * configured. The stream is moved to its first entry, so reads return that entry's content.
     */
    private InputStream unZipFile(InputStream inputStream) throws IOException {
        ZipInputStream zis;
        if (rule.getSrcEncrypt() > 0 || StringUtils.isNotBlank(rule.getEncryptPass())) {
            zis = new ZipInputStream(inputStream, rule.getEncryptPassTemp().toCharArray());
        } else {
            zis = new ZipInputStream(inputStream);
        }
        zis.getNextEntry();

        return zis;
    }

    /**
     * Builds the JSON sent as "archiveAttrs". dtime is the moment of transfer, and fileName comes
     * from this instance's file status, not the argument.
     */
    public String getArchiveStr(I2DtoFileStatus fileStatus) {
        Map<String, String> archiveMap = new HashMap<>();
        archiveMap.put("srcPath", fileStatus.getPath());
        archiveMap.put("fileName", srcFileStatus.getName());
        archiveMap.put("dtime", String.valueOf(System.currentTimeMillis()));
        archiveMap.put("mtime", String.valueOf(fileStatus.getModifyTime()));
        archiveMap.put("ctime", String.valueOf(fileStatus.getCreateTime()));
        return JSONObject.toJSONString(archiveMap);
    }

    /**
     * deleteTime is null when the source is kept. A zero create time falls back to the modify
     * time, and afterName is the last path segment, e.g. "a/b/c.txt" gives "c.txt".
     */
    private void insertArchiveRecordAndDeleteFile(String targetPath, I2DtoFileStatus fileStatus, Long deleteTime) {
        ArchiveRecord record = new ArchiveRecord();
        PathMapping srcPathMapping = buildPathMapping(true, fileStatus, targetPath);
        record.setSrcPath(srcPathMapping.getPath());
        record.setMappingId(srcPathMapping.getMappingId());
        PathMapping targetPathMapping = buildPathMapping(false, fileStatus, targetPath);
        record.setDestPath(targetPathMapping.getPath());
        record.setDestMappingId(targetPathMapping.getMappingId());
        String fileName = srcFileStatus.getName();
        record.setFileName(fileName);
        record.setAfterName(targetPath.substring(targetPath.lastIndexOf("/") + 1));
        if (fileStatus.getCreateTime() == 0) {
            record.setFileCreateTime(fileStatus.getModifyTime());
        } else {
            record.setFileCreateTime(fileStatus.getCreateTime());
        }
        record.setFileModifyTime(srcFileStatus.getModifyTime());
        long now = System.currentTimeMillis();
        record.setFileDeleteTime(deleteTime);
        record.setSrcStoUuid(srcPathMapping.getStoUuid());
        record.setDestStoUuid(targetPathMapping.getStoUuid());
        dbInserter.insertArchiveRecord(record);
        // A second store is written only when getInstance returns an inserter for this rule.
        ArchiveDbInserter archiveDbInserter = ArchiveDbInserter.getInstance(rule);
        if (archiveDbInserter != null) {
            archiveDbInserter.insert(srcFileStatus, targetPath, now, deleteTime);
        }
        // Counts archive records written, separate from the archive file count kept in run().
        rule.getStatus().getArchiveSuccessCount().incrementAndGet();
    }

    /**
     * Returns only the directory part, with a trailing slash. Example: bucket "bk", path
     * "dir/f.txt" gives "bk:/dir/f.txt", then "bk:/dir/". A localfs source path gets no bucket
     * prefix and no stoUuid. The directory's path_mapping row gives the mapping id.
     */
    private PathMapping buildPathMapping(boolean isSrc, I2DtoFileStatus fileStatus, String targetPath) {
        PathMapping pathMapping = new PathMapping();
        String path;
        if (isSrc) {
            path = fileStatus.getPath();
            // A local source path stays as it is and no storage uuid is set.
            if (!"localfs".equals(rule.getSrcStorage().getStorageType())) {
                path = fileStatus.getPathMapper().getSrcBucket() + ":" + "/" + path;
                StorageConfig srcStorage = rule.getSrcStorage();
                if (srcStorage != null) {
                    pathMapping.setStoUuid(srcStorage.getStoUuid());
                }
            }
        } else {
            path = targetPath;
            StorageConfig targetStorage = rule.getTargetStorage();
            if (targetStorage != null) {
                pathMapping.setStoUuid(targetStorage.getStoUuid());
            }
            String targetBucket = fileStatus.getPathMapper().getTargetBucket();
            // A target without a bucket keeps its plain path.
            if (targetBucket != null) {
                path = targetBucket + ":" + "/" + path;
            }
        }
        // Keeps everything up to the last slash, e.g. "bk:/out/x/f.txt" gives "bk:/out/x/"; a path
        // with no slash gives an empty string.
        path = path.substring(0, path.lastIndexOf("/") + 1);
        pathMapping.setPath(path);
        PathMappingSqlDao.getInstance().insertIfAbsent(pathMapping);
        return pathMapping;
    }

    /**
     * Reads the written file back from the target to fill in the scan result. The transfer time is
     * endTime minus startTime, e.g. 1500 and 4200 give 2700 ms.
     */
    private void getInfoAfterTran(String md5, long startTime, long endTime, ScanResult scanResult,
                                  StorageOperator targetOperator, String targetPath) {
        I2DtoFileStatus fileStatus = targetOperator.getFileStatus(srcFileStatus.getPathMapper().getTargetBucket(), targetPath, true);
        scanResult.setDestSize(fileStatus.getLength());
        scanResult.setDestModifyTime(fileStatus.getModifyTime());
        if ("localfs".equals(srcFileStatus.getPathMapper().getTargetStorage().getStorageType())) {
            scanResult.setDestChecksum(fileStatus.getChecksum());
        } else {
            // Non-local checksums have their double quotes removed before they are stored.
            scanResult.setDestChecksum(fileStatus.getChecksum().replace("\"", ""));
        }
        // A local source had no checksum from the scan, so the digest taken during the transfer
        // (or while zipping) is used.
        if ("localfs".equals(srcFileStatus.getPathMapper().getSrcStorage().getStorageType())) {
            scanResult.setSrcChecksum(md5);
        } else {
            scanResult.setSrcChecksum(srcFileStatus.getChecksum());
        }
        scanResult.setTranTime(endTime - startTime);
    }

    private void syncAcl(StorageOperator targetOperator) {
        // Compares only storage type strings, so two different storages of the same type count as
        // the same source.
        boolean sameSource = srcFileStatus.getPathMapper().getSrcStorage().getStorageType().equals(srcFileStatus.getPathMapper().getTargetStorage().getStorageType());
        if (sameSource) targetOperator.setSrcFileStatus(srcFileStatus);
    }

    /**
     * 本地与COS之间传输时，为COS端操作器设置服务端加密参数
     */
    private void serverEncrypt(StorageOperator srcOperator, StorageOperator targetOperator, BaseRule rule) {
        // Applies only between local storage and COS. A download rule sets source-side encryption,
        // a sync rule target-side encryption, and both take the rule's temporary password.
        if (srcOperator instanceof LocalStorageOperator && targetOperator instanceof CosStorageOperator
                || srcOperator instanceof CosStorageOperator && targetOperator instanceof LocalStorageOperator) {
            if (rule instanceof DownloadRule && (rule.getSrcEncrypt() == ENCRYPT_SSE_COS || rule.getSrcEncrypt() == ENCRYPT_SSE_C)) {
                ((CosStorageOperator) srcOperator).setEncrypt(rule.getSrcEncrypt());
                ((CosStorageOperator) srcOperator).setEncryptPass(rule.getEncryptPassTemp());
            }
            if (rule instanceof SyncRule && (rule.getTargetEncrypt() == ENCRYPT_SSE_COS || rule.getTargetEncrypt() == ENCRYPT_SSE_C)) {
                ((CosStorageOperator) targetOperator).setEncrypt(rule.getTargetEncrypt());
                ((CosStorageOperator) targetOperator).setEncryptPass(rule.getEncryptPassTemp());
            }
        }
    }

    private String getCheckpointPath() {
        // Only the source path loses its colons, e.g. "D:/data/" becomes "D\data\" on Windows;
        // both paths get platform separators.
        String srcPath = srcFileStatus.getPathMapper().getSrcPath().replace("/", File.separator).replace("\\",
                File.separator).replace(":", "");
        String targetPath = srcFileStatus.getPathMapper().getTargetPath().replace("/", File.separator).replace("\\",
                File.separator);
        String srcBucket = srcFileStatus.getPathMapper().getSrcBucket();
        String targetBucket = srcFileStatus.getPathMapper().getTargetBucket();
        String srcStorageType = srcFileStatus.getPathMapper().getSrcStorage().getStorageType();
        String targetStorageType = srcFileStatus.getPathMapper().getTargetStorage().getStorageType();
        // No separator is added after srcPath or targetPath, so they join directly to what
        // follows. Example: rule 7, localfs bucket B, source "in/", cos bucket bk, target "out/",
        // file f.txt of length 42 gives "7/localfs/B/in/cos/bk/out/f.txt42.txt" under the base
        // path. A changed length gives a new checkpoint file.
        return Utils.getCheckpointPath() + rule.getRuleId() + File.separator + srcStorageType + File.separator
                + srcBucket + File.separator + srcPath + targetStorageType + File.separator + targetBucket + File.separator
                + targetPath + srcFileStatus.getName() + srcFileStatus.getLength() + ".txt";
    }

    /**
     * Stores the source object's ACL string in the local file's user-defined attribute "acl"; a
     * failure is logged and not thrown.
     */
    private void saveAclToLocalFile(String srcBucket, String srcPath, String localPath, StorageOperator srcOperator) {
        String objectAclString = srcOperator.getObjectAclString(srcBucket, srcPath);
        UserDefinedFileAttributeView fileAttributeView;
        fileAttributeView = Files.getFileAttributeView(new File(localPath).toPath(), UserDefinedFileAttributeView.class);
        try {
            fileAttributeView.write("acl", ByteBuffer.wrap(objectAclString.getBytes()));
        } catch (Exception e) {
            logger.error("save acl failed, file = {}, acl = {}", localPath, objectAclString);
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Returns the "acl" attribute of a local file when ACL sync is on, and null when it is off or
     * the read fails.
     */
    private String getAclFromLocalFile(String localPath) {
        if (rule.getSynchronizeAcl() == SYNCHRONIZE_ACL_ENABLE) {
            try {
                UserDefinedFileAttributeView fileAttributeView = Files.getFileAttributeView(new File(localPath).toPath(), UserDefinedFileAttributeView.class);
                int attributeSize = fileAttributeView.size("acl");
                ByteBuffer buffer = ByteBuffer.allocate(attributeSize);
                fileAttributeView.read("acl", buffer);
                buffer.flip();
                return new String(buffer.array());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Takes the write lock so no thread adds entries during the snapshot and clear.
     */
    private void writeRetryFile(Set<RetryFile> retryFiles) {
        rule.getStatus().getLock().writeLock().lock();
        try {
            // Checked again because another thread may already have flushed the set after the
            // unlocked size check in run().
            if (retryFiles.size() >= MAX_RETRY_FILE) {
                List<RetryFile> list = new ArrayList<>(retryFiles.size());
                Collections.addAll(list, retryFiles.toArray(new RetryFile[0]));
                MetaUtils.writeRetryFile(rule.getRuleId(), rule.getStatus().getRetryFileSuffix(), list);
                // Cleared only once written, so a failed write keeps the entries in the set.
                retryFiles.clear();
                // Each batch goes to its own file, e.g. suffix 3 is written and then becomes 4 for
                // the next batch.
                rule.getStatus().setRetryFileSuffix(rule.getStatus().getRetryFileSuffix() + 1);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            rule.getStatus().getLock().writeLock().unlock();
        }
    }

}
