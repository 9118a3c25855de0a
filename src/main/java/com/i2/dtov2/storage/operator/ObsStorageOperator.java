/*
 * Adapts an OBS object store to the StorageOperator contract: init builds the ObsClient from the
 * per-storage StorageConfig plus global SystemConfig flags, and every other method goes through
 * that client. Listing probes a path as a single object first, then pages a prefix listing into
 * one of three iterator types. Writes use a single put below the part size, and a pooled multipart
 * upload with checkpoint-file resume at or above it. Callers may call setSrcFileStatus before
 * write so the source object's ACL is copied, and setQuestCount to share request and failure
 * counters. The class also handles archive restore, storage classes and bucket lifecycle rules.
 */
package com.i2.dtov2.storage.operator;

import com.i2.dto.sync.S3Operator;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.Utils;
import com.i2.dtov2.mode.BucketLifecycleRule;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.ListFileVO;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.iterator.EmptyDirIterator;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.i2.dtov2.storage.iterator.ObsFileIterator;
import com.i2.dtov2.storage.iterator.SingletonFileIterator;
import com.i2.util.EncryptUtils;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.exception.ObsException;
import com.obs.services.model.AbortMultipartUploadRequest;
import com.obs.services.model.AccessControlList;
import com.obs.services.model.AuthTypeEnum;
import com.obs.services.model.BucketDirectColdAccess;
import com.obs.services.model.BucketStoragePolicyConfiguration;
import com.obs.services.model.CompleteMultipartUploadRequest;
import com.obs.services.model.GetObjectAclRequest;
import com.obs.services.model.GetObjectMetadataRequest;
import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.InitiateMultipartUploadRequest;
import com.obs.services.model.InitiateMultipartUploadResult;
import com.obs.services.model.LifecycleConfiguration;
import com.obs.services.model.ListBucketsRequest;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ListPartsRequest;
import com.obs.services.model.ListPartsResult;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsBucket;
import com.obs.services.model.ObsObject;
import com.obs.services.model.PartEtag;
import com.obs.services.model.PutObjectBasicRequest;
import com.obs.services.model.PutObjectRequest;
import com.obs.services.model.RestoreObjectRequest;
import com.obs.services.model.RestoreTierEnum;
import com.obs.services.model.RuleStatusEnum;
import com.obs.services.model.SetObjectMetadataRequest;
import com.obs.services.model.StorageClassEnum;
import com.obs.services.model.UploadPartRequest;
import com.obs.services.model.UploadPartResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObsStorageOperator implements StorageOperator {
    private static final Logger logger = LoggerFactory.getLogger(ObsStorageOperator.class);
    /**
     * 存储配置
     */
    private final StorageConfig storageConfig;

    /**
     * 分片大小
     */
    private final int partSizeBytes;

    /**
     * Maximum keys per listing request, used by both listFiles and listObjectByPage, so each page
     * holds at most 1000 entries.
     */
    private int MAX_KEY = 1000;
    /**
     * Source file of the write in progress, set through setSrcFileStatus and read by
     * setAccessControlList to copy the source ACL; write resets it to null in its finally block,
     * so it applies to one write only.
     */
    private I2DtoFileStatus srcFileStatus;
    /**
     * Created by init and used by every remote call; close releases it.
     */
    private ObsClient obsClient;
    /**
     * Shared counters injected by setQuestCount; they stay null until then, and the increase
     * methods skip them while null.
     */
    private AtomicLong questCount;
    private AtomicLong questFailCount;
    /**
     * When true, initMultipartUpload persists the upload ID to the checkpoint file and a failed
     * multipart write is not aborted, so a later write with the same checkpoint path can resume;
     * the enable_checkpoint setting overrides the default.
     */
    private boolean enableCheckpoint = true;
    /**
     * Controls whether setAccessControlList copies the source object's ACL onto new uploads.
     */
    private boolean syncAcl = true;
    /**
     * When true, write derives a content type from the object path if the passed params did not
     * set one.
     */
    private boolean syncLocalContentType = false;

    public ObsStorageOperator(StorageConfig storageConfig) {
        this.storageConfig = storageConfig;
        // The configured part size is in MiB and the shift multiplies by 1048576, e.g. "5" gives
        // 5242880 bytes; the result must fit in an int, so the setting has to stay below 2048.
        partSizeBytes = Integer.parseInt(storageConfig.getPartsize()) << 20;
        // The client is built right away, so the operator can be used as soon as construction
        // returns.
        init(storageConfig);
    }

    @Override
    public void init(StorageConfig storageConfig) {
        // Builds the ObsClient from the endpoint and keys, first applying global switches from
        // SystemConfig and then per-storage overrides, so a storage's own sslVerify and style win
        // over the global ssl_verify.
        ObsConfiguration config = new ObsConfiguration();
        config.setEndPoint(storageConfig.getEndpoint());
        boolean validate = true;
        // An empty value means the key is unset and the default stays; for the integer flags
        // below, only the value 1 enables, any other integer disables, and a non-numeric value
        // throws NumberFormatException.
        if (!SystemConfig.getInstance().getConfigByKey("ssl_verify").isEmpty()) {
            validate = Boolean.parseBoolean(SystemConfig.getInstance().getConfigByKey("ssl_verify"));
        }
        if (!SystemConfig.getInstance().getConfigByKey("enable_checkpoint").isEmpty()) {
            enableCheckpoint = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("enable_checkpoint")) == 1;
        }
        if (!SystemConfig.getInstance().getConfigByKey("sync_acl").isEmpty()) {
            syncAcl = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("sync_acl")) == 1;
        }
        if (!SystemConfig.getInstance().getConfigByKey("sync_local_content_type").isEmpty()) {
            syncLocalContentType = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("sync_local_content_type")) == 1;
        }
        config.setValidateCertificate(validate);
        // Signer "v4" or "v2" selects that signature type and turns off response content-type
        // checks; any other value, including null, falls back to native OBS auth with those checks
        // on.
        if ("v4".equals(storageConfig.getSinger())) {
            config.setAuthType(AuthTypeEnum.V4);
            config.setVerifyResponseContentType(false);
        } else if ("v2".equals(storageConfig.getSinger())) {
            config.setAuthType(AuthTypeEnum.V2);
            config.setVerifyResponseContentType(false);
        } else {
            config.setAuthType(AuthTypeEnum.OBS);
            config.setVerifyResponseContentType(true);
        }
        // Applied after the global ssl_verify value, so a non-blank per-storage setting replaces
        // it.
        if (StringUtils.isNotBlank(storageConfig.getSslVerify())) {
            config.setValidateCertificate(Boolean.parseBoolean(storageConfig.getSslVerify()));
        }
        if (StringUtils.isNotBlank(storageConfig.getStyle())) {
            // Only "Path", matched ignoring case, turns path style on; any other non-blank style
            // turns it off, and a blank style leaves the client default.
            config.setPathStyle("Path".equalsIgnoreCase(storageConfig.getStyle()));
        }
        obsClient = new ObsClient(storageConfig.getAccesskey(), storageConfig.getDecryptedSecretkey(), config);
    }

    @Override
    public I2DtoIterator listFiles(String bucket, String path, boolean recursion, String marker) {
        // path不以/结尾且非空时，先当作文件用getObjectMetadata接口查询
        if (!path.endsWith("/") && StringUtils.isNoneBlank(path)) {
            try {
                ObjectMetadata objectMetadata = obsClient.getObjectMetadata(bucket, path);
                I2DtoFileStatus i2DtoFileStatus = I2DtoIterator.getI2DtoFileStatus(path, objectMetadata.getLastModified(),
                        objectMetadata.getContentLength(), objectMetadata.getEtag());
                // Archive-class objects in a bucket without direct cold access are checked for
                // restore state, which costs one more bucket request per probed object.
                if ((StorageClassEnum.COLD.equals(objectMetadata.getObjectStorageClass()) ||
                        StorageClassEnum.DEEP_ARCHIVE.equals(objectMetadata.getObjectStorageClass())) &&
                        !getBucketDirectColdAccess(bucket)) {
                    // Elsewhere in this class a restore header containing "false" means the
                    // restore has finished, so only that case keeps the object marked as thawed;
                    // no header or a header containing "true" marks it frozen.
                    Object restore = objectMetadata.getResponseHeaders().get("restore");
                    // 如果此时是归档对象，且并没有恢复出来。那么直接是冷态文件
                    if (restore == null || restore.toString().contains("true")) {
                        i2DtoFileStatus.setThaw(false);
                    }
                }
                return new SingletonFileIterator(i2DtoFileStatus);
            } catch (ObsException e) {
                // 说明不是文件，是目录
                path = path + "/";
            }
        }
        ListObjectsRequest request = new ListObjectsRequest(bucket);
        request.setPrefix(path);
        request.setMarker(marker);
        request.setMaxKeys(MAX_KEY);
        // Without a delimiter, every key under the prefix at any depth is returned; with it,
        // subfolders come back as common prefixes.
        if (!recursion) {
            request.setDelimiter("/");
        }
        ObjectListing objectListing = null;
        try {
            // Each remote call follows the same pattern: count the request first, count a failure
            // and rethrow on any exception, so the failure count never exceeds the request count
            // for a call.
            increaseQuestCount();
            objectListing = obsClient.listObjects(request);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        List<ObsObject> objects = objectListing.getObjects();
        // 返回的对象不超过1个时，判断是否为空目录
        if (objects.size() <= 1) {
            // 如果只有一个是带文件夹标识符的，那么就是空文件夹，但要判断一下
            if (objects.size() == 1 && objectListing.getCommonPrefixes().size() == 0) {
                // Exactly one object and no subfolders is an empty directory only if that object
                // is the folder marker itself; e.g. listing "a/" that returns only "a/" yields
                // EmptyDirIterator, while one returning only "a/b.txt" falls through to
                // ObsFileIterator.
                ObsObject obsObject = objects.get(0);
                if (obsObject.getObjectKey().equals(path) && path.endsWith("/")) {
                    return new EmptyDirIterator();
                }
            } else {
                // Reached when no objects came back, or one object plus subfolders; subfolders
                // alone still need iteration, and nothing at all is an empty directory.
                if (objectListing.getCommonPrefixes().size() > 0) {
                    return new ObsFileIterator(obsClient, objectListing, request, this);
                }
                return new EmptyDirIterator();
            }
        }
        return new ObsFileIterator(obsClient, objectListing, request, this);
    }

    @Override
    public Set<String> listBuckets() {
        List<ObsBucket> buckets = obsClient.listBuckets(new ListBucketsRequest());
        Set<String> bucketSet = new TreeSet<>();
        buckets.forEach(bucket -> {
            bucketSet.add(bucket.getBucketName());
        });
        return bucketSet;
    }

    @Override
    public String getStorageUuid() {
        // Identifies which configured storage this operator serves.
        return storageConfig.getStoUuid();
    }

    @Override
    public void write(InputStream inputStream, String bucket, String path, long size, Map<String, String> params,
                      RuleStatus ruleStatus, WriteParams writeParams) throws Exception {
        try {
            ObjectMetadata metadata = new ObjectMetadata();
            // The declared length comes from the caller's size argument, not from the stream.
            metadata.setContentLength(size);
            if (params != null) {
                // 若src中的metadata包含contentType，则应设置成contentType的值
                params.forEach((k, v) -> {
                    // Only the exact key "contentType" sets the content type; every other entry
                    // becomes user metadata under its own key.
                    if (k.equals("contentType")) {
                        metadata.setContentType(v);
                    } else { // 否则用户自定义元数据，设置成usermetadata
                        metadata.addUserMetadata(k, v);
                    }
                });
            }
            // 同步contentType参数为true时，根据文件名获取文件contentType
            if (syncLocalContentType) {
                // A content type from params takes precedence; the path-derived type only fills a
                // gap.
                if (metadata.getContentType() == null) {
                    String contentType = StorageOperator.getContentType(path);
                    metadata.setContentType(contentType);
                }
            }
            // A stream that is already buffered is not wrapped a second time.
            if (!(inputStream instanceof BufferedInputStream)) {
                inputStream = new BufferedInputStream(inputStream);
            }
            // 包上加密流
            inputStream = EncryptUtils.getCipherInputStream(inputStream, writeParams);
            // 文件大小不小于分段大小时，使用分段上传
            if (size >= partSizeBytes) {
                // 分段标签列表
                List<PartEtag> eTags = new ArrayList<>();
                // partNum counts every part number the loop hands out, including resumed ones;
                // successPartNum counts resumed plus newly uploaded parts; completion requires the
                // two to be equal.
                AtomicInteger partNum = new AtomicInteger(0);
                // Tasks submitted to the upload pool that have not finished yet; write waits for
                // this to reach zero before deciding the outcome.
                AtomicInteger runningThread = new AtomicInteger(0);
                AtomicInteger successPartNum = new AtomicInteger(0);
                // 读取后上传的缓存字节
                byte[] buff = new byte[partSizeBytes];
                int partSum;
                // 分段数量
                if (size % partSizeBytes == 0) {
                    // Part count is the ceiling of size / part size, e.g. 12 MiB with 5 MiB parts
                    // gives 2 full parts + 1 = 3.
                    partSum = (int) (size / partSizeBytes);
                } else {
                    partSum = (int) (size / partSizeBytes) + 1;
                }
                // Part numbers already on the server with the expected size; the loop and the
                // upload tasks both skip these.
                Set<Integer> successPartsSet = new HashSet<Integer>(partSum);
                String uploadId;
                // The checkpoint path comes from writeParams; whether the file exists decides
                // between a new upload and a resume attempt.
                File checkpointFile = new File(writeParams.getCheckpointPath());
                if (!checkpointFile.exists()) {
                    uploadId = initMultipartUpload(bucket, path, metadata, checkpointFile);
                } else {
                    // 读取checkpoint中记录的上传ID
                    String line;
                    // The first line holds the upload ID exactly as initMultipartUpload wrote it.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader
                            (Files.newInputStream(checkpointFile.toPath())))) {
                        line = reader.readLine();
                    }
                    // 检查该上传ID的段
                    ListPartsRequest listPartsRequest = new ListPartsRequest(bucket, path, line);
                    ListPartsResult listPartsResult = null;
                    // A failed part listing is counted and logged but not rethrown, so an unknown
                    // or expired upload ID leads to a fresh upload instead of a failed write.
                    try {
                        increaseQuestCount();
                        listPartsResult = obsClient.listParts(listPartsRequest);
                    } catch (Exception e) {
                        increaseQuestFailCount();
                        logger.info("no such uploadId, uploadId = {}", line);
                    }
                    if (listPartsResult != null) {
                        // 存在段
                        uploadId = listPartsResult.getUploadId();
                        // 获取已存在段的eTag
                        listPartsResult.getMultipartList().forEach(partSummary -> {
                            // A listed part counts as done, and is skipped below, only if it is
                            // full-sized or is the last part of the remaining size; any other is
                            // uploaded again.
                            if (partSummary.getSize() == StorageOperator.wholePartSize(partSummary.getPartNumber(), partSum, size, partSizeBytes)) {
                                // Resumed parts get their ETags added here, so they are in eTags
                                // before any newly uploaded part.
                                successPartsSet.add(partSummary.getPartNumber());
                                successPartNum.incrementAndGet();
                                eTags.add(new PartEtag(partSummary.getEtag(), partSummary.getPartNumber()));
                            }
                        });
                    } else {
                        // 不存在段
                        if (checkpointFile.exists()) {
                            // The stale checkpoint is removed first so initMultipartUpload can
                            // write the new upload ID in its place.
                            checkpointFile.delete();
                        }
                        uploadId = initMultipartUpload(bucket, path, metadata, checkpointFile);
                    }
                }
                // The pool name carries the calling thread's name; parts are submitted to it one
                // by one while this thread keeps reading the next part.
                ThreadPoolExecutor uploadPool = Utils.initPool(1, 1, 1,
                        "partUpload-" + Thread.currentThread().getName());
                // Bytes consumed so far from the (possibly encrypted) stream; the loop ends when
                // it reaches size.
                long offset = 0;
                boolean stopped = false;
                while (offset < size) {
                    // 停止结束
                    if (ruleStatus.getStatus() == DtoConstant.RULE_STATUS_STOP) {
                        stopped = true;
                        break;
                    }
                    int partOffset = 0;
                    int readBytes = 0;
                    long skipBytes = 0;
                    // Part numbers start at 1 because the counter starts at 0 and is incremented
                    // before use.
                    int partNumber = partNum.incrementAndGet();
                    // 该段已上传
                    if (successPartsSet.contains(partNumber)) {
                        // 加密传输时，需经加密流读取字节，不能直接跳过
                        if (writeParams.getEncryptMode() != DtoConstant.ENCRYPT_NO) {
                            // Reads and discards one part's worth of bytes so the cipher stream's
                            // position matches the resumed part; the data left in buff is
                            // overwritten by the next read.
                            while (partOffset != partSizeBytes && readBytes != -1) {
                                readBytes = inputStream.read(buff, partOffset, partSizeBytes - partOffset);
                                if (readBytes != -1) {
                                    partOffset += readBytes;
                                    offset += readBytes;
                                }
                            }
                            continue;
                        }
                        // 无加密时无需读取字节到缓存中，直接跳过已上传段的字节
                        if (size - offset >= partSizeBytes) {
                            // skip may return fewer bytes than asked, so the loop adds up until
                            // exactly one full part has been skipped.
                            while (skipBytes != partSizeBytes) {
                                long skip = inputStream.skip(partSizeBytes - skipBytes);
                                skipBytes += skip;
                                offset += skip;
                            }
                        } else {
                            // A resumed last part is not read at all: offset jumps to size and the
                            // loop ends, e.g. size 12 MiB, 5 MiB parts, offset 10 MiB moves
                            // straight to 12 MiB.
                            long skipLength = size - offset;
                            offset += skipLength;
                        }
                        continue;
                    }
                    // 读满一个分段（或读到流末尾）后再交给分段上传线程
                    while (partOffset != partSizeBytes && readBytes != -1) {
                        // read may return fewer bytes than asked, so reading repeats until the
                        // buffer is full or the stream ends; for the last part partOffset ends
                        // below partSizeBytes.
                        readBytes = inputStream.read(buff, partOffset, partSizeBytes - partOffset);
                        if (readBytes != -1) {
                            partOffset += readBytes;
                            offset += readBytes;
                        }
                    }
                    // 交给上传线程的本段缓存
                    byte[] needUpload = buff;
                    // Valid byte count in this part's buffer, copied into an effectively final
                    // local so the task can use it as the part size.
                    int finalPartOffset = partOffset;
                    // The task checks the stop status and the success set again, because either
                    // may change between submission and execution.
                    Runnable partUpload = () -> {
                        try {
                            // 停止结束
                            if (ruleStatus.getStatus() == DtoConstant.RULE_STATUS_STOP) {
                                return;
                            }
                            // 该段已上传
                            if (successPartsSet.contains(partNumber)) {
                                return;
                            }
                            ByteArrayInputStream is = new ByteArrayInputStream(needUpload);
                            UploadPartRequest request = new UploadPartRequest();
                            request.setBucketName(bucket);
                            request.setObjectKey(path);
                            request.setInput(is);
                            request.setPartNumber(partNumber);
                            request.setUploadId(uploadId);
                            // The part size tells the request how many of the buffer's bytes form
                            // this part, which matters for the short last part.
                            request.setPartSize((long) finalPartOffset);
                            UploadPartResult uploadPartResult = null;
                            try {
                                increaseQuestCount();
                                uploadPartResult = obsClient.uploadPart(request);
                            } catch (Exception e) {
                                increaseQuestFailCount();
                                throw e;
                            }
                            // ETag and success count are recorded only after uploadPart returns; a
                            // failing task throws inside the pool, and the failure shows up later
                            // only as fewer successes than part numbers.
                            eTags.add(new PartEtag(uploadPartResult.getEtag(), request.getPartNumber()));
                            successPartNum.incrementAndGet();
                        } finally {
                            // Decremented in finally so the wait loop below also ends when a part
                            // fails.
                            runningThread.decrementAndGet();
                        }
                    };
                    // Incremented before execute so the wait loop cannot see zero before a
                    // submitted task has started.
                    runningThread.incrementAndGet();
                    uploadPool.execute(partUpload);
                    // A fresh buffer per part keeps the next read from overwriting data a pending
                    // task still has to send.
                    buff = new byte[partSizeBytes];
                }
                // Polls every 100 ms until every submitted part task has finished, successfully or
                // not.
                while (runningThread.get() != 0) {
                    TimeUnit.MILLISECONDS.sleep(100L);
                }
                uploadPool.shutdown();
                // 成功上传全部段
                if (!stopped && successPartNum.get() == partNum.get()) {
                    CompleteMultipartUploadRequest completeRequest = new CompleteMultipartUploadRequest();
                    completeRequest.setBucketName(bucket);
                    completeRequest.setObjectKey(path);
                    completeRequest.setUploadId(uploadId);
                    // The ETag list is passed in the order it was filled: resumed parts first,
                    // then new parts in completion order.
                    completeRequest.setPartEtag(eTags);
                    try {
                        increaseQuestCount();
                        obsClient.completeMultipartUpload(completeRequest);
                    } catch (Exception e) {
                        increaseQuestFailCount();
                        throw e;
                    }
                    // After a successful completion the checkpoint is removed so the next write of
                    // this path starts a new upload.
                    if (checkpointFile.exists()) {
                        checkpointFile.delete();
                    }
                } else {
                    // 断点续传的情况下，不取消多段上传
                    if (!enableCheckpoint) {
                        // Aborting is only done without checkpointing; with it, the upload and its
                        // parts stay on the server for a later resume through the checkpoint file.
                        AbortMultipartUploadRequest abortRequest = new AbortMultipartUploadRequest(bucket, path, uploadId);
                        try {
                            increaseQuestCount();
                            obsClient.abortMultipartUpload(abortRequest);
                        } catch (Exception e) {
                            increaseQuestFailCount();
                            throw e;
                        }

                    }
                    // Thrown after a stop as well as after part failures, with the expected and
                    // actual part counts in the message.
                    throw new RuntimeException(String.format("Failed to upload '%s:%s', expected number of upload parts: %d,"
                            + " actual number of upload parts: %d", bucket, path, partNum.get(), successPartNum.get()));
                }
            } else {
                // Small objects go out in one request, and the source ACL is copied when
                // setSrcFileStatus was called.
                PutObjectRequest putObjectRequest = new PutObjectRequest();
                putObjectRequest.setBucketName(bucket);
                putObjectRequest.setObjectKey(path);
                putObjectRequest.setMetadata(metadata);
                putObjectRequest.setInput(inputStream);
                setAccessControlList(putObjectRequest);
                try {
                    increaseQuestCount();
                    obsClient.putObject(putObjectRequest);
                } catch (Exception e) {
                    increaseQuestFailCount();
                    throw e;
                }
            }
        } finally {
            // Closes the outermost wrapper, which is the cipher stream built above.
            if (inputStream != null) {
                inputStream.close();
            }
            // Cleared after every write so a later write cannot pick up this source's ACL.
            srcFileStatus = null;
        }
    }

    @Override
    public OpenRes open(String bucket, String path) {
        // Fetches the object and returns its content stream together with all metadata as strings,
        // its content type and its length; the caller must close the content stream.
        GetObjectRequest getObjectRequest = new GetObjectRequest(bucket, path);
        ObsObject object = null;
        try {
            increaseQuestCount();
            object = obsClient.getObject(getObjectRequest);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        Map<String, Object> metadata = object.getMetadata().getAllMetadata();
        Map<String, String> metadataStr = new HashMap<>(metadata.size());
        // 值需要转换为String，故逐个放入
        metadata.forEach((k, v) -> {
            // Metadata values are objects in the SDK map, so each one is stored as its toString
            // form.
            metadataStr.put(k, v.toString());
        });
        return new OpenRes(object.getObjectContent(), metadataStr, object.getMetadata().getContentType(),
                object.getMetadata().getContentLength());
    }

    @Override
    public I2DtoFileStatus getFileStatus(String bucket, String path, boolean getChecksum) {
        I2DtoFileStatus fileStatus = null;
        try {
            GetObjectMetadataRequest request = new GetObjectMetadataRequest(bucket, path);
            increaseQuestCount();
            ObjectMetadata objectMetadata = obsClient.getObjectMetadata(request);
            fileStatus = new I2DtoFileStatus();
            boolean isDir = false;
            // The search starts before a possible trailing slash, so folder paths keep their own
            // name: "a/b/c.txt" gives "c.txt", "a/b/" gives "b/", which becomes "b" marked as a
            // directory, and "x" gives "x".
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
            fileStatus.setChecksum(objectMetadata.getEtag());
            // The MD5 is taken from the user metadata key "dto-md5" and set only when it is not
            // blank.
            String md5 = (String) objectMetadata.getUserMetadata("dto-md5");
            if (StringUtils.isNotBlank(md5)) {
                fileStatus.setMd5(md5);
            }
        } catch (ObsException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(e.getLocalizedMessage(), e);
            }
        }
        return fileStatus;
    }

    @Override
    public PageListFileRes listObjectByPage(String bucket, String prefix, String marker) {
        PageListFileRes res = new PageListFileRes();
        ArrayList<ListFileVO> files = new ArrayList<>();
        res.setFiles(files);
        if (prefix == null) {
            // A null prefix becomes empty so the substring calls below can use its length.
            prefix = "";
        }
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
        listObjectsRequest.setBucketName(bucket);
        listObjectsRequest.setDelimiter("/");
        listObjectsRequest.setPrefix(prefix);
        listObjectsRequest.setMaxKeys(MAX_KEY);
        if (StringUtils.isNotBlank(marker)) {
            listObjectsRequest.setMarker(marker);
        }
        ObjectListing objectListing = obsClient.listObjects(listObjectsRequest);
        // 文件夹
        List<String> commonPrefixes = objectListing.getCommonPrefixes();
        for (String commonPrefix : commonPrefixes) {
            String replaceCommonPrefix = commonPrefix.substring(prefix.length());
            files.add(new ListFileVO(replaceCommonPrefix, true));
        }
        // 文件
        for (ObsObject object : objectListing.getObjects()) {
            // The folder marker equal to the prefix is skipped so a folder does not list itself.
            if (object.getObjectKey().equals(prefix)) {
                continue;
            }
            files.add(new ListFileVO(object.getObjectKey().substring(prefix.length()), false));
        }
        res.setMarker(objectListing.getNextMarker());
        return res;
    }

    @Override
    public List<String> getAllBucket() {
        // Same source as listBuckets, but keeps the server's order and possible duplicates in a
        // list.
        List<ObsBucket> buckets = obsClient.listBuckets(new ListBucketsRequest());
        List<String> res = new ArrayList<>(buckets.size());
        buckets.forEach(bucket -> {
            res.add(bucket.getBucketName());
        });
        return res;
    }

    @Override
    public void deleteFile(String bucket, String path) throws IOException {
        try {
            increaseQuestCount();
            obsClient.deleteObject(bucket, path);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
    }

    @Override
    public boolean doesObjectExist(String bucket, String path) {
        // Any error is counted, logged and reported as false, so a failed check cannot be told
        // apart from a missing object.
        try {
            increaseQuestCount();
            return obsClient.doesObjectExist(bucket, path);
        } catch (Exception e) {
            increaseQuestFailCount();
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, ObsStorageOperator.class.getName()));
            return false;
        }
    }

    @Override
    public int revertFile(String srcBucket, String srcPath, String bucket, String path,
                          StorageOperator srcStorageOperator) {
        int ret = 0;
        try {
            ObsObject object = obsClient.getObject(new GetObjectRequest(bucket, path));
            InputStream inputStream = object.getObjectContent();
            long size = object.getMetadata().getContentLength();
            if (srcStorageOperator == null) {
                FileUtil.writeToLocal(inputStream, srcPath, size, null);
            } else {
                srcStorageOperator.write(inputStream, srcBucket, srcPath, size, null,
                        new RuleStatus(), new WriteParams());
            }
        } catch (Exception ex) {
            logger.error("Failure of downloading file from obs, bucketName=" + bucket + ", srcFile=" + srcPath
                    + ", destPath=" + path);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, S3Operator.class.getName()));
            ret = 3005;
        }
        return ret;
    }

    @Override
    public boolean supportUserMetaData(String destPath) {
        // User metadata is supported for every path on this store.
        return true;
    }

    @Override
    public String getUserMetaData(String bucket, String filePath, String key) {
        ObjectMetadata metaData = null;
        try {
            increaseQuestCount();
            metaData = obsClient.getObjectMetadata(bucket, filePath);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        Object userMetaData = metaData.getUserMetadata(key);
        if (userMetaData == null) {
            return null;
        }
        return (String) userMetaData;
    }

    @Override
    public void setUserMetaData(String bucket, String filePath, String key, String value) {
        SetObjectMetadataRequest request = new SetObjectMetadataRequest(bucket, filePath);
        // 用户自定义元素
        request.addUserMetadata(key, value);
        try {
            increaseQuestCount();
            obsClient.setObjectMetadata(request);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
    }

    @Override
    public String getContentType(String bucket, String filePath) {
        ObjectMetadata objectMetadata = null;
        try {
            increaseQuestCount();
            objectMetadata = obsClient.getObjectMetadata(bucket, filePath);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        return objectMetadata.getContentType();
    }

    @Override
    public void createEmptyDir(StorageConfig srcStorage, String srcBucket, String targetBucket, String targetPath) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(0L);
        InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
        PutObjectRequest putObjectRequest = new PutObjectRequest(targetBucket, targetPath);
        putObjectRequest.setInput(emptyContent);
        putObjectRequest.setMetadata(metadata);

        StorageOperator srcStorageOperator = StorageOperatorPool.getInstance().getStorageOperator(srcStorage);
        try {
            if (srcStorageOperator instanceof ObsStorageOperator) {
                AccessControlList srcBucketAcl = null;
                try {
                    increaseQuestCount();
                    srcBucketAcl = ((ObsStorageOperator) srcStorageOperator).getObsClient().getBucketAcl(srcBucket);
                    putObjectRequest.setAcl(srcBucketAcl);
                } catch (Exception e) {
                    increaseQuestFailCount();
                    throw e;
                }
            }
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(srcStorageOperator);
        }
        try {
            increaseQuestCount();
            obsClient.putObject(putObjectRequest);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
    }

    @Override
    public void close() {
        if (obsClient != null) {
            try {
                obsClient.close();
            } catch (IOException e) {
                logger.error(e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public int restoreObject(String bucket, String path, int restoreType, int days) {
        ObjectMetadata objectMetadata = obsClient.getObjectMetadata(bucket, path);
        StorageClassEnum objectStorageClass = objectMetadata.getObjectStorageClass();
        Object restore = objectMetadata.getResponseHeaders().get("restore");
        if (restore != null) {
            // 包含false表示恢复已完成
            if (restore.toString().contains("false")) {
                return DtoConstant.THAW_RESULT_THAWED;
            }
        }
        if (objectStorageClass == null) {
            return DtoConstant.THAW_RESULT_FAIL;
        } else if (!objectStorageClass.equals(StorageClassEnum.COLD) &&
                !objectStorageClass.equals(StorageClassEnum.DEEP_ARCHIVE)) {
            // 既不是archive，也不是deep archive
            return DtoConstant.THAW_RESULT_FAIL;
        }
        if (objectMetadata.getAllMetadata().containsKey("restore")) {
            return DtoConstant.THAW_RESULT_FAIL;
        }
        RestoreObjectRequest request = new RestoreObjectRequest();
        request.setBucketName(bucket);
        request.setObjectKey(path);
        // 保留天数
        request.setDays(days);
        // 恢复选项：1为标准恢复
        if (restoreType == 1) {
            request.setRestoreTier(RestoreTierEnum.STANDARD);
        } else {
            // 快速恢复
            request.setRestoreTier(RestoreTierEnum.EXPEDITED);
        }
        obsClient.restoreObject(request);
        return DtoConstant.THAW_RESULT_SUCCESS;
    }

    @Override
    public boolean checkRestoreCompleted(String bucket, String path) {
        ObjectMetadata objectMetadata = obsClient.getObjectMetadata(bucket, path);
        StorageClassEnum objectStorageClass = objectMetadata.getObjectStorageClass();
        if (objectStorageClass == null || (!objectStorageClass.equals(StorageClassEnum.COLD) &&
                !objectStorageClass.equals(StorageClassEnum.DEEP_ARCHIVE))) {
            return true;
        }
        Object restore = objectMetadata.getResponseHeaders().get("restore");
        return restore != null && restore.toString().contains("false");
    }

    @Override
    public void setStorageClass(String bucket, String path, String storageClass) {
        // 如果path为空则设置桶的存储类别，否则设置对象存储类别
        if (StringUtils.isBlank(path)) {
            BucketStoragePolicyConfiguration storagePolicy = new BucketStoragePolicyConfiguration();
            storagePolicy.setBucketStorageClass(StorageClassEnum.valueOf(storageClass));
            obsClient.setBucketStoragePolicy(bucket, storagePolicy);
        } else {
            SetObjectMetadataRequest request = new SetObjectMetadataRequest(bucket, path);
            request.setObjectStorageClass(StorageClassEnum.valueOf(storageClass));
            obsClient.setObjectMetadata(request);
        }
    }

    @Override
    public boolean getBucketDirectColdAccess(String bucketName) {
        BucketDirectColdAccess directCold = obsClient.getBucketDirectColdAccess(bucketName);
        if (directCold.getStatus() != null) {
            return "Enabled".equalsIgnoreCase(directCold.getStatus().getCode());
        }
        return false;
    }

    @Override
    public void setBucketDirectColdAccess(String bucketName, boolean enable) {
        // Sets the flag that lets archive-class objects be read without a restore, as listFiles
        // and getBucketDirectColdAccess read it.
        RuleStatusEnum status = enable ? RuleStatusEnum.ENABLED : RuleStatusEnum.DISABLED;
        BucketDirectColdAccess access = new BucketDirectColdAccess(status);
        obsClient.setBucketDirectColdAccess(bucketName, access);
    }

    @Override
    public List<BucketLifecycleRule> getBucketLifecycleRules(String bucketName) {
        LifecycleConfiguration bucketLifecycle = getLifecycleConfiguration(bucketName);
        if (bucketLifecycle == null) {
            return new ArrayList<>();
        }
        List<LifecycleConfiguration.Rule> rules = bucketLifecycle.getRules();
        List<BucketLifecycleRule> ruleList = new ArrayList<>(rules.size());
        rules.forEach(rule -> {
            ruleList.add(new BucketLifecycleRule(rule));
        });
        return ruleList;
    }

    @Override
    public void setBucketLifecycleRule(BucketLifecycleRule dtoRule, String bucketName, boolean isModify) {
        LifecycleConfiguration conf = getLifecycleConfiguration(bucketName);
        if (isModify) {
            List<LifecycleConfiguration.Rule> rules = conf.getRules();
            for (LifecycleConfiguration.Rule obsRule : rules) {
                if (obsRule.getId().equals(dtoRule.getRuleName())) {
                    updateLifecycleRule(dtoRule, obsRule, conf);
                }
            }
        } else {
            if (conf == null) {
                conf = new LifecycleConfiguration();
            }
            // Rule is an inner class of LifecycleConfiguration, so it is created on the
            // configuration instance it will join.
            LifecycleConfiguration.Rule obsRule = conf.new Rule();
            updateLifecycleRule(dtoRule, obsRule, conf);
            conf.addRule(obsRule);
        }
        obsClient.setBucketLifecycle(bucketName, conf);
    }

    @Override
    public void enableBucketLifecycleRule(String bucketName, List<String> ruleIds, boolean enable) {
        LifecycleConfiguration conf = getLifecycleConfiguration(bucketName);
        conf.getRules().forEach(rule -> {
            if (ruleIds.contains(rule.getId())) {
                rule.setEnabled(enable);
            }
        });
        obsClient.setBucketLifecycle(bucketName, conf);
    }

    @Override
    public void deleteLifecycleRule(String bucketName, List<String> ruleIds) {
        LifecycleConfiguration conf = getLifecycleConfiguration(bucketName);
        List<LifecycleConfiguration.Rule> rules = conf.getRules();
        rules.removeIf(rule -> ruleIds.contains(rule.getId()));
        if (rules.isEmpty()) {
            obsClient.deleteBucketLifecycle(bucketName);
        } else {
            obsClient.setBucketLifecycle(bucketName, conf);
        }
    }

    /**
     * Copies every field of the rule onto the SDK rule, so fields missing from the rule are
     * cleared: null expirations become null, and the transition lists are replaced, empty when the
     * rule has none.
     */
    private void updateLifecycleRule(BucketLifecycleRule rule, LifecycleConfiguration.Rule obsRule,
                                   LifecycleConfiguration conf) {
        obsRule.setId(rule.getRuleName());
        obsRule.setPrefix(rule.getPrefix());
        obsRule.setEnabled(rule.getEnabled());
        // 设置过期时间
        if (rule.getExpiration() == null) {
            obsRule.setExpiration(null);
        } else {
            obsRule.setExpiration(conf.new Expiration(Integer.valueOf(rule.getExpiration().getDays())));
        }
        // 设置多版本过期时间
        if (rule.getNoncurrentVersionExpiration() == null) {
            obsRule.setNoncurrentVersionExpiration(null);
        } else {
            obsRule.setNoncurrentVersionExpiration(conf.new NoncurrentVersionExpiration
                    (Integer.valueOf(rule.getNoncurrentVersionExpiration().getDays())));
        }
        // 设置存储类别转换
        List<LifecycleConfiguration.Transition> transitions = new ArrayList<>();
        if (rule.getTransitions() != null) {
            rule.getTransitions().forEach(transition -> transitions.add(conf.new Transition
                    (Integer.valueOf(transition.getDays()), StorageClassEnum.getValueFromCode(transition.getStorageClass()))));
        }
        obsRule.setTransitions(transitions);
        // 设置多版本存储类别转换
        List<LifecycleConfiguration.NoncurrentVersionTransition> noncurrentVersionTransitions = new ArrayList<>();
        if (rule.getNoncurrentVersionTransitions() != null) {
            rule.getNoncurrentVersionTransitions().forEach(noncurrentVersionTransition ->
                    noncurrentVersionTransitions.add(conf.new NoncurrentVersionTransition
                            (Integer.valueOf(noncurrentVersionTransition.getDays()),
                                    StorageClassEnum.getValueFromCode(noncurrentVersionTransition.getStorageClass()))));
        }
        obsRule.setNoncurrentVersionTransitions(noncurrentVersionTransitions);
    }

    /**
     * A 404 response means the bucket has no lifecycle configuration and yields null; every other
     * ObsException is rethrown.
     */
    private LifecycleConfiguration getLifecycleConfiguration(String bucketName) {
        LifecycleConfiguration bucketLifecycle = null;
        try {
            bucketLifecycle = obsClient.getBucketLifecycle(bucketName);
        } catch (ObsException e) {
            // 404表示桶未配置生命周期规则，返回null
            if (e.getResponseCode() != 404) {
                throw e;
            }
        }
        return bucketLifecycle;
    }

    /**
     * Private, but reachable on other instances of this class, which lets ACL copying use the
     * source operator's own client.
     */
    private ObsClient getObsClient() {
        return obsClient;
    }

    @Override
    public void setSrcFileStatus(I2DtoFileStatus srcFileStatus) {
        this.srcFileStatus = srcFileStatus;
    }

    @Override
    public void setQuestCount(AtomicLong questCount, AtomicLong questFailCount) {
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

    /**
     * Copies the source object's ACL onto a put or initiate request, but only when srcFileStatus
     * is set, syncAcl is on and the source storage is also OBS. The source operator is borrowed
     * from the pool and always returned. A failure to read the ACL is counted and rethrown, which
     * fails the upload.
     */
    private void setAccessControlList(PutObjectBasicRequest request) {
        if (srcFileStatus != null && syncAcl) {
            StorageConfig srcStorage = srcFileStatus.getPathMapper().getSrcStorage();
            StorageOperator srcStorageOperator = StorageOperatorPool.getInstance().getStorageOperator(srcStorage);
            try {
                if (srcStorageOperator instanceof ObsStorageOperator) {
                    GetObjectAclRequest getObjectAclRequest = new GetObjectAclRequest();
                    getObjectAclRequest.setBucketName(srcFileStatus.getPathMapper().getSrcBucket());
                    getObjectAclRequest.setObjectKey(srcFileStatus.getPath());
                    AccessControlList srcObjectAcl = null;
                    try {
                        increaseQuestCount();
                        srcObjectAcl = ((ObsStorageOperator) srcStorageOperator).getObsClient().getObjectAcl(getObjectAclRequest);
                        request.setAcl(srcObjectAcl);
                    } catch (Exception e) {
                        increaseQuestFailCount();
                        throw e;
                    }
                }
            } finally {
                StorageOperatorPool.getInstance().putStorageOperator(srcStorageOperator);
            }
        }
    }

    /**
     * Starts a multipart upload with the given metadata and the copied source ACL. With
     * checkpointing on, it writes the upload ID as the first line of the checkpoint file, creating
     * parent folders first, so a later write can resume from it.
     */
    private String initMultipartUpload(String bucket, String path, ObjectMetadata metadata, File checkpointFile)
            throws IOException {
        InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucket, path);
        if (metadata != null) {
            initRequest.setMetadata(metadata);
        }
        setAccessControlList(initRequest);
        InitiateMultipartUploadResult initResult = null;
        try {
            increaseQuestCount();
            initResult = obsClient.initiateMultipartUpload(initRequest);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        String uploadId = initResult.getUploadId();
        if (enableCheckpoint) {
            if (!checkpointFile.getParentFile().exists()) {
                checkpointFile.getParentFile().mkdirs();
            }
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter
                    (Files.newOutputStream(checkpointFile.toPath())))) {
                writer.write(uploadId);
                writer.newLine();
            }
        }
        return uploadId;
    }

    @Override
    public I2DtoFileStatus getFileStatusFromLog(String log, SyncPathMapper pathMapper) {
        I2DtoFileStatus i2DtoFileStatus = null;
        try {
            String[] logInfo = log.split(" ");
            // 桶名
            String bucketName = logInfo[1];
            // 操作
            String operation = logInfo[7];
            // 对象名
            String objectName = logInfo[10];
            // 单文件上传
            if ("REST.PUT.OBJECT".equals(operation) || "REST.POST.OBJECT".equals(operation)) {
                // Drops everything up to and including the bucket name and the character after it,
                // e.g. "/mybucket/dir/a.txt" becomes "dir/a.txt".
                objectName = objectName.substring(objectName.indexOf(bucketName) + bucketName.length() + 1);
                // 获取ObsFileStatus
                i2DtoFileStatus = getFileStatus(bucketName, objectName, false);
                i2DtoFileStatus.setPath(objectName);
                // 设置srcBucket和srcPath
                pathMapper.setSrcBucket(bucketName);
                pathMapper.setSrcPath("");
                i2DtoFileStatus.setPathMapper(pathMapper);
            }
            if ("REST.POST.UPLOAD".equals(operation)) {
                // Keeps the text before the first "?", e.g. "dir/a.txt?x" becomes "dir/a.txt";
                // without a "?" substring throws and the method returns null.
                objectName = objectName.substring(0, objectName.indexOf("?"));
                // 获取ObsFileStatus
                i2DtoFileStatus = getFileStatus(bucketName, objectName, false);
                i2DtoFileStatus.setPath(objectName);
                // 设置srcBucket和srcPath
                pathMapper.setSrcBucket(bucketName);
                pathMapper.setSrcPath("");
                i2DtoFileStatus.setPathMapper(pathMapper);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return i2DtoFileStatus;
    }

    @Override
    public String getObjectAclString(String bucket, String path) {
        return null;
    }

    @Override
    public void setAclByObjectAclString(I2DtoFileStatus fileStatus, String targetPath, String aclString) {

    }
}
