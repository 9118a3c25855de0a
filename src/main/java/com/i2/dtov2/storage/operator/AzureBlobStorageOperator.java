/*
 * Implements StorageOperator over Azure Blob Storage, treating a bucket as a container and a path
 * as a blob name. The constructor runs init, which builds the one CloudBlobClient from a
 * connection string made from the StorageConfig endpoint and keys. That client carries a
 * single-put threshold and an exponential retry policy as defaults. The data operations take
 * container and block blob references from that client. Paged listing keeps its continuation state
 * in a one-hour in-memory cache keyed by the next marker, so a caller pages by passing back the
 * marker it received. Several interface methods do nothing here or return null.
 */
package com.i2.dtov2.storage.operator;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.i2.dto.sync.AzureBlobOperator;
import com.i2.dto.sync.S3Operator;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.ListFileVO;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.iterator.AzureBlobIterator;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.ResultContinuation;
import com.microsoft.azure.storage.ResultSegment;
import com.microsoft.azure.storage.RetryExponentialRetry;
import com.microsoft.azure.storage.RetryPolicy;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobInputStream;
import com.microsoft.azure.storage.blob.BlobListingDetails;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureBlobStorageOperator implements StorageOperator {

    private static final Logger logger = LoggerFactory.getLogger(AzureBlobStorageOperator.class);
    private static final String CONNECTION_STR_TEMPLATE =
            "DefaultEndpointsProtocol=%s;AccountName=%s;AccountKey=%s;EndpointSuffix=%s;";

    /**
     * Kept so getStorageUuid can answer from the configured storage UUID.
     */
    private final StorageConfig storageConfig;
    private final int partSize;
    /**
     * Maps a next-page marker to the token and context that resume that listing. An entry unused
     * for an hour is dropped, and a later call with its marker restarts from the first page.
     */
    private final Cache<String, AzurePageListParam> pageListParamCache = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.HOURS)
            .build();
    /**
     * Set by init and shared by all blob and container calls in this class.
     */
    private CloudBlobClient blobClient = null;

    public AzureBlobStorageOperator(StorageConfig storageConfig) {
        this.storageConfig = storageConfig;
        // Part size in MB, capped at 100: a configured "256" gives 100 and "8" gives 8. A
        // non-numeric value throws NumberFormatException out of the constructor, since this line
        // sits outside the try.
        this.partSize = Math.min(Integer.parseInt(storageConfig.getPartsize()), 100);
        // A failure in init is logged, not thrown, so the object is still built, but blobClient
        // may be left unset.
        try {
            init(storageConfig);
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void init(StorageConfig storageConfig) throws Exception {
        // The endpoint, less its scheme, fills EndpointSuffix and chooses the protocol: only an
        // endpoint starting with "http://" uses http; any other, with no scheme too, uses https.
        String connectStr = String.format(
                CONNECTION_STR_TEMPLATE,
                storageConfig.getEndpoint().startsWith("http://") ? "http" : "https",
                storageConfig.getAccesskey(),
                storageConfig.getDecryptedSecretkey(),
                storageConfig.getEndpoint().replaceFirst("^https?://", ""));
        CloudStorageAccount account = CloudStorageAccount.parse(connectStr);
        blobClient = account.createCloudBlobClient();
        BlobRequestOptions options = new BlobRequestOptions();
        // Blobs up to partsize MB go up in a single put; with partsize "8", 8 << 20 gives 8388608
        // bytes. This reads the configured value, not the capped partSize.
        options.setSingleBlobPutThresholdInBytes(Integer.parseInt(storageConfig.getPartsize()) << 20);
        final int maximumAttempts = 10;
        // Retries a failed request up to 10 attempts, waiting longer each time, with the wait
        // bounds given in milliseconds.
        RetryPolicy policy = new RetryExponentialRetry(1000, 2000, 10000, maximumAttempts);
        options.setRetryPolicyFactory(policy);
        // These options become the client's defaults, so the threshold and retry policy apply to
        // the requests that follow.
        blobClient.setDefaultRequestOptions(options);
    }

    @Override
    public I2DtoIterator listFiles(String bucket, String path, boolean recursion, String marker)
            throws URISyntaxException, StorageException {
        CloudBlobContainer containerReference = blobClient.getContainerReference(bucket);
        // A recursive listing is flat; otherwise one level, its subfolders as directories. The
        // marker is not used.
        Iterable<ListBlobItem> listBlobItems = containerReference.listBlobs(path, recursion);
        return new AzureBlobIterator(listBlobItems.iterator());
    }

    /**
     * Returns an empty set; getAllBucket is the method that lists containers.
     */
    @Override
    public Set<String> listBuckets() {
        return new HashSet<>();
    }

    @Override
    public String getStorageUuid() {
        return storageConfig.getStoUuid();
    }

    @Override
    public void write(InputStream inputStream, String bucket, String path, long size, Map<String, String> params,
            RuleStatus ruleStatus, WriteParams writeParams) throws Exception {
        CloudBlobContainer containerReference = blobClient.getContainerReference(bucket);
        CloudBlockBlob blockBlobReference = containerReference.getBlockBlobReference(path);
        // Larger uploads are sent in blocks of partSize MB, so partSize 8 gives blocks of 8388608
        // bytes.
        blockBlobReference.setStreamWriteSizeInBytes(partSize << 20);
        // The params are copied into a new map so later changes by the caller don't reach the
        // blob; null params give empty metadata.
        blockBlobReference.setMetadata(params == null ? new HashMap<>() : new HashMap<>(params));
        blockBlobReference.upload(inputStream, size);
    }

    @Override
    public StorageOperator.OpenRes open(String bucket, String path) throws Exception {
        CloudBlobContainer containerReference = blobClient.getContainerReference(bucket);
        CloudBlockBlob blockBlobReference = containerReference.getBlockBlobReference(path);
        // The caller gets the stream and must close it; the third OpenRes value is null.
        return new StorageOperator.OpenRes(blockBlobReference.openInputStream(),
                blockBlobReference.getMetadata(), null);
    }

    @Override
    public I2DtoFileStatus getFileStatus(String bucket, String path, boolean getChecksum) {
        try {
            CloudBlobContainer containerReference = blobClient.getContainerReference(bucket);
            CloudBlockBlob blockBlobReference = containerReference.getBlockBlobReference(path);
            // Fetches the blob's properties and metadata first; without this the last-modified
            // time, ETag and length read below would not be filled in.
            blockBlobReference.downloadAttributes();
            I2DtoFileStatus fileStatus = new I2DtoFileStatus();
            String key = blockBlobReference.getName();
            // The name follows the last slash: "a/b.txt" gives "b.txt", and "b.txt" gives itself.
            fileStatus.setName(key.substring(key.lastIndexOf("/") + 1));
            fileStatus.setPath(key);
            fileStatus.setDirectory(false);
            fileStatus.setModifyTime(blockBlobReference.getProperties().getLastModified().getTime());
            // The ETag serves as the checksum, whatever getChecksum says.
            fileStatus.setChecksum(blockBlobReference.getProperties().getEtag());
            fileStatus.setLength(blockBlobReference.getProperties().getLength());
            return fileStatus;
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
        return null;
    }

    @Override
    public PageListFileRes listObjectByPage(final String bucket, final String prefix, final String marker) {
        AzurePageListParam pageListParam;
        // A null marker starts a fresh listing. So does a marker missing from the cache, for
        // example one that expired, which gets a new context instead of an error.
        if (marker == null) {
            pageListParam = new AzurePageListParam();
            pageListParam.setContext(new OperationContext());
        } else {
            pageListParam = pageListParamCache.getIfPresent(marker);
            if (pageListParam == null) {
                pageListParam = new AzurePageListParam();
                pageListParam.setContext(new OperationContext());
            }
        }
        try {
            CloudBlobContainer containerReference = blobClient.getContainerReference(bucket);
            // One level of up to 1000 blobs and folders under prefix, with copy details.
            ResultSegment<ListBlobItem> listBlobItemResultSegment = containerReference.listBlobsSegmented(
                    prefix, false, EnumSet.of(BlobListingDetails.COPY), 1000, pageListParam.token,
                    new BlobRequestOptions(), pageListParam.getContext());
            AzurePageListParam nextPageListParam = new AzurePageListParam();
            nextPageListParam.setToken(listBlobItemResultSegment.getContinuationToken());
            // One OperationContext is carried from page to page of the same listing.
            nextPageListParam.setContext(pageListParam.getContext());
            List<ListFileVO> fileVOList = new ArrayList<>();
            // Folders are collected in a set, so a prefix seen twice on a page is listed once, and
            // they are added after all blobs of the page.
            Set<String> dirs = new HashSet<>();
            listBlobItemResultSegment.getResults().forEach(blobItem -> {
                if (blobItem instanceof CloudBlob) {
                    CloudBlob cloudBlob = (CloudBlob) blobItem;
                    String key = cloudBlob.getName();
                    // As in getFileStatus, the name follows the last slash.
                    String name = key.substring(key.lastIndexOf("/") + 1);
                    fileVOList.add(new ListFileVO(name, false));
                } else if (blobItem instanceof CloudBlobDirectory) {
                    // A folder is the last part of its prefix, less the trailing slash: "p/x/"
                    // gives "x".
                    String dir = ((CloudBlobDirectory) blobItem).getPrefix();
                    // For a top-level folder "x/", lastIndexOf returns -1, so the substring starts
                    // at 0 and gives "x".
                    dirs.add(dir.substring(dir.lastIndexOf("/", dir.length() - 2) + 1, dir.length() - 1));
                }
            });
            dirs.forEach(dir -> {
                fileVOList.add(new ListFileVO(dir, true));
            });
            PageListFileRes pageListFileRes = new PageListFileRes();
            pageListFileRes.setFiles(fileVOList);
            // The last page has no continuation token
            ResultContinuation nextToken = nextPageListParam.getToken();
            if (nextToken != null && nextToken.getNextMarker() != null) {
                pageListFileRes.setMarker(nextToken.getNextMarker());
                // The same marker goes back to the caller and keys the cache, so passing it to the
                // next call resumes from this token.
                pageListParamCache.put(nextToken.getNextMarker(), nextPageListParam);
            }
            return pageListFileRes;
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            // An error is thrown, so it does not read as the last page.
            throw new IllegalStateException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<String> getAllBucket() {
        Iterable<CloudBlobContainer> cloudBlobContainers = blobClient.listContainers();
        List<String> bucketList = new ArrayList<>();
        // Gathers the name of every container the account lists, in listing order.
        cloudBlobContainers.forEach(cloudBlobContainer -> {bucketList.add(cloudBlobContainer.getName());});
        return bucketList;
    }

    @Override
    public void deleteFile(String bucket, String path) throws Exception {
        CloudBlobContainer containerReference = blobClient.getContainerReference(bucket);
        // deleteIfExists makes deleting a missing blob a no-op instead of an error.
        containerReference.getBlockBlobReference(path).deleteIfExists();
    }

    @Override
    public boolean doesObjectExist(String bucket, String path) {
        try {
            CloudBlobContainer containerReference = blobClient.getContainerReference(bucket);
            return containerReference.getBlockBlobReference(path).exists();
        } catch (Exception e) {
            logger.error("Failure of doesObjectExist, bucketName=" + bucket + ", srcFile=" + path);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AzureBlobOperator.class.getName()));
            return false;
        }
    }

    @Override
    public int revertFile(String srcBucket, String srcPath, String bucket, String path,
            StorageOperator srcStorageOperator) {
        // Copies the blob at bucket/path back to srcPath. It writes to the local file system when
        // srcStorageOperator is null, and otherwise writes into srcBucket through that operator.
        // Returns 0 on success and 3005 on any failure, which is logged.
        int ret = 0;
        try {
            CloudBlockBlob blockBlobReference = blobClient.getContainerReference(bucket)
                    .getBlockBlobReference(path);
            BlobInputStream inputStream = blockBlobReference.openInputStream();
            long size = blockBlobReference.getProperties().getLength();
            if (srcStorageOperator == null) {
                FileUtil.writeToLocal(inputStream, srcPath, size, null);
            } else {
                srcStorageOperator.write(inputStream, srcBucket, srcPath, size, null, new RuleStatus(), new WriteParams());
            }
        } catch (Exception e) {
            logger.error("Failure of downloading file from azure blob, bucketName=" + bucket + ", srcFile=" + srcPath
                    + ", destPath=" + path);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, S3Operator.class.getName()));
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
        try {
            CloudBlobContainer containerReference = blobClient.getContainerReference(bucket);
            CloudBlockBlob blockBlobReference = containerReference.getBlockBlobReference(filePath);
            // Attributes must be downloaded before getMetadata, or the map would lack the stored
            // keys. A key that isn't present gives null, and so does a logged error.
            blockBlobReference.downloadAttributes();
            return blockBlobReference.getMetadata().get(key);
        } catch (URISyntaxException | StorageException e) {
            logger.error(e.getLocalizedMessage(), e);
        }
        return null;
    }

    @Override
    public void setUserMetaData(String bucket, String filePath, String key, String value) {
        try {
            CloudBlobContainer containerReference = blobClient.getContainerReference(bucket);
            CloudBlockBlob blockBlobReference = containerReference.getBlockBlobReference(filePath);
            // Downloading the existing metadata first means uploadMetadata writes the old keys
            // plus the new one. Without it, all metadata would be replaced by this single pair.
            // Errors are logged, not thrown.
            blockBlobReference.downloadAttributes();
            HashMap<String, String> metadata = blockBlobReference.getMetadata();
            metadata.put(key, value);
            blockBlobReference.setMetadata(metadata);
            blockBlobReference.uploadMetadata();
        } catch (URISyntaxException | StorageException e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public String getContentType(String bucket, String filePath) {
        return null;
    }

    @Override
    public void createEmptyDir(StorageConfig srcStorage, String srcBucket, String targetBucket, String targetPath)
            throws Exception {
        // A directory is made as a zero-length blob named exactly targetPath inside targetBucket.
        CloudBlobContainer containerReference = blobClient.getContainerReference(targetBucket);
        CloudBlockBlob blockBlobReference = containerReference.getBlockBlobReference(targetPath);
        InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
        blockBlobReference.upload(emptyContent, 0);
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

    /**
     * Log lines and ACL strings are not handled for this store: the two getters return null and
     * setAclByObjectAclString does nothing.
     */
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

    /**
     * Pairs the continuation token for the next page with the OperationContext of the listing. A
     * null token asks listBlobsSegmented for the first page.
     */
    protected static final class AzurePageListParam {

        private ResultContinuation token;
        private OperationContext context;

        public ResultContinuation getToken() {
            return token;
        }

        public void setToken(ResultContinuation token) {
            this.token = token;
        }

        public OperationContext getContext() {
            return context;
        }

        public void setContext(OperationContext context) {
            this.context = context;
        }
    }
}
