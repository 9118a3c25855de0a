/*
 * Wraps a Tencent COS client built from a StorageConfig and from system settings, and serves
 * listing, reading, writing, metadata, ACL and manifest-based listing calls through it. A write
 * smaller than the part size is sent as one put. A larger write becomes a multipart upload whose
 * uploadId can be kept in a checkpoint file, so a later call can list the parts already stored and
 * skip them. The encrypt and encryptPass fields decide which encryption settings are added to put,
 * initiate, get and metadata requests. srcFileStatus is set before a write, drives ACL copying
 * from a COS source, and is cleared when the write ends. Request and failure counters come in
 * through setQuestCount and are raised around most client calls.
 */
package com.i2.dtov2.storage.operator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.Utils;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.ListFileVO;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.iterator.CosFileIterator;
import com.i2.dtov2.storage.iterator.EmptyDirIterator;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.i2.dtov2.storage.iterator.SingletonFileIterator;
import com.i2.util.Encoder;
import com.i2.util.EncryptUtils;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.endpoint.EndpointBuilder;
import com.qcloud.cos.exception.CosServiceException;
import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.internal.CosServiceRequest;
import com.qcloud.cos.model.AbortMultipartUploadRequest;
import com.qcloud.cos.model.AccessControlList;
import com.qcloud.cos.model.Bucket;
import com.qcloud.cos.model.COSObject;
import com.qcloud.cos.model.COSObjectSummary;
import com.qcloud.cos.model.CompleteMultipartUploadRequest;
import com.qcloud.cos.model.CopyObjectRequest;
import com.qcloud.cos.model.GetObjectMetadataRequest;
import com.qcloud.cos.model.GetObjectRequest;
import com.qcloud.cos.model.InitiateMultipartUploadRequest;
import com.qcloud.cos.model.InitiateMultipartUploadResult;
import com.qcloud.cos.model.ListObjectsRequest;
import com.qcloud.cos.model.ListPartsRequest;
import com.qcloud.cos.model.ObjectListing;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.PartETag;
import com.qcloud.cos.model.PartListing;
import com.qcloud.cos.model.PutObjectRequest;
import com.qcloud.cos.model.SSEAlgorithm;
import com.qcloud.cos.model.SSECustomerKey;
import com.qcloud.cos.model.UploadPartRequest;
import com.qcloud.cos.model.UploadPartResult;
import com.qcloud.cos.region.Region;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CosStorageOperator implements StorageOperator {

    private static final Logger logger = LoggerFactory.getLogger(CosStorageOperator.class);

    private final StorageConfig storageConfig;
    /**
     * Part size in bytes, used both as the multipart threshold and as the buffer size of one part.
     */
    private final int partSizeBytes;

    /**
     * Only setAccessControlList reads this, and write resets it to null in its finally block, so
     * one file's ACL source never carries over to the next write.
     */
    private I2DtoFileStatus srcFileStatus;
    /**
     * Page size for listObjects in listFiles and listObjectByPage; loadFileListing leaves the SDK
     * default page size.
     */
    private int MAX_KEY = 1000;
    private COSClient cosClient;

    //2：服务端加密，3：SSE-C
    private int encrypt = 0;
    //保存加密密码
    private String encryptPass = null;

    //加密密钥
    private static SSECustomerKey sseCustomerKey = null;

    /**
     * These stay null until setQuestCount is called, and until then increaseQuestCount and
     * increaseQuestFailCount do nothing.
     */
    private AtomicLong questCount;
    private AtomicLong questFailCount;

    //是否启用断点续传
    private boolean enableCheckpoint = true;
    //是否同步ACL
    private boolean syncAcl = true;
    //是否根据扩展名同步ContentType
    private boolean syncLocalContentType = false;

    /**
     * partsize is in MiB, and the shift by 20 multiplies it by 1,048,576, so "8" gives 8,388,608
     * bytes. A non-numeric value throws NumberFormatException. The result only fits in an int
     * while partsize stays below 2048.
     */
    protected CosStorageOperator(StorageConfig storageConfig) {
        this.storageConfig = storageConfig;
        this.partSizeBytes = Integer.parseInt(storageConfig.getPartsize()) << 20;
        init(storageConfig);
    }

    public void init(StorageConfig storageConfig) {
            // Each flag counts as on only when its value parses to 1, and a non-numeric value
            // throws. An empty value keeps the default: checkpoints on, ACL sync on, content type
            // from the extension off.
            if (!SystemConfig.getInstance().getConfigByKey("enable_checkpoint").isEmpty()) {
            enableCheckpoint =
                    Integer.parseInt(SystemConfig.getInstance().getConfigByKey("enable_checkpoint")) == 1;
        }
        if (!SystemConfig.getInstance().getConfigByKey("sync_acl").isEmpty()) {
            syncAcl = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("sync_acl")) == 1;
        }
        if (!SystemConfig.getInstance().getConfigByKey("sync_local_content_type").isEmpty()) {
            syncLocalContentType = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("sync_local_content_type")) == 1;
        }

        // 1 初始化用户身份信息(secretId, secretKey)
        COSCredentials cred = new BasicCOSCredentials(storageConfig.getAccesskey(), storageConfig.getDecryptedSecretkey());


        // 3 设置bucket的区域
        String endpoint = storageConfig.getEndpoint();
        // The scheme of the endpoint picks the protocol, and an endpoint with neither scheme keeps
        // the ClientConfig default.
        ClientConfig clientConfig = new ClientConfig(new Region(storageConfig.getRegion()));
        if (endpoint.startsWith("http://")) {
            clientConfig.setHttpProtocol(HttpProtocol.http);
        } else if (endpoint.startsWith("https://")) {
            clientConfig.setHttpProtocol(HttpProtocol.https);
        }
        //设置请求超时时间,默认为10000(ms)
        clientConfig.setSocketTimeout(10000);
        // A non-empty socket_timeout, in milliseconds, replaces the 10000 ms set just above.
        String socketTimeout = SystemConfig.getInstance().getConfigByKey("socket_timeout");
        if (!socketTimeout.isEmpty()) {
            logger.info("timeout = {}", socketTimeout);
            clientConfig.setSocketTimeout(Integer.parseInt(socketTimeout));
        }

        // Any endpoint not ending in myqcloud.com gets the custom builder, with the scheme removed
        // so that only the host suffix is left. Bucket requests then go to "bucket.suffix".
        if (!endpoint.endsWith("myqcloud.com")) {
            //custom endpoint, strip https:// and http://
            SelfDefinedEndpointBuilder selfDefinedEndpointBuilder = new SelfDefinedEndpointBuilder(endpoint.replace("https://", "").replace("http://", ""),
                    storageConfig.getRegion());
            clientConfig.setEndpointBuilder(selfDefinedEndpointBuilder);
        }

        // 4 生成cos客户端
        cosClient = new COSClient(cred, clientConfig);
    }

    /**
     * A path with no trailing slash is first looked up as one object, and on success a one-element
     * iterator is returned. A CosServiceException, such as a missing key, makes the path a
     * directory prefix with "/" appended. A blank path skips the lookup, and other exceptions
     * propagate.
     */
    public I2DtoIterator listFiles(String bucket, String path, boolean recursion, String marker) {
        // 先把path当作单个文件处理
        if (!path.endsWith("/") && StringUtils.isNoneBlank(path)) {
            // 判断是否为单个文件
            try {
                ObjectMetadata objectMetadata = cosClient.getObjectMetadata(bucket, path);
                return new SingletonFileIterator(I2DtoIterator.getI2DtoFileStatus(path,
                        objectMetadata.getLastModified(), objectMetadata.getContentLength(), objectMetadata.getETag()));
            } catch (CosServiceException e) {
                // 如果文件不存在，则认为是目录
                path = path + "/";
            }
        }

        // The "/" delimiter keeps the listing one level deep: deeper keys come back as common
        // prefixes, and the marker continues an earlier page.
        final ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(bucket).withPrefix(path).withMarker(marker).withMaxKeys(MAX_KEY).withDelimiter("/");
        ObjectListing objectListing;
        try {
            increaseQuestCount();
            objectListing = cosClient.listObjects(listObjectsRequest);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
		List<COSObjectSummary> objectSummaries = objectListing.getObjectSummaries();
        List<String> commonPrefixes = objectListing.getCommonPrefixes();
        //如果objectSummaries为空或者size为1且Key和path相等则为空文件夹
        if (!(objectSummaries.size() > 1 || !commonPrefixes.isEmpty())) {
            if (objectSummaries.size() == 1) {
                COSObjectSummary cosObjectSummary = objectSummaries.get(0);
                // Path "a/" whose only object is the placeholder "a/" is treated as empty. Path
                // "a/" whose only object is "a/x" still returns an iterator over that file.
                if (!cosObjectSummary.getKey().equals(path) || !path.endsWith("/")) {
                    return new CosFileIterator(cosClient, objectListing);
                }
            }
            return new EmptyDirIterator();
        }
        return new CosFileIterator(cosClient, objectListing);
    }

    /**
     * The TreeSet returns the names sorted and drops duplicates, while getAllBucket keeps the SDK
     * order in a list.
     */
    public Set<String> listBuckets() {
		List<Bucket> buckets = cosClient.listBuckets();
        Set<String> bucketSet = new TreeSet<>();
        buckets.forEach(bucket -> bucketSet.add(bucket.getName()));
        return bucketSet;
    }

    public String getStorageUuid() {
        return storageConfig.getStoUuid();
    }

    /**
     * Builds the metadata and wraps the stream for the cipher chosen in writeParams. It then
     * either puts the object in one request or runs a resumable multipart upload. In every case
     * the finally block closes the stream and clears srcFileStatus, including when an exception is
     * thrown.
     */
    public void write(InputStream inputStream, String bucket, String path, long size,
                      Map<String, String> params, RuleStatus ruleStatus, WriteParams writeParams) throws Exception {
        try {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(size);
            if (params != null) {
                params.forEach((key, value) -> {
                    // "archiveAttrs" is stored Base64-encoded through Encoder. "contentType" sets
                    // the Content-Type header instead of a user metadata entry, and any other key
                    // becomes user metadata as it is.
                    if (key.equals("archiveAttrs")) {
                        metadata.addUserMetadata(key, Encoder.GetInstance().EncodeBASE64(value));
                    } else if (key.equals("contentType")) {
                        metadata.setContentType(value);
                    } else {
                        metadata.addUserMetadata(key, value);
                    }
                });
            }
            // A content type guessed from the path's extension is used only when the flag is on
            // and the caller supplied none.
            if (syncLocalContentType && metadata.getContentType() == null) {
                String contentType = StorageOperator.getContentType(path);
                metadata.setContentType(contentType);
            }

            // A stream that is already a BufferedInputStream is used as it is, so it isn't wrapped
            // twice.
            if (!(inputStream instanceof BufferedInputStream)) {
                inputStream = new BufferedInputStream(inputStream);
            }

            inputStream = EncryptUtils.getCipherInputStream(inputStream, writeParams);

            //大文件上传
            if (size >= partSizeBytes) {
                //已成功上传的分块号、eTag
                List<PartETag> eTags = new ArrayList<>();
                // partNum counts every part the loop visits, skipped ones included. successPartNum
                // counts parts confirmed by the part listing or by an upload, and the two must
                // match at the end. runningThread counts submitted tasks that have not finished.
                AtomicInteger partNum = new AtomicInteger(0);
                AtomicInteger runningThread = new AtomicInteger(0);
                AtomicInteger successPartNum = new AtomicInteger(0);
                // A new array is allocated after each submit, because the pending task still holds
                // a reference to the old one as needUpload.
                byte[] buff = new byte[partSizeBytes];

                int partSum;
                // This is a ceiling division. For 20 MiB with 8 MiB parts, 20/8 is 2 with a
                // remainder, so partSum is 3.
                if (size % partSizeBytes == 0) {
                    partSum = (int) (size / partSizeBytes);
                } else {
                    partSum = (int) (size / partSizeBytes) + 1;
                }

                Set<Integer> successPartsSet = new HashSet<>(partSum);

                String uploadId;
                // The checkpoint file holds the uploadId on its first line, and its presence means
                // an earlier attempt may be resumed.
                final File checkpointFile = new File(writeParams.getCheckpointPath());

                // initMultipartUpload writes this file only when checkpoints are enabled.
                if (!checkpointFile.exists()) {
                    uploadId = initMultipartUpload(bucket, path, metadata, checkpointFile);
                } else {
                    //获取uploadid
                    String line;
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(checkpointFile.toPath())))) {
                        line = reader.readLine();
                    }
                    // If listing the stored parts fails, for example because that upload no longer
                    // exists, partListing stays null. The stale file is then deleted and a new
                    // upload is started.
                    ListPartsRequest listPartsRequest = new ListPartsRequest(bucket, path, line);
                    PartListing partListing = null;
                    try {
                        increaseQuestCount();
                        partListing = cosClient.listParts(listPartsRequest);
                    } catch (Exception e) {
                        increaseQuestFailCount();
                        logger.info("no such uploadId, uploadId = {}", line);
                    }

                    if (partListing != null) {
                        uploadId = partListing.getUploadId();
                        partListing.getParts().forEach(partSummary -> {
                            // Only full-size parts and a final part of the remaining size are
                            // marked done, so the loop below skips them, and count toward
                            // successPartNum with an eTag. A part of another size is uploaded again.
                            if (partSummary.getSize() == StorageOperator.wholePartSize(partSummary.getPartNumber(), partSum, size, partSizeBytes)) {
                                successPartsSet.add(partSummary.getPartNumber());
                                //分片已上传，上传下一个分片
                                successPartNum.incrementAndGet();
                                eTags.add(new PartETag(partSummary.getPartNumber(), partSummary.getETag()));
                            }
                        });
                    } else {
                        if (checkpointFile.exists()) {
                            checkpointFile.delete();
                        }
                        uploadId = initMultipartUpload(bucket, path, metadata, checkpointFile);
                    }
                }

                // Part uploads run on a pool from Utils.initPool named after the calling thread,
                // while this thread reads the next part into a fresh buffer.
                ThreadPoolExecutor partUploadPool = Utils.initPool(1, 1, 1,
                        "partUpload-" + Thread.currentThread().getName());
                long offset = 0;
                int partOffset = 0;
                int readBytes = 0;
                long skipBytes = 0;
                boolean stopped = false;
                // offset counts bytes taken from the stream. A stop status ends the loop and marks
                // the upload as stopped, which later fails the count check.
                while (offset < size) {
                    //ruleStatus值置为0的时候表示文件是不完整的， 需要停止上传
                    if (ruleStatus.getStatus() == DtoConstant.RULE_STATUS_STOP) {
                        stopped = true;
                        break;
                    }

                    partOffset = 0;
                    readBytes = 0;
                    skipBytes = 0;
                    // Part numbers start at 1, because partNum starts at 0 and is incremented
                    // before use.
                    final int partNumber = partNum.incrementAndGet();
                    // A part that is already stored must still be consumed from the stream so that
                    // later parts line up with their offsets. Without encryption it is skipped,
                    // and the last short part only advances offset, which ends the loop. With
                    // encryption the bytes are read into buff and dropped.
                    if (successPartsSet.contains(partNumber)) {
                        if (writeParams.getEncryptMode() == DtoConstant.ENCRYPT_NO) {
                            if (size - offset >= partSizeBytes) {
                                // skip may move fewer bytes than asked, so it repeats until a
                                // whole part has been passed.
                                while (skipBytes != partSizeBytes) {
                                    long skip = inputStream.skip(partSizeBytes - skipBytes);
                                    skipBytes += skip;
                                    offset += skip;
                                }
                            } else {
                                long skipLength = size - offset;
                                offset += skipLength;
                            }
                            continue;
                        }
                        while (partOffset != partSizeBytes && readBytes != -1) {
                            readBytes = inputStream.read(buff, partOffset, partSizeBytes - partOffset);
                            if (readBytes != -1) {
                                partOffset += readBytes;
                                offset += readBytes;
                            }
                        }
                        continue;
                    }

                    // The loop fills buff until a full part is read or the stream ends. Only the
                    // last part can be shorter, and partOffset then holds its real length.
                    while (partOffset != partSizeBytes && readBytes != -1) {
                        readBytes = inputStream.read(buff, partOffset, partSizeBytes - partOffset);
                        if (readBytes != -1) {
                            partOffset += readBytes;
                            offset += readBytes;
                        }
                    }
                    byte[] needUpload = buff;
                    final int finalPartOffset = partOffset;
                    // The task checks the stop status and the done set again before sending. A
                    // failed upload rethrows on the pool thread, so its eTag and success count are
                    // never added and the count check below catches it. runningThread is lowered
                    // in finally so the wait loop still ends after a failure.
                    Runnable partUpload = () -> {
                        try {
                            if (ruleStatus.getStatus() == DtoConstant.RULE_STATUS_STOP) {
                                return;
                            }
                            if (successPartsSet.contains(partNumber)) {
                                return;
                            }
                            // The stream covers the whole buffer, but withPartSize limits the part
                            // to finalPartOffset bytes, which matters for a short last part.
                            ByteArrayInputStream is = new ByteArrayInputStream(needUpload);
                            UploadPartRequest request = new UploadPartRequest().withBucketName(bucket)
                                    .withKey(path).withInputStream(is).withPartNumber(partNumber)
                                    .withUploadId(uploadId).withPartSize(finalPartOffset);
                            // With SSE-C the customer key must go with every part as well as with
                            // the initiate request.
                            if (encrypt == DtoConstant.ENCRYPT_SSE_C) {
                                request.setSSECustomerKey(getSseCustomerKey(encryptPass));
                            }
                            UploadPartResult uploadPartResult = null;
                            try {
                                increaseQuestCount();
                                uploadPartResult = cosClient.uploadPart(request);
                            } catch (Exception e) {
                                logger.error("bucket = {}, path = {}", bucket, path);
                                increaseQuestFailCount();
                                throw e;
                            }
                            // The pool thread appends to eTags, and the caller reads it only after
                            // the wait loop sees runningThread at 0.
                            eTags.add(uploadPartResult.getPartETag());
                            successPartNum.incrementAndGet();
                        } finally {
                            runningThread.decrementAndGet();
                        }
                    };
                    runningThread.incrementAndGet();
                    partUploadPool.execute(partUpload);
                    buff = new byte[partSizeBytes];
                }
                // Polls every 100 ms until all submitted parts have finished, successfully or not.
                while (runningThread.get() != 0) {
                    TimeUnit.MILLISECONDS.sleep(100);
                }
                partUploadPool.shutdown();
                //校验所有分片
                if (stopped || successPartNum.get() != partNum.get()) {
                    if (enableCheckpoint) {
                        throw new RuntimeException(String.format("Failed to upload '%s:%s', expected number of upload parts: %d, actual number of upload parts: %d",
                                bucket, path, partNum.get(), successPartNum.get()));
                    }

                    AbortMultipartUploadRequest abortMultipartUploadRequest =
                            new AbortMultipartUploadRequest(bucket, path, uploadId);
                    try {
                        increaseQuestCount();
                        cosClient.abortMultipartUpload(abortMultipartUploadRequest);
                    } catch (Exception e) {
                        increaseQuestFailCount();
                        throw e;
                    }
                    throw new RuntimeException(String.format("Failed to upload '%s:%s', expected number of upload parts: %d, actual number of upload parts: %d",
                            bucket, path, partNum.get(), successPartNum.get()));
                }

                CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest()
                        .withBucketName(bucket).withKey(path).withUploadId(uploadId).withPartETags(eTags);
                try {
                    increaseQuestCount();
                    cosClient.completeMultipartUpload(completeMultipartUploadRequest);
                } catch (Exception e) {
                    increaseQuestFailCount();
                    throw e;
                }
                // The checkpoint is removed only after the complete call succeeds, so any failure
                // before this point leaves the upload resumable.
                if (checkpointFile.exists()) {
                    checkpointFile.delete();
                }
            } else {
                // The single-request path applies encryption and the copied ACL here. A multipart
                // upload gets them in initMultipartUpload, and only when a new upload is started.
                PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, path, inputStream, metadata);
                serverEncrypt(metadata, putObjectRequest, null);
                setAccessControlList(putObjectRequest);
                try {
                    increaseQuestCount();
                    cosClient.putObject(putObjectRequest);
                } catch (Exception e) {
                    increaseQuestFailCount();
                    throw e;
                }
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            this.srcFileStatus = null;
        }
    }

    /**
     * Adds the SSE-C key when needed and returns the content wrapped together with its COSObject.
     * The caller must close the returned stream. User metadata, content type and length come from
     * the same response.
     */
    public OpenRes open(String bucket, String path) {
     GetObjectRequest getObjectRequest = new GetObjectRequest(bucket, path);
        serverDecrypt(getObjectRequest, null);
        COSObject object = null;
        try {
            increaseQuestCount();
            object = cosClient.getObject(getObjectRequest);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
       return new OpenRes(new AutoCloseObjectInputStream(object, object.getObjectContent()),
               object.getObjectMetadata().getUserMetadata(),
               object.getObjectMetadata().getContentType(),
               object.getObjectMetadata().getContentLength());
    }

    /**
     * Returns null on any failure, including a missing object, and logs that only at debug level.
     * The name search starts at length-2 so that a trailing slash is ignored. "a/b/c/" gives "c/",
     * which becomes name "c" marked as a directory, and "a/b.txt" gives "b.txt".
     */
    public I2DtoFileStatus getFileStatus(String bucket, String path, boolean getChecksum) {
        I2DtoFileStatus fileStatus = null;
        try {
            GetObjectMetadataRequest getObjectMetadataRequest = new GetObjectMetadataRequest(bucket, path);
            serverDecrypt(null, getObjectMetadataRequest);
            ObjectMetadata objectMetadata = cosClient.getObjectMetadata(getObjectMetadataRequest);
            increaseQuestCount();
            fileStatus = new I2DtoFileStatus();
            boolean isDir = false;
            String name = path.substring(path.lastIndexOf("/", path.length() - 2) + 1);
            if (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
                isDir = true;
            }
            fileStatus.setName(name);
            fileStatus.setPath(path);
            fileStatus.setDirectory(isDir);
            fileStatus.setLength(objectMetadata.getContentLength());
            fileStatus.setModifyTime(objectMetadata.getLastModified().getTime());
            fileStatus.setChecksum(objectMetadata.getETag());
            // A "dto-md5" user metadata value, if not blank, becomes the md5 of the status.
            String md5 = objectMetadata.getUserMetadata().get("dto-md5");
            if (StringUtils.isNotBlank(md5)) {
                fileStatus.setMd5(md5);
            }
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug(e.getLocalizedMessage(), e);
            }

        }
        return fileStatus;
    }

    /**
     * Returns one page of direct children with the prefix removed. Common prefixes become
     * directory entries, and the placeholder object equal to the prefix is skipped. With prefix
     * "a/", the keys "a/b/" (as a prefix) and "a/c.txt" become "b/" and "c.txt". A null prefix
     * lists the bucket root, and the next marker fetches the following page.
     */
    public PageListFileRes listObjectByPage(String bucket, String prefix, String marker) {
        PageListFileRes res = new PageListFileRes();
        ArrayList<ListFileVO> files = new ArrayList<>();
        res.setFiles(files);
        if (prefix == null) {
            prefix = "";
        }

        ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(bucket).withDelimiter("/").withPrefix(prefix).withMaxKeys(MAX_KEY);

        if (StringUtils.isNotBlank(marker)) {
            listObjectsRequest.withMarker(marker);
        }
		ObjectListing objectListing = cosClient.listObjects(listObjectsRequest);

        List<String> commonPrefixes = objectListing.getCommonPrefixes();
        for (String commonPrefix : commonPrefixes) {
            String replaceCommonPrefix = commonPrefix.substring(prefix.length());
            files.add(new ListFileVO(replaceCommonPrefix, true));
        }
        for (COSObjectSummary objectSummary : objectListing.getObjectSummaries()) {
            if (objectSummary.getKey().equals(prefix)) {
                continue;
            }
            files.add(new ListFileVO(objectSummary.getKey().substring(prefix.length()), false));
        }

        res.setMarker(objectListing.getNextMarker());
        return res;

    }
    public List<String> getAllBucket() {
        List<Bucket> buckets = cosClient.listBuckets();
        List<String> res = new ArrayList<>(buckets.size());
		buckets.forEach(bucket -> res.add(bucket.getName()));
        return res;
    }
    @Override
    public void deleteFile(String bucket, String path) {
        cosClient.deleteObject(bucket, path);

    }

    /**
     * Any error is logged and reported as false, so the caller cannot tell an error from a missing
     * object.
     */
    @Override
    public boolean doesObjectExist(String bucket, String path) {
        try {
            increaseQuestCount();
            return cosClient.doesObjectExist(bucket, path);
        } catch (Exception e) {
            increaseQuestFailCount();
            logger.error("Failure of doesObjectExist for cos, bucketName=" + bucket + ", srcFile=" + path);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, CosStorageOperator.class.getName()));
            return false;
        }
    }

    /**
     * Reads bucket/path from this storage and writes it back to srcPath. It writes to a local file
     * when no source operator is given, and otherwise through that operator with no metadata and
     * fresh RuleStatus and WriteParams. Returns 0 on success and 3005 after any exception.
     */
    @Override
    public int revertFile(String srcBucket, String srcPath, String bucket, String path,
                          StorageOperator srcStorageOperator) {
        InputStream inputStream;
        // 错误码 0为成功，失败返回3005
        int ret = 0;
        try {
            COSObject object = cosClient.getObject(new GetObjectRequest(bucket, path));
            inputStream = object.getObjectContent();
            long size = object.getObjectMetadata().getContentLength();
            if (srcStorageOperator == null) {
                FileUtil.writeToLocal(inputStream, srcPath, size, null);
            } else {
                srcStorageOperator.write(inputStream, srcBucket, srcPath, size, null,
                        new RuleStatus(), new WriteParams());
            }
        } catch (Exception ex) {
            logger.error("Failure of reverting file from cos, bucketName=" + bucket + ", srcFile=" + srcPath
                    + ", destPath=" + path);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, CosStorageOperator.class.getName()));
            ret = 3005;
        }

        return ret;
    }

    public boolean supportUserMetaData(String destPath) {
        return true;
    }

    /**
     * Exceptions from the metadata call are counted and rethrown, unlike setUserMetaData, which
     * only logs them.
     */
    public String getUserMetaData(String bucket, String filePath, String key) {
        GetObjectMetadataRequest getObjectMetadataRequest = new GetObjectMetadataRequest(bucket, filePath);
        serverDecrypt(null, getObjectMetadataRequest);
        ObjectMetadata meta = null;
        try {
            increaseQuestCount();
            meta = cosClient.getObjectMetadata(getObjectMetadataRequest);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        return meta.getUserMetaDataOf(key);
    }

    /**
     * Reads the current metadata, adds one entry, and copies the object onto its own key with the
     * merged metadata, which replaces the stored metadata. Any failure is logged and not rethrown.
     */
    public void setUserMetaData(String bucket, String filePath, String key, String value) {
        try {
            GetObjectMetadataRequest getObjectMetadataRequest = new GetObjectMetadataRequest(bucket, filePath);
            serverDecrypt(null, getObjectMetadataRequest);
            ObjectMetadata meta = null;
            try {
                increaseQuestCount();
                meta = cosClient.getObjectMetadata(getObjectMetadataRequest);
            } catch (Exception e) {
                increaseQuestFailCount();
                throw e;
            }
            meta.addUserMetadata(key, value);
            CopyObjectRequest copyRequest = new CopyObjectRequest(bucket, filePath, bucket, filePath)
                    .withSourceBucketName(bucket).withSourceKey(filePath).withNewObjectMetadata(meta);
            try {
                increaseQuestCount();
                cosClient.copyObject(copyRequest);
            } catch (Exception e) {
                increaseQuestFailCount();
                throw e;
            }
        } catch (Exception e) {
            logger.error("Failure of setUserMetaData for cos, bucketName=" + bucket + ", srcFile=" + filePath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, CosStorageOperator.class.getName()));
        }
    }

    public String getContentType(String bucket, String filePath) {
        GetObjectMetadataRequest getObjectMetadataRequest = new GetObjectMetadataRequest(bucket, filePath);
        serverDecrypt(null, getObjectMetadataRequest);
        ObjectMetadata objectMetadata = null;
        try {
            increaseQuestCount();
            objectMetadata = cosClient.getObjectMetadata(getObjectMetadataRequest);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        return objectMetadata.getContentType();
    }

    /**
     * Writes a zero-length object at targetPath, with encryption settings, and borrows the source
     * operator from the pool only to read the ACL.
     */
    public void createEmptyDir(StorageConfig srcStorage, String srcBucket, String targetBucket, String targetPath) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(0);
        InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
        PutObjectRequest putObjectRequest = new PutObjectRequest(targetBucket, targetPath, emptyContent, metadata);
        serverEncrypt(metadata, putObjectRequest, null);
        StorageOperator srcStorageOperator = StorageOperatorPool.getInstance().getStorageOperator(srcStorage);
        // When the source is COS, the source bucket's ACL is copied onto the directory object. The
        // borrowed operator is returned to the pool below, also when the ACL read fails.
        try {
            if (srcStorageOperator instanceof CosStorageOperator) {
                AccessControlList accessControlList = ((CosStorageOperator) srcStorageOperator).getCosClient().getBucketAcl(srcBucket);
                putObjectRequest.setAccessControlList(accessControlList);
            }
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(srcStorageOperator);
        }
        try {
            increaseQuestCount();
            cosClient.putObject(putObjectRequest);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
    }

    /**
     * Shuts down the client, and this operator cannot send requests afterwards.
     */
    public void close() {
        if (cosClient != null) {
            cosClient.shutdown();
        }
    }

    /**
     * Pages through every key under path, with no delimiter so nested keys are included, and keeps
     * the keys ending in manifest.json. Each manifest names gzip CSV files and their column order.
     * Every row becomes "Bucket-Appid:/Key". A failure in one manifest is logged, and the
     * remaining manifests are still read.
     */
    public Set<String> loadFileListing(String bucket, String path) {
        List<String> manifests = new ArrayList<>();
        String nextMark = null;
        ObjectListing objectListing;
        do {
            ListObjectsRequest request = new ListObjectsRequest();
            request.setBucketName(bucket);
            request.setPrefix(path);
            request.setMarker(nextMark);
            increaseQuestCount();
            objectListing = cosClient.listObjects(request);

            nextMark = objectListing.getNextMarker();
            objectListing.getObjectSummaries().stream()
                    .filter(o -> o.getKey().endsWith("manifest.json"))
                    .forEach(o -> manifests.add(o.getKey()));
        } while (objectListing.isTruncated());
        Set<String> resSet = ConcurrentHashMap.newKeySet();
        manifests.forEach(manifest -> {
            try {
                StringBuilder sb = new StringBuilder();
                increaseQuestCount();
                try (COSObject manifestObject = cosClient.getObject(bucket, manifest)) {
                    try (BufferedReader jsonReader = new BufferedReader(new InputStreamReader(manifestObject.getObjectContent()))) {
                        String line;
                        while ((line = jsonReader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                    }
                }
                JSONObject jsonObject = JSONObject.parseObject(sb.toString());
                // fileSchema is split on comma plus space, and the parts become the CSV header.
                // "Appid, Bucket, Key" gives three columns that record.get can address by name.
                String[] fileSchemas = jsonObject.getString("fileSchema").split(", ");
                JSONArray files = jsonObject.getJSONArray("files");
                for (int i = 0; i < files.size(); i++) {
                    JSONObject listingFileObject = files.getJSONObject(i);
                    increaseQuestCount();
                    try (COSObject gzFile = cosClient.getObject(bucket, listingFileObject.getString("key"))) {
                        try (GZIPInputStream csvInputStream = new GZIPInputStream(gzFile.getObjectContent())) {
                            CSVParser csvParser = CSVFormat.Builder.create().setHeader(fileSchemas).build()
                                    .parse(new InputStreamReader(csvInputStream));
                            // getRecords loads all rows of one file into memory. Bucket "b", Appid
                            // "1" and Key "x/y" give "b-1:/x/y".
                            csvParser.getRecords()
                                    .forEach(record -> resSet.add(record.get("Bucket") + "-" + record.get("Appid") + ":/" + record.get("Key")));
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        });
        return resSet;
    }

    public void setSrcFileStatus(I2DtoFileStatus srcFileStatus) {
        this.srcFileStatus = srcFileStatus;
    }

    /**
     * The counters are shared objects, so several operators can add to the same totals.
     */
    public void setQuestCount(AtomicLong questCount, AtomicLong questFailCount) {
        this.questCount = questCount;
        this.questFailCount = questFailCount;
    }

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
        I2DtoFileStatus i2DtoFileStatus = null;
        try {
            String[] logInfo = log.split(" ");
            String bucketName = logInfo[1];
            String operation = logInfo[5];
            String regex = "\"([^\"]*)\"";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(log);
            // When nothing matches, group throws IllegalStateException, which the catch below
            // turns into a null result.
            matcher.find();
            String objectName = matcher.group(1);
            if ("PUTObject".equals(operation) || "CompleteMultipartUpload".equals(operation)) {
                // The leading slash is removed because object keys here have none.
                if (objectName.startsWith("/")) {
                    objectName = objectName.substring(1);
                }
                i2DtoFileStatus = getFileStatus(bucketName, objectName, false);
                pathMapper.setSrcBucket(bucketName);
                pathMapper.setSrcPath("");
                i2DtoFileStatus.setPathMapper(pathMapper);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return i2DtoFileStatus;
    }

    /**
     * ACLs for COS are copied in setAccessControlList during writes instead of through these two
     * methods.
     */
    @Override
    public String getObjectAclString(String bucket, String path) {
        return null;
    }

    @Override
    public void setAclByObjectAclString(I2DtoFileStatus fileStatus, String targetPath, String aclString) {

    }

    /**
     * Another COS operator uses this to read bucket or object ACLs from the source storage.
     */
    public com.qcloud.cos.COSClient getCosClient() {
        return cosClient;
    }

    /**
     * ENCRYPT_SSE_COS sets AES256 server-side encryption in the metadata of the given request.
     * ENCRYPT_SSE_C attaches the customer key. Either mode sets a system property, which applies
     * to the whole JVM and so to every client in the process.
     */
    private void serverEncrypt(ObjectMetadata objectMetadata, PutObjectRequest putObjectRequest, InitiateMultipartUploadRequest initiateMultipartUploadRequest) {
        if (encrypt == DtoConstant.ENCRYPT_SSE_COS) {
            if (putObjectRequest != null) {
                objectMetadata.setServerSideEncryption(SSEAlgorithm.AES256.getAlgorithm());
                putObjectRequest.setMetadata(objectMetadata);
            }
            if (initiateMultipartUploadRequest != null) {
                objectMetadata.setServerSideEncryption(SSEAlgorithm.AES256.getAlgorithm());
                initiateMultipartUploadRequest.setObjectMetadata(objectMetadata);
            }
            System.setProperty("com.Qcloud.services.cos.disablePutObjectMD5Validation", "true");

        }
        //SSE-C模式
        if (encrypt == DtoConstant.ENCRYPT_SSE_C) {
            if (putObjectRequest != null) {
                putObjectRequest.setSSECustomerKey(getSseCustomerKey(encryptPass));
            }
            if (initiateMultipartUploadRequest != null) {
                initiateMultipartUploadRequest.setSSECustomerKey(getSseCustomerKey(encryptPass));
            }
            System.setProperty("com.Qcloud.services.cos.disablePutObjectMD5Validation", "true");
        }
    }

    /**
     * Only SSE-C needs the key on reads and metadata lookups; other modes add nothing.
     */
    private void serverDecrypt(GetObjectRequest getObjectRequest, GetObjectMetadataRequest getObjectMetadataRequest) {
        //SSE-C模式
        if (encrypt == DtoConstant.ENCRYPT_SSE_C) {
            if (getObjectRequest != null) {
                getObjectRequest.setSSECustomerKey(getSseCustomerKey(encryptPass));
            }
            if (getObjectMetadataRequest != null) {
                getObjectMetadataRequest.setSSECustomerKey(getSseCustomerKey(encryptPass));
            }
        }
    }

    /**
     * Encodes the password's GBK bytes as Base64 for the key. SSE-C uses 256-bit keys, so the
     * password should be 32 GBK bytes. Because the static field is checked but stays null here, a
     * new key is built on every call. A null password throws NullPointerException, and a missing
     * GBK charset gives null.
     */
    private static SSECustomerKey getSseCustomerKey(String password) {
        try {
            if (sseCustomerKey == null) {
                //设置os的密码，这里采用的是gbk格式。
                String base64EncodedKey = Base64.getEncoder().encodeToString(password.getBytes("GBK"));
                return new com.qcloud.cos.model.SSECustomerKey(base64EncodedKey);
            } else {
                return sseCustomerKey;
            }
        } catch (UnsupportedEncodingException e) {
            logger.error("Failure of getSseCustomerKey");
            return null;
        }
    }

    /**
     * The value is compared with DtoConstant.ENCRYPT_SSE_COS and ENCRYPT_SSE_C, and must be set
     * before write, open or metadata calls for them to apply.
     */
    public void setEncrypt(int encrypt) {
        this.encrypt = encrypt;
    }

    public void setEncryptPass(String encryptPass) {
        this.encryptPass = encryptPass;
    }

    /**
     * 设置ACL，request可为InitiateMultipartUploadRequest或PutObjectRequest
     *
     * @param request 可为InitiateMultipartUploadRequest或PutObjectRequest
     */
    private void setAccessControlList(CosServiceRequest request) {
        // The ACL is copied from the source object only when syncAcl is on and the source is also
        // COS. The borrowed operator is handed back to the pool afterwards, also when the ACL read
        // fails.
        if (srcFileStatus != null && syncAcl) {
            // The operator for the source storage comes from the shared pool, and only a COS one
            // can supply the ACL.
            StorageOperator srcStorageOperator = StorageOperatorPool.getInstance().getStorageOperator(srcFileStatus.getPathMapper().getSrcStorage());
            try {
                if (srcStorageOperator instanceof CosStorageOperator) {
                    AccessControlList accessControlList = null;
                    try {
                        increaseQuestCount();
                        accessControlList = ((CosStorageOperator) srcStorageOperator).getCosClient().getObjectAcl(
                                srcFileStatus.getPathMapper().getSrcBucket(), srcFileStatus.getPath());
                    } catch (Exception e) {
                        increaseQuestFailCount();
                        throw e;
                    }
                    // Request types other than these two are left unchanged.
                    if (request instanceof PutObjectRequest) {
                        ((PutObjectRequest) request).setAccessControlList(accessControlList);
                    } else if (request instanceof InitiateMultipartUploadRequest) {
                        ((InitiateMultipartUploadRequest) request).setAccessControlList(accessControlList);
                    }

                }
            } finally {
                StorageOperatorPool.getInstance().putStorageOperator(srcStorageOperator);
            }
        }
    }

    /**
     * Starts a new upload with encryption and the copied ACL. When checkpoints are enabled it
     * writes the uploadId as one line and creates missing parent directories. When they are
     * disabled no file is written, so every later call starts over.
     */
    private String initMultipartUpload(String bucket, String path, ObjectMetadata metadata, File checkpointFile) throws IOException {
        String uploadId;
        InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucket, path, metadata);
        serverEncrypt(metadata, null, initRequest);

        // 设置ACL
        setAccessControlList(initRequest);
        InitiateMultipartUploadResult result = null;
        try {
            increaseQuestCount();
            result = cosClient.initiateMultipartUpload(initRequest);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        uploadId = result.getUploadId();
        if (enableCheckpoint) {
            if (!checkpointFile.getParentFile().exists()) {
                checkpointFile.getParentFile().mkdirs();
            }
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(checkpointFile.toPath())))) {
                writer.write(uploadId);
                writer.newLine();
            }
        }
        return uploadId;
    }

    // Endpoint 构造类
    class SelfDefinedEndpointBuilder implements EndpointBuilder {
        private String suffix;
        private String region;

        public SelfDefinedEndpointBuilder() {
        }

        public SelfDefinedEndpointBuilder(String suffix, String region) {
            this.suffix = suffix;
            this.region = region;
        }

        /**
         * Builds the host for bucket requests as "bucket.suffix". A blank suffix falls back to the
         * region string.
         */
        @Override
        public String buildGeneralApiEndpoint(String bucketName) {
            String endpoint;
            if (StringUtils.isNotBlank(suffix)) {
                endpoint = String.format("%s.%s", bucketName, suffix);
            } else {
                endpoint = region;
            }
            return endpoint;
        }

        /**
         * Bucket-independent requests such as listing buckets go to the suffix itself.
         */
        @Override
        public String buildGetServiceApiEndpoint() {
            return suffix;
        }

    }
}
