/*
 * Adapts an Azure Files account to the StorageOperator contract: each bucket is a file share, and
 * each path is resolved from that share's root directory. The constructor builds the file client
 * once from the storage config, and every other call reuses it. Listing comes in two forms. One is
 * an iterator over a directory, optionally walked depth-first through its subdirectories. The
 * other is a paged listing whose continuation state is kept in an expiring cache, keyed by the
 * marker handed back to the caller. Files are uploaded with their metadata, read through open, and
 * can have single metadata keys read or merged in.
 */
package com.i2.dtov2.storage.operator;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.graph.Traverser;
import com.i2.dto.sync.AzureFileOperator;
import com.i2.dto.sync.S3Operator;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.ListFileVO;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.iterator.AzureFileIterator;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.ResultSegment;
import com.microsoft.azure.storage.file.CloudFile;
import com.microsoft.azure.storage.file.CloudFileClient;
import com.microsoft.azure.storage.file.CloudFileDirectory;
import com.microsoft.azure.storage.file.CloudFileShare;
import com.microsoft.azure.storage.file.FileInputStream;
import com.microsoft.azure.storage.file.FileRequestOptions;
import com.microsoft.azure.storage.file.ListFileItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureFileStorageOperator implements StorageOperator {
    /**
     * Filled in by init with, in order, the protocol, the account name (taken from the access key
     * field), the decrypted secret key and the endpoint suffix.
     */
    private static final String CONNECTION_STR_TEMPLATE = "DefaultEndpointsProtocol=%s;AccountName=%s;AccountKey=%s;EndpointSuffix=%s;";
    private static final Logger logger = LoggerFactory.getLogger(AzureFileStorageOperator.class);
    private final StorageConfig storageConfig;
    /**
     * Upload chunk size in MB, capped at 100 here; write caps it again at 4 MiB.
     */
    private final int partSize;
    /**
     * Maps a marker returned by listObjectByPage to the token and operation context for the next
     * page. An entry unused for an hour is dropped, and that marker then restarts the listing from
     * the first page.
     */
    private final Cache<String, AzureBlobStorageOperator.AzurePageListParam> pageListParamCache = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build();
    /**
     * Assigned only by init. If init fails during construction, the error is only logged and this
     * field stays null.
     */
    private CloudFileClient fileClient;

    public AzureFileStorageOperator(StorageConfig storageConfig) {
        this.storageConfig = storageConfig;
        // A partsize of "8" gives 8 and "500" gives 100. A non-numeric value throws
        // NumberFormatException here, outside the try, so the constructor itself throws.
        this.partSize = Math.min(Integer.parseInt(storageConfig.getPartsize()), 100);
        try {
            // Errors while connecting are logged rather than rethrown, so the object is still
            // built.
            this.init(storageConfig);
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void init(StorageConfig storageConfig) throws Exception {
        // The scheme is http only when the endpoint starts with "http://", else https. The endpoint
        // less its scheme is used as the endpoint suffix.
        String connectStr = String.format(CONNECTION_STR_TEMPLATE, storageConfig.getEndpoint().startsWith("http://") ? "http" : "https"
                , storageConfig.getAccesskey(), storageConfig.getDecryptedSecretkey(), storageConfig.getEndpoint().replaceFirst("^https?://", ""));
        CloudStorageAccount account = CloudStorageAccount.parse(connectStr);
        this.fileClient = account.createCloudFileClient();
    }

    @Override
    public I2DtoIterator listFiles(String bucket, String path, boolean recursion,
                                   String marker) throws Exception {
        // The direct children of the directory path are listed, and with recursion those of every
        // directory below it too. The marker is not used.
        CloudFileDirectory directoryReference = this.fileClient.getShareReference(bucket).getRootDirectoryReference();
        // A null path, or one made only of slashes such as "/" or "//", lists the share root.
        // Otherwise leading and trailing slashes are trimmed, so "/a/b/" opens directory "a/b".
        if (path != null && !path.replace("/", "").isEmpty()) {
            directoryReference = directoryReference.getDirectoryReference(path.replaceAll("^/+|/+$", ""));
        }
        Iterable<ListFileItem> listFileItems = directoryReference.listFilesAndDirectories();
        if (recursion) {
            // Traverser expands each directory item into its children as it is visited, so a
            // directory comes before its contents and files have no children. The top-level items
            // are the roots of the walk.
            listFileItems = Traverser.<ListFileItem>forTree(item -> item instanceof CloudFileDirectory
                    ? ((CloudFileDirectory) item).listFilesAndDirectories() : List.of()).depthFirstPreOrder(listFileItems);
        }
        return new AzureFileIterator(listFileItems.iterator());
    }

    @Override
    public Set<String> listBuckets() {
        // Always an empty set; getAllBucket is the method that lists the shares.
        return new HashSet<>();
    }

    @Override
    public String getStorageUuid() {
        return this.storageConfig.getStoUuid();
    }

    @Override
    public void write(InputStream inputStream, String bucket, String path, long size, Map<String, String> params, RuleStatus ruleStatus, WriteParams writeParams) throws Exception {
        CloudFileDirectory directoryReference = this.fileClient.getShareReference(bucket).getRootDirectoryReference();
        // A file can only be made in an existing directory.
        for (int i = path.indexOf('/'); i > 0; i = path.indexOf('/', i + 1)) {
            // For path "a/b/c.txt" this creates "a" and then "a/b". A leading slash gives index 0,
            // which ends the loop at once, and a path with no slash creates nothing.
            directoryReference.getDirectoryReference(path.substring(0, i)).createIfNotExists();
        }
        // The file reference takes the whole path from the share root, not from the last directory
        // created.
        CloudFile fileReference = directoryReference.getFileReference(path);
        // part size is configured in MB; the SDK takes at most 4 MiB per file range
        fileReference.setStreamWriteSizeInBytes(Math.min(partSize << 20, 4 << 20));
        // The params map is copied; null means no metadata.
        fileReference.setMetadata(params == null ? new HashMap<>() : new HashMap<>(params));
        // The declared size is passed to upload, so the stream is expected to supply that many
        // bytes.
        fileReference.upload(inputStream, size);
    }

    @Override
    public OpenRes open(String bucket, String path) throws Exception {
        CloudFileDirectory directoryReference = this.fileClient.getShareReference(bucket).getRootDirectoryReference();
        CloudFile fileReference = directoryReference.getFileReference(path);
        // The third OpenRes argument is null, and no length is passed, unlike the four-argument
        // form used for local files.
        return new OpenRes(fileReference.openRead(), fileReference.getMetadata(), null);
    }

    @Override
    public I2DtoFileStatus getFileStatus(String bucket, String path, boolean getChecksum) {
        I2DtoFileStatus fileStatus = null;
        try {
            CloudFileDirectory directoryReference = this.fileClient.getShareReference(bucket).getRootDirectoryReference();
            CloudFile file = directoryReference.getFileReference(path);
            // Fetches properties and metadata from the service. A missing file throws here, which
            // is logged and leaves the result null.
            file.downloadAttributes();
            fileStatus = new I2DtoFileStatus();
            String key = file.getName();
            // The name follows the last slash: key "a/b.txt" gives "b.txt", and "b.txt" itself.
            fileStatus.setName(key.substring(key.lastIndexOf("/") + 1));
            fileStatus.setPath(key);
            fileStatus.setDirectory(false);
            fileStatus.setModifyTime(file.getProperties().getLastModified().getTime());
            // The ETag is stored as the checksum whatever getChecksum says.
            fileStatus.setChecksum(file.getProperties().getEtag());
            fileStatus.setLength(file.getProperties().getLength());
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
        // Null means the status could not be read, whether the file is absent or the call failed.
        return fileStatus;
    }

    @Override
    public PageListFileRes listObjectByPage(String bucket, String prefix, String marker) {
        AzureBlobStorageOperator.AzurePageListParam pageListParam;
        // A null marker starts a fresh listing. A cached marker resumes from its token and keeps
        // its operation context. An unknown or expired marker restarts from the first page.
        if (marker == null) {
            pageListParam = new AzureBlobStorageOperator.AzurePageListParam();
            pageListParam.setContext(new OperationContext());
        } else {
            pageListParam = pageListParamCache.getIfPresent(marker);
            if (pageListParam == null) {
                pageListParam = new AzureBlobStorageOperator.AzurePageListParam();
                pageListParam.setContext(new OperationContext());
            }
        }

        try {
            CloudFileDirectory directoryReference = this.fileClient.getShareReference(bucket).getRootDirectoryReference();
            // Azure Files lists one directory: the prefix's own, filtered by the prefix's last part.
            int cut = prefix == null ? -1 : prefix.lastIndexOf('/');
            // Prefix "a/b/x" lists directory "a/b" filtered by "x". Prefix "x" (cut -1) lists the
            // root filtered by "x", and "/x" (cut 0) also stays at the root and filters by "x". A
            // null prefix lists the whole root unfiltered.
            if (cut > 0) {
                directoryReference = directoryReference.getDirectoryReference(prefix.substring(0, cut));
            }

            // At most 1000 items come back per page.
            ResultSegment<ListFileItem> listFileItemResultSegment = directoryReference.listFilesAndDirectoriesSegmented(cut < 0 ? prefix : prefix.substring(cut + 1), 1000,
                    pageListParam.getToken(), new FileRequestOptions(), pageListParam.getContext());
            // The next page keeps the same context but takes this segment's continuation token.
            AzureBlobStorageOperator.AzurePageListParam nextPageListParam = new AzureBlobStorageOperator.AzurePageListParam();
            nextPageListParam.setToken(listFileItemResultSegment.getContinuationToken());
            nextPageListParam.setContext(pageListParam.getContext());
            List<ListFileVO> fileVOList = new ArrayList<>();
            // Directories are added after all files, in no fixed order.
            Set<String> dirs = new HashSet<>();
            listFileItemResultSegment.getResults().forEach(fileItem -> {
                // Listed names are relative to the listed directory.
                if (fileItem instanceof CloudFile) {
                    fileVOList.add(new ListFileVO(((CloudFile) fileItem).getName(), false));
                } else if (fileItem instanceof CloudFileDirectory) {
                    dirs.add(((CloudFileDirectory) fileItem).getName());
                }
            });
            dirs.forEach(dir -> {
                fileVOList.add(new ListFileVO(dir, true));
            });

            PageListFileRes pageListFileRes = new PageListFileRes();
            pageListFileRes.setFiles(fileVOList);
            // the last page has no continuation token
            if (nextPageListParam.getToken() != null && nextPageListParam.getToken().getNextMarker() != null) {
                pageListFileRes.setMarker(nextPageListParam.getToken().getNextMarker());
                // This cache entry is what lets the next call with the returned marker resume
                // instead of restarting.
                pageListParamCache.put(nextPageListParam.getToken().getNextMarker(), nextPageListParam);
            }
            return pageListFileRes;
        } catch (Exception e) {
            // A failure is thrown, so it does not read as the end of a listing.
            logger.error(e.getLocalizedMessage(), e);
            throw new IllegalStateException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<String> getAllBucket() {
        Iterable<CloudFileShare> cloudFileShares = this.fileClient.listShares();
        List<String> bucketList = new ArrayList<>();
        // Each share name becomes one bucket, in the order the service returns them.
        cloudFileShares.forEach(cloudFileShare -> {
            bucketList.add(cloudFileShare.getName());
        });
        return bucketList;
    }

    @Override
    public void deleteFile(String bucket, String path) throws Exception {
        CloudFileDirectory directoryReference = this.fileClient.getShareReference(bucket).getRootDirectoryReference();
        CloudFile fileReference = directoryReference.getFileReference(path);
        // A file that does not exist is not treated as an error.
        fileReference.deleteIfExists();
    }

    @Override
    public boolean doesObjectExist(String bucket, String path) {
        try {
            CloudFileShare fileShare = this.fileClient.getShareReference(bucket);
            CloudFileDirectory rootDirectoryReference = fileShare.getRootDirectoryReference();
            // Any failure, such as an unreachable service, is logged and reported as false, the
            // same as a missing file.
            return rootDirectoryReference.getFileReference(path).exists();
        } catch (Exception e) {
            logger.error("Failure of doesObjectExist, bucketName=" + bucket + ", srcFile=" + path);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AzureFileOperator.class.getName()));
        }
        return false;
    }

    @Override
    public int revertFile(String srcBucket, String srcPath, String bucket, String path, StorageOperator srcStorageOperator) {
        int ret = 0;
        try {
            // Reads from this operator's share at bucket/path, then writes to srcPath either on
            // local disk or, through srcStorageOperator, into srcBucket.
            CloudFile fileReference = this.fileClient.getShareReference(bucket).getRootDirectoryReference().getFileReference(path);
            FileInputStream inputStream = fileReference.openRead();
            long size = fileReference.getProperties().getLength();
            if (srcStorageOperator == null) {
                // revert to file
                FileUtil.writeToLocal(inputStream, srcPath, size, null);
            } else {
                // No metadata is passed, and fresh RuleStatus and WriteParams objects are used.
                srcStorageOperator.write(inputStream, srcBucket, srcPath, size, null, new RuleStatus(), new WriteParams());
            }
        } catch (Exception e) {
            logger.error("Failure of downloading file from azure file, bucketName=" + bucket + ", srcFile=" + srcPath + ", destPath=" + path);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, S3Operator.class.getName()));
            // Any failure returns 3005; success returns 0.
            ret = 3005;
        }
        return ret;
    }

    @Override
    public boolean supportUserMetaData(String destPath) {
        // Reports true for every path.
        return true;
    }

    @Override
    public String getUserMetaData(String bucket, String filePath, String key) {
        try {
            CloudFileDirectory directoryReference = this.fileClient.getShareReference(bucket).getRootDirectoryReference();
            CloudFile fileReference = directoryReference.getFileReference(filePath);
            // Metadata is filled in only after downloadAttributes. A missing key yields null, and
            // so does any failure.
            fileReference.downloadAttributes();
            return fileReference.getMetadata().get(key);
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
        return null;
    }

    @Override
    public void setUserMetaData(String bucket, String filePath, String key, String value) {
        try {
            CloudFileDirectory directoryReference = this.fileClient.getShareReference(bucket).getRootDirectoryReference();
            CloudFile fileReference = directoryReference.getFileReference(filePath);
            fileReference.downloadAttributes();
            // The existing metadata is fetched first so the new key is merged in. A key already
            // present is overwritten, and uploadMetadata then replaces the file's whole metadata
            // set with this map.
            HashMap<String, String> metadata = fileReference.getMetadata();
            metadata.put(key, value);
            fileReference.setMetadata(metadata);
            fileReference.uploadMetadata();
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public String getContentType(String bucket, String filePath) {
        return null;
    }

    @Override
    public void createEmptyDir(StorageConfig srcStorage, String srcBucket, String targetBucket, String targetPath) throws Exception {
        CloudFileDirectory directoryReference = this.fileClient.getShareReference(targetBucket).getRootDirectoryReference();
        CloudFile fileReference = directoryReference.getFileReference(targetPath);
        InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
        // Creates a zero-length file at targetPath, not a directory.
        fileReference.upload(emptyContent, 0);
    }

    /**
     * Nothing is held to release. The remaining overrides are empty or return null.
     */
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
        return null;
    }

    @Override
    public void setAclByObjectAclString(I2DtoFileStatus fileStatus, String targetPath, String aclString) {

    }
}
