/*
 * Implements the storage contract on OpenStack Swift through the JOSS client, treating buckets as
 * containers and paths as object names. The constructor reads the part size and calls init, which
 * signs in with Keystone v3 using the config's access key, decrypted secret and endpoint, and
 * reads the sync_acl switch. Most remote calls first bump the shared request counter from
 * setQuestCount and, on failure, the failed counter before rethrowing. A write uploads whole or in
 * segments, then may copy container rights from a Swift source; setSrcFileStatus must come before
 * the write it is meant for, since every write clears it.
 */
package com.i2.dtov2.storage.operator;

import com.i2.dto.sync.S3Operator;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.ListFileVO;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.iterator.EmptyDirIterator;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.i2.dtov2.storage.iterator.SwiftFileIterator;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.javaswift.joss.client.core.AbstractStoredObject;
import org.javaswift.joss.client.factory.AccountConfig;
import org.javaswift.joss.client.factory.AccountFactory;
import org.javaswift.joss.client.factory.AuthenticationMethod;
import org.javaswift.joss.headers.object.ObjectManifest;
import org.javaswift.joss.headers.object.ObjectMetadata;
import org.javaswift.joss.instructions.UploadInstructions;
import org.javaswift.joss.model.Account;
import org.javaswift.joss.model.Container;
import org.javaswift.joss.model.DirectoryOrObject;
import org.javaswift.joss.model.StoredObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwiftStorageOperator implements StorageOperator {
    private final static Logger logger = LoggerFactory.getLogger(SwiftStorageOperator.class);
    private final StorageConfig storageConfig;
    /**
     * Part size in bytes: the config gives megabytes shifted left by 20, so "64" becomes
     * 67,108,864; as an int, configured values of 2048 or more do not fit.
     */
    private final int partSizeBytes;
    private Account account;
    /**
     * Source status for the next write only: set by setSrcFileStatus, used for ACL copying, and
     * set back to null when each write finishes.
     */
    private I2DtoFileStatus srcFileStatus;
    /**
     * Page size for the list and listDirectory calls.
     */
    private int MAX_KEYS = 1000;
    /**
     * True when the system setting sync_acl is 1; turns on the container rights copy in write.
     */
    private boolean syncAcl = false;
    /**
     * Both stay null until setQuestCount; while null, the increase methods do nothing.
     */
    private AtomicLong questCount;
    private AtomicLong questFailCount;


    public SwiftStorageOperator(StorageConfig storageConfig) {
        this.storageConfig = storageConfig;
        // parseInt throws NumberFormatException when the configured part size is not a whole
        // number, so construction fails.
        this.partSizeBytes = Integer.parseInt(storageConfig.getPartsize()) << 20;
        //initial client
        this.init(storageConfig);
    }

    @Override
    public void init(StorageConfig storageConfig) {
        String aclConfig = SystemConfig.getInstance().getConfigByKey("sync_acl");
        // A non-numeric, non-blank setting makes Integer.valueOf throw; the flag is only ever set
        // to true here, so a later init with the setting off leaves it on.
        if (StringUtils.isNotBlank(aclConfig) && Integer.valueOf(aclConfig) == 1) {
            this.syncAcl = true;
        }

        AccountConfig config = new AccountConfig();
        config.setUsername(storageConfig.getAccesskey());
        config.setPassword(storageConfig.getDecryptedSecretkey());
        config.setAuthUrl(storageConfig.getEndpoint());
        config.setAuthenticationMethod(AuthenticationMethod.KEYSTONE_V3);
        // Every other method reaches containers through this account handle.
        this.account = new AccountFactory(config).createAccount();
    }

    @Override
    public I2DtoIterator listFiles(String bucketName, String path, boolean recursive, String marker) {
        Container container = this.account.getContainer(bucketName);
        Collection<StoredObject> objects = null;
        try {
            // Each remote call is counted once. A failure is also counted as failed and then
            // rethrown.
            // Every object under path after marker, in pages of at most MAX_KEYS objects, each
            // starting after the last name of the one before.
            objects = new ArrayList<>();
            Collection<StoredObject> page;
            // Keeps requesting pages until one comes back short: 2,500 objects take pages of 1000,
            // 1000 and 500, while exactly 2000 take a third call that returns nothing.
            do {
                increaseQuestCount();
                page = container.list(path, marker, MAX_KEYS);
                objects.addAll(page);
                for (StoredObject object : page) {
                    marker = object.getName();
                }
            } while (page.size() == MAX_KEYS);
            // A segmented object lists as a 0-byte manifest followed by its "<name>/0000000N"
            // segments: the manifest's HEAD gives its real length, and the segments are left out.
            Set<String> manifests = new HashSet<>();
            // This relies on the listing's name order: a manifest "a" sorts before its segments
            // "a/00000001", so it is in manifests before they are checked. Any other object whose
            // name up to its last "/" equals a manifest name is dropped too. Each zero-length
            // object costs one counted reload.
            objects.removeIf(object -> {
                if (manifests.contains(StringUtils.substringBeforeLast(object.getName(), "/"))) {
                    return true;
                }
                if (object.getContentLength() == 0) {
                    increaseQuestCount();
                    object.reload();
                    if (object.getManifest() != null) {
                        manifests.add(object.getName());
                    }
                }
                return false;
            });
        } catch (Exception e) {
            // Only unchecked exceptions can reach here, as the method declares none; they are
            // rethrown unchanged.
            increaseQuestFailCount();
            throw e;
        }
        // An empty listing yields EmptyDirIterator instead of a SwiftFileIterator over no objects.
        if (objects.size() == 0 || objects == null) {
            return new EmptyDirIterator();
        }

        return new SwiftFileIterator(objects);
    }

    @Override
    public Set<String> listBuckets() {
        Collection<Container> list = this.account.list();
        // A TreeSet returns the names sorted and without duplicates.
        Set<String> bucketSet = new TreeSet<>();
        list.forEach(container -> {
            bucketSet.add(container.getName());
        });
        return bucketSet;
    }

    @Override
    public String getStorageUuid() {
        return this.storageConfig.getStoUuid();
    }

    @Override
    public void write(InputStream is, String bucketName, String path, long length, Map<String, String> metadata, RuleStatus ruleStatus, WriteParams writeParams) throws Exception {
        try {
            Container container = this.account.getContainer(bucketName);
            // 获取 Container 上不存在的对象, 返回AbstractStoredObject Object
            AbstractStoredObject object = (AbstractStoredObject) container.getObject(path);
            // The copy keeps the caller's map untouched when contentType is removed below, and
            // gives setMetadata the Object-valued map it takes.
            Map<String, Object> meta = metadata == null ? new HashMap<>() : new HashMap<>(metadata);
            object.setContentLength(length);
            //set buffer
            if (!(is instanceof BufferedInputStream)) {
                is = new BufferedInputStream(is);
            }
            // 设置自定义MetaData
            // The "contentType" key sets the object's content type, sent with the upload, and is no
            // metadata entry: the object does not exist before it, so it takes no metadata or type
            // until then.
            UploadInstructions instructions = new UploadInstructions(is, length);
            if (metadata != null && metadata.get("contentType") != null) {
                instructions.setContentType(metadata.get("contentType"));
            }
            meta.remove("contentType");

            // Objects up to one part go up in a single upload. Larger ones are segmented at
            // partSizeBytes. With 64 MiB parts, a 200 MiB file becomes segments of 64, 64, 64 and
            // 8 MiB.
            if (length >= partSizeBytes) {
                // The test is >=, so a length exactly equal to partSizeBytes also gets a
                // segmentation size.
                instructions.setSegmentationSize((long) partSizeBytes);
            }
            try {
                // The upload counts as one request, however many segments it sends.
                increaseQuestCount();
                object.uploadObject(instructions);
            } catch (Exception e) {
                increaseQuestFailCount();
                throw e;
            }
            // Metadata is set only when the caller passed some. A segmented object's manifest is
            // written again with it, as Swift's metadata POST would drop the manifest.
            if (metadata != null && !instructions.requiresSegmentation()) {
                object.setMetadata(meta);
            } else if (metadata != null) {
                // The manifest is a zero-byte upload keeping the first upload's content type and
                // pointing at the object's path with its leading "/" removed; each metadata value
                // goes as a header through String.valueOf.
                UploadInstructions manifest = new UploadInstructions(new byte[0]).setContentType(instructions.getContentType())
                        .setObjectManifest(new ObjectManifest(object.getPath().replaceFirst("/", "")));
                meta.forEach((k, v) -> manifest.addHeader(new ObjectMetadata(k, String.valueOf(v))));
                object.uploadObject(manifest);
            }

            if (srcFileStatus != null && syncAcl) {
                // The source operator is borrowed from the pool for the storage named in the
                // source status's path mapper.
                StorageOperator srcStorageOperator = StorageOperatorPool.getInstance().getStorageOperator(srcFileStatus.getPathMapper().getSrcStorage());
                try {
                    // Rights are only copied from a Swift source; for any other back end this
                    // block only hands the operator back.
                    if (srcStorageOperator instanceof SwiftStorageOperator) {
                        Container srcContainer = null;
                        try {
                            increaseQuestCount();
                            srcContainer = ((SwiftStorageOperator) srcStorageOperator).getAccount().getContainer(srcFileStatus.getPathMapper().getSrcBucket());
                        } catch (Exception e) {
                            increaseQuestFailCount();
                            throw e;
                        }

                        // The rights copied belong to the whole source container and are set on
                        // the whole target container, not on the single object.
                        String writePermissions = srcContainer.getcontainerWritePermission();
                        String readPermissions = srcContainer.getContainerReadPermission();
                        try {
                            increaseQuestCount();
                            container.setContainerRights(writePermissions, readPermissions);
                        } catch (Exception e) {
                            increaseQuestFailCount();
                            throw e;
                        }


                    }
                } finally {
                    // The operator taken from the pool is returned whether or not it was Swift,
                    // and whether or not the rights copy failed.
                    StorageOperatorPool.getInstance().putStorageOperator(srcStorageOperator);
                }
            }
        } finally {
            // Runs on success and failure alike: the caller's stream is closed here, and
            // srcFileStatus is cleared so it applies to at most one write.
            if (is != null) {
                is.close();
            }
            srcFileStatus = null;
        }
    }

    @Override
    public OpenRes open(String bucketName, String path) {
        Container container = this.account.getContainer(bucketName);
        StoredObject object = null;
        try {
            increaseQuestCount();
            object = container.getObject(path);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        // Metadata values are turned into strings with toString; only the getObject call is
        // counted.
        Map<String, Object> metadata = object.getMetadata();
        Map<String, String> metadataStr = new HashMap<>(metadata.size());
        metadata.forEach((k, v) -> metadataStr.put(k, v.toString()));
        return new OpenRes(object.downloadObjectAsInputStream(), metadataStr, object.getContentType());
    }

    @Override
    public I2DtoFileStatus getFileStatus(String bucketName, String path, boolean getChecksum) {
        I2DtoFileStatus fileStatus = null;
        try {
            Container container = this.account.getContainer(bucketName);
            increaseQuestCount();
            StoredObject object = container.getObject(path);
            // A missing object gives null; any exception, also from the calls below, is logged at
            // debug level only and also gives null.
            if (!object.exists()) {
                return null;
            }
            fileStatus = new I2DtoFileStatus();
            boolean isDir = false;
            // Splits at the last "/": "a/b/c.txt" gives name "c.txt" and path "a/b/", "a/b/" gives
            // an empty name and is marked a directory, and "c.txt" gives path "".
            String name = path.substring(path.lastIndexOf("/") + 1);
            path = path.substring(0, path.lastIndexOf("/") + 1);
            if ("".equals(name)) {
                isDir = true;
            }
            fileStatus.setName(name);
            fileStatus.setPath(path);
            fileStatus.setDirectory(isDir);
            fileStatus.setLength(object.getContentLength());
            fileStatus.setModifyTime(object.getLastModifiedAsDate().getTime());
            // The ETag is stored as checksum whatever getChecksum says.
            fileStatus.setChecksum(object.getEtag());
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug(e.getLocalizedMessage(), e);
            }
        }

        return fileStatus;
    }

    @Override
    public PageListFileRes listObjectByPage(String bucket, String prefix, String marker) {
        String nextMarker = null;
        // With '/' as delimiter, names below the first level under prefix come back as directory
        // entries.
        Character delimiter = '/';
        Container container = this.account.getContainer(bucket);
        PageListFileRes res = new PageListFileRes();
        ArrayList<ListFileVO> files = new ArrayList<>();
        res.setFiles(files);
        if (prefix == null) {
            prefix = "";
        }

        Collection<DirectoryOrObject> directoryOrObjects = container.listDirectory(prefix, delimiter, marker, MAX_KEYS);
        //check the next page has file or not (if the size == MAX_KEYS)
        if (directoryOrObjects.size() == MAX_KEYS) {
            // The collection has no index access, so the last entry is taken through toArray.
            DirectoryOrObject directoryOrObject = (DirectoryOrObject) directoryOrObjects.toArray()[directoryOrObjects.size() - 1];
            nextMarker = directoryOrObject.getName();
        }
        for (DirectoryOrObject directoryOrObject : directoryOrObjects) {
            String key = directoryOrObject.getName();
            //not dir
            if (directoryOrObject.isObject()) {
                // Object names ending in "/" have an empty last part and are left out.
                String name = key.lastIndexOf("/") < 0 ? key : key.substring(key.lastIndexOf("/") + 1);
                if (!name.isEmpty()) {
                    files.add(new ListFileVO(name, false));
                }
            } else {
                // A directory entry such as "a/b/" is trimmed to "a/b" so its name comes out as
                // "b".
                if (key.endsWith("/")) {
                    key = key.substring(0, key.length() - 1);
                }
                String name = key.lastIndexOf("/") < 0 ? key : key.substring(key.lastIndexOf("/") + 1);
                files.add(new ListFileVO(name, true));
            }
        }
        res.setMarker(nextMarker);

        return res;
    }

    @Override
    public List<String> getAllBucket() {
        Collection<Container> list = this.account.list();
        List<String> names = new ArrayList<>();
        for (Container container : list) {
            names.add(container.getName());
        }
        return names;
    }

    @Override
    public void deleteFile(String bucketName, String fileName) {
        Container container = this.account.getContainer(bucketName);
        StoredObject object = container.getObject(fileName);
        try {
            increaseQuestCount();
            object.delete();
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
    }

    @Override
    public boolean doesObjectExist(String targetBucket, String targetFile) {
        Container container = this.account.getContainer(targetBucket);
        StoredObject obj = null;
        try {
            increaseQuestCount();
            // A failing lookup is counted and logged, not thrown, and leads to false; for a found
            // object exists() decides.
            obj = container.getObject(targetFile);
        } catch (Exception e) {
            increaseQuestFailCount();
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SwiftStorageOperator.class.getName()));
        }
        return obj != null && obj.exists();
    }

    @Override
    public int revertFile(String srcBucket, String srcPath, String bucket, String path, StorageOperator srcStorageOperator) {
        int ret = 0;
        try {
            Container container = this.account.getContainer(bucket);
            // Reads the stored copy from this Swift container so it can be written back to the
            // source location.
            StoredObject object = container.getObject(path);
            InputStream inputStream = object.downloadObjectAsInputStream();
            long size = object.getContentLength();
            // With no source operator the content goes to the local path srcPath; otherwise it is
            // written through that operator without metadata.
            if (srcStorageOperator == null) {
                FileUtil.writeToLocal(inputStream, srcPath, size, null);
            } else {
                srcStorageOperator.write(inputStream, srcBucket, srcPath, size, null, new RuleStatus(), new WriteParams());
            }

        } catch (Exception ex) {
            logger.error("Failure of downloading file from swift, bucketName=" + bucket + ", srcFile=" + srcPath + ", destPath=" + path);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, S3Operator.class.getName()));
            // Any failure gives 3005 after logging; success gives 0.
            ret = 3005;
        }
        return ret;
    }

    @Override
    public boolean supportUserMetaData(String destPath) {
        return true;
    }

    @Override
    public String getUserMetaData(String bucket, String filePath, String key) {
        Container container = this.account.getContainer(bucket);
        StoredObject object = null;
        try {
            increaseQuestCount();
            object = container.getObject(filePath);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        Object metadata = object.getMetadata(key);
        if (metadata != null) {
            return metadata.toString();
        }
        return null;
    }

    @Override
    public void setUserMetaData(String bucket, String filePath, String key, String value) {
        Container container = this.account.getContainer(bucket);
        StoredObject object = null;
        try {
            increaseQuestCount();
            object = container.getObject(filePath);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        // Sends the object's metadata with the one key set, as Swift replaces the whole set.
        Map<String, Object> metaMap = new HashMap<>(object.getMetadata());
        metaMap.put(key, value);
        try {
            increaseQuestCount();
            object.setMetadata(metaMap);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
    }

    @Override
    public String getContentType(String bucket, String filePath) {
        Container container = this.account.getContainer(bucket);
        StoredObject object = container.getObject(filePath);
        return object.getContentType();
    }

    @Override
    public void createEmptyDir(StorageConfig srcStorage, String srcBucket, String targetBucket, String targetPath) {
        Container container = this.account.getContainer(targetBucket);
        StoredObject object = container.getObject(targetPath);
        // Marks the directory with a zero-byte object named targetPath, uploaded in one counted
        // request.
        object.setContentLength(0);
        InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
        try {
            increaseQuestCount();
            object.uploadObject(emptyContent);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
    }

    @Override
    public void close() {

    }

    /**
     * Private, yet write calls it on the source operator, which Java allows since both are
     * SwiftStorageOperator instances.
     */
    private Account getAccount() {
        return account;
    }

    @Override
    public void setSrcFileStatus(I2DtoFileStatus srcFileStatus) {
        this.srcFileStatus = srcFileStatus;
    }

    @Override
    public void setQuestCount(AtomicLong questCount, AtomicLong questFailCount) {
        // Passing null turns the matching count off, as the increase methods skip null counters.
        this.questCount = questCount;
        this.questFailCount = questFailCount;
    }

    @Override
    public void increaseQuestCount() {
        if (questCount != null) {
            questCount.incrementAndGet();
        }
    }

    @Override
    public void increaseQuestFailCount() {
        if (questFailCount != null) {
            questFailCount.incrementAndGet();
        }
    }

    @Override
    public I2DtoFileStatus getFileStatusFromLog(String log, SyncPathMapper pathMapper) {
        return null;
    }

    @Override
    public String getObjectAclString(String srcBucket, String path) {
        return null;
    }

    @Override
    public void setAclByObjectAclString(I2DtoFileStatus fileStatus, String targetPath, String aclStr) {

    }
}
