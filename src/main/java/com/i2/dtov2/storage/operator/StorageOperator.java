/*
 * Defines the contract that each storage back end implements: setting up from a StorageConfig,
 * listing buckets and files, reading, writing, deleting and reverting objects, and reading or
 * setting user metadata, content types and ACLs. Two static helpers serve every implementation:
 * one works out the size a multipart part should have, and the other picks a MIME type for a local
 * file. Optional cold-storage, storage-class, lifecycle and listing-load operations have default
 * bodies that throw UnsupportedOperationException, so a back end that lacks them need not override
 * them. OpenRes carries an opened object's stream with its metadata, content type and size.
 */
package com.i2.dtov2.storage.operator;

import com.i2.dtov2.mode.BucketLifecycleRule;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.queue.QueueManager;
import com.i2.dtov2.storage.iterator.I2DtoIterator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public interface StorageOperator {

    /**
     * The size a part of a resumed multipart write has when it was sent whole: the part size, or for
     * the last of partSum parts what is left after the full ones. A listed part of another size is
     * sent again.
     */
    static long wholePartSize(int partNumber, int partSum, long size, long partSizeBytes) {
        // With a 200 MiB file in 4 parts of 64 MiB, parts 1 to 3 are 64 MiB and part 4 is 200 - 3
        // * 64 = 8 MiB; the product is taken in long because partSizeBytes is long.
        return partNumber == partSum ? size - (partSum - 1) * partSizeBytes : partSizeBytes;
    }

    /**
     * Never returns null: a blank or failing lookup ends as application/octet-stream.
     */
    @NotNull
    static String getContentType(String filePath) {

        String contentType = null;
        File file = new File(filePath);
        // Takes the text after the last dot of the file name; with no dot, lastIndexOf gives -1
        // and the whole name is used, so "README" yields "README", while "a." yields an empty
        // suffix.
        String fileSuffix = file.getName().substring(file.getName().lastIndexOf(".") + 1);
        try {
            if (!fileSuffix.isEmpty()) {
                // The match is case-sensitive: only lower-case rpm, crt and cer map here, and any
                // other suffix falls through to the probes below.
                switch (fileSuffix) {
                    case "rpm":
                        contentType = "application/x-redhat-package-manager";
                        break;
                    case "crt":
                        contentType = "application/x-x509-ca-cert";
                        break;
                    case "cer":
                        contentType = "application/pkix-cert";
                        break;
                    default:
                        contentType = null;
                        break;
                }
            }
            if (contentType == null) {
                // Files.probeContentType asks the installed file type detectors and may return
                // null; MimetypesFileTypeMap then looks the name up in its extension table.
                contentType = Files.probeContentType(file.toPath());
                if (contentType == null) {
                    MimetypesFileTypeMap fileTypeMap = new MimetypesFileTypeMap();
                    contentType = fileTypeMap.getContentType(file);
                }
            }
            // A second pass lower-cases the whole path, so a name such as "IMAGE.PNG" that the
            // first pass left unknown or as octet-stream can still match a lower-case table entry.
            if (contentType == null || contentType.equals("application/octet-stream")) {
                File lowerCaseFile = new File(file.getPath().toLowerCase());
                contentType = Files.probeContentType(lowerCaseFile.toPath());
                if (contentType == null) {
                    MimetypesFileTypeMap fileTypeMap = new MimetypesFileTypeMap();
                    contentType = fileTypeMap.getContentType(lowerCaseFile);
                }
            }

        } catch (Exception e) {
            contentType = null;
        }
        return StringUtils.isBlank(contentType) ? "application/octet-stream" : contentType;
    }

    void init(StorageConfig storageConfig) throws Exception;

    /**
     * Delegates to the four-argument form with an empty marker.
     */
    default I2DtoIterator listFiles(String bucketName, String path, boolean recursive) throws Exception {
        return listFiles(bucketName, path, recursive, "");
    }

    I2DtoIterator listFiles(String bucketName, String path, boolean recursive, String marker) throws Exception;

    Set<String> listBuckets();

    String getStorageUuid();

    void write(InputStream is, String bucketName, String path, long length, Map<String, String> metadata, RuleStatus ruleStatus, WriteParams writeParams) throws Exception;

    /**
     * Writes with no metadata and default WriteParams; in the Swift operator null metadata means
     * no metadata and no explicit content type are sent.
     */
    default void write(InputStream is, String bucketName, String path, long length, RuleStatus ruleStatus) throws Exception {
        write(is, bucketName, path, length, null, ruleStatus, new WriteParams());
    }

    OpenRes open(String bucketName, String path) throws Exception;

    I2DtoFileStatus getFileStatus(String bucketName, String path, boolean getChecksum);

    PageListFileRes listObjectByPage(String bucket, String targetPath, String marker);

    List<String> getAllBucket();

    void deleteFile(String bucketName, String fileName) throws Exception;

    boolean doesObjectExist(String targetBucket, String targetFile);

    int revertFile(String srcBucket, String srcPath, String bucket, String path, StorageOperator srcStorageOperator);

    boolean supportUserMetaData(String destPath);

    String getUserMetaData(String bucket, String filePath, String key);

    void setUserMetaData(String bucket, String filePath, String key, String value);

    String getContentType(String bucket, String filePath);

    void createEmptyDir(StorageConfig srcStorage, String srcBucket, String targetBucket, String targetPath) throws Exception;

    void close();

    /**
     * This and the operations below it default to throwing UnsupportedOperationException; a back
     * end that supports cold restore, storage classes, lifecycle rules or listing loads overrides
     * the ones it handles.
     */
    default int restoreObject(String bucket, String path, int restoreType, int days) throws IOException {
        throw new UnsupportedOperationException("Not supported");
    }

    default boolean checkRestoreCompleted(String bucket, String path) {
        throw new UnsupportedOperationException("Not supported");
    }

    default void setStorageClass(String bucket, String path, String storageClass) {
        throw new UnsupportedOperationException("Not supported");
    }

    default boolean getBucketDirectColdAccess(String bucketName) {
        throw new UnsupportedOperationException("Not supported");
    }

    default void setBucketDirectColdAccess(String bucketName, boolean enable) {
        throw new UnsupportedOperationException("Not supported");
    }

    default List<BucketLifecycleRule> getBucketLifecycleRules(String bucketName) {
        throw new UnsupportedOperationException("Not supported");
    }

    default void setBucketLifecycleRule(BucketLifecycleRule rule, String bucketName, boolean isModify) {
        throw new UnsupportedOperationException("Not supported");
    }

    default void enableBucketLifecycleRule(String bucketName, List<String> ruleIds, boolean enable) {
        throw new UnsupportedOperationException("Not supported");
    }

    default void deleteLifecycleRule(String bucketName, List<String> ruleIds) {
        throw new UnsupportedOperationException("Not supported");
    }

    default void loadFileListing(String bucket, String path, SyncPathMapper pathMapper, QueueManager queueManager, String ruleId, RuleStatus ruleStatus, StorageOperator srcStorageOperator) {
        throw new UnsupportedOperationException("Not supported");
    }

    default Set<String> loadFileListing(String bucket, String path) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Gives the next write the source file's status; the Swift operator reads it for ACL copying
     * and clears it when that write ends.
     */
    void setSrcFileStatus(I2DtoFileStatus srcFileStatus);

    /**
     * Hands in the request and failed-request counters that the two increase methods add to.
     */
    void setQuestCount(AtomicLong questCount, AtomicLong questFailCount);

    void increaseQuestCount();

    void increaseQuestFailCount();

    I2DtoFileStatus getFileStatusFromLog(String log, SyncPathMapper pathMapper);

    String getObjectAclString(String srcBucket, String path);

    void setAclByObjectAclString(I2DtoFileStatus fileStatus, String targetPath, String aclStr);

    /**
     * Result of open: the object's content stream plus its metadata, content type and size.
     */
    class OpenRes {
        private final InputStream inputStream;
        private final Map<String, String> metaData;
        private final String contentType;
        private final long fileSize;


        /**
         * Leaves fileSize at 0; the Swift open uses this form, so its results report a size of 0
         * whatever the object's length.
         */
        public OpenRes(InputStream inputStream, Map<String, String> metaData, String contentType) {
            this.inputStream = inputStream;
            this.metaData = metaData;
            this.contentType = contentType;
            this.fileSize = 0;
        }

        public OpenRes(InputStream inputStream, Map<String, String> metaData, String contentType, long fileSize) {
            this.inputStream = inputStream;
            this.metaData = metaData;
            this.contentType = contentType;
            this.fileSize = fileSize;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public Map<String, String> getMetaData() {
            return metaData;
        }

        public String getContentType() {
            return contentType;
        }

        public long getFileSize() {
            return fileSize;
        }
    }


}
