/*
 * Adapts a BOS bucket to the shared StorageOperator contract, covering listing, reading, writing,
 * deleting, metadata and ACL copying. The constructor fixes the part size and builds the client
 * through init, which every other method then uses. Uploads at or above the part size go through a
 * resumable multipart upload whose upload id is kept in a checkpoint file; smaller uploads are
 * sent in a single put. The caller sets srcFileStatus before a write, and that write always clears
 * it again. Each remote call bumps the request counters supplied through setQuestCount, and each
 * failed call also bumps the failure counter.
 */
package com.i2.dtov2.storage.operator;

import com.baidubce.BceClientException;
import com.baidubce.BceServiceException;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.AbortMultipartUploadRequest;
import com.baidubce.services.bos.model.BosObject;
import com.baidubce.services.bos.model.BosObjectSummary;
import com.baidubce.services.bos.model.BucketSummary;
import com.baidubce.services.bos.model.CompleteMultipartUploadRequest;
import com.baidubce.services.bos.model.CopyObjectRequest;
import com.baidubce.services.bos.model.GetObjectAclRequest;
import com.baidubce.services.bos.model.GetObjectAclResponse;
import com.baidubce.services.bos.model.GetObjectMetadataRequest;
import com.baidubce.services.bos.model.GetObjectRequest;
import com.baidubce.services.bos.model.Grant;
import com.baidubce.services.bos.model.Grantee;
import com.baidubce.services.bos.model.InitiateMultipartUploadRequest;
import com.baidubce.services.bos.model.InitiateMultipartUploadResponse;
import com.baidubce.services.bos.model.ListBucketsResponse;
import com.baidubce.services.bos.model.ListObjectsRequest;
import com.baidubce.services.bos.model.ListObjectsResponse;
import com.baidubce.services.bos.model.ListPartsRequest;
import com.baidubce.services.bos.model.ListPartsResponse;
import com.baidubce.services.bos.model.ObjectMetadata;
import com.baidubce.services.bos.model.PartETag;
import com.baidubce.services.bos.model.Permission;
import com.baidubce.services.bos.model.PutObjectRequest;
import com.baidubce.services.bos.model.SetObjectAclRequest;
import com.baidubce.services.bos.model.UploadPartRequest;
import com.baidubce.services.bos.model.UploadPartResponse;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.Utils;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.ListFileVO;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.iterator.BosFileIterator;
import com.i2.dtov2.storage.iterator.EmptyDirIterator;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.i2.dtov2.storage.iterator.SingletonFileIterator;
import com.i2.util.EncryptUtils;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;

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

/**
 * 百度云存储系统操作对象
 */
public class BosStorageOperator implements StorageOperator {

    private static final Logger logger = LoggerFactory.getLogger(BosStorageOperator.class);
    private final StorageConfig storageConfig;
    /**
     * Size of one multipart chunk in bytes; it is also the threshold at which write switches from
     * a single put to a multipart upload.
     */
    private final int partSizeBytes;
    /**
     * Page size for every listing request made here.
     */
    private int MAX_KEY = 1000;
    /**
     * Source-side status of the file being copied; write reads it to copy the source ACL and
     * clears it in its finally block, so it applies to the next write only.
     */
    private I2DtoFileStatus srcFileStatus;
    private BosClient bosClient;
    /**
     * Both flags and enableCheckpoint are set from system configuration in init: "1" turns a flag
     * on, any other integer turns it off, and an empty value keeps the default shown.
     */
    private boolean syncAcl = true;
    private boolean syncLocalContentType = false;

    /**
     * Counters handed in by setQuestCount; they stay null until then, and while they are null the
     * increase methods do nothing.
     */
    private AtomicLong questCount;
    private AtomicLong questFailCount;

    /**
     * When false, no checkpoint file is written and a failed multipart upload is aborted instead
     * of being left open to resume.
     */
    private boolean enableCheckpoint = true;

    public BosStorageOperator(StorageConfig storageConfig) {
        this.storageConfig = storageConfig;
        // The configured part size is read as mebibytes and shifted into bytes, so "8" becomes 8
        // << 20 = 8,388,608.
        this.partSizeBytes = Integer.parseInt(storageConfig.getPartsize()) << 20;

        init(storageConfig);
    }

    @Override
    public void init(StorageConfig storageConfig) {
        if (!SystemConfig.getInstance().getConfigByKey("enable_checkpoint").isEmpty()) {
            this.enableCheckpoint = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("enable_checkpoint")) == 1;
        }
        if (!SystemConfig.getInstance().getConfigByKey("sync_acl").isEmpty()) {
            this.syncAcl = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("sync_acl")) == 1;
        }
        if (!SystemConfig.getInstance().getConfigByKey("sync_local_content_type").isEmpty()) {
            this.syncLocalContentType = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("sync_local_content_type")) == 1;
        }
        // 初始化一个BosClient
        BosClientConfiguration config = new BosClientConfiguration();
        config.setEndpoint(storageConfig.getEndpoint());
        config.setCredentials(new DefaultBceCredentials(storageConfig.getAccesskey(),
            storageConfig.getDecryptedSecretkey()));
        // Only a non-blank style changes the client's addressing: "Path" in any case turns on
        // path-style access, and any other value turns it off.
        if (StringUtils.isNotBlank(storageConfig.getStyle())) {
            config.setPathStyleAccessEnable("Path".equalsIgnoreCase(storageConfig.getStyle()));
        }
        this.bosClient = new BosClient(config);
    }

    @Override
    public I2DtoIterator listFiles(String bucket, String path, boolean recursion, String marker) {
        // A non-blank path without a trailing slash is tried first as a single object; if the
        // metadata lookup fails with a service error, the path is treated as a directory by
        // appending "/".
        if (!path.endsWith("/") && StringUtils.isNoneBlank(path)) {
            try {
                ObjectMetadata objectMetadata = bosClient.getObjectMetadata(bucket, path);
                return new SingletonFileIterator(I2DtoIterator.getI2DtoFileStatus(path, objectMetadata.getLastModified(),
                    objectMetadata.getContentLength(), objectMetadata.getETag()));
            } catch (BceServiceException e) {
                // 改成文件夹查询
                path += "/";
            }
        }
        ListObjectsRequest request = new ListObjectsRequest(bucket);
        request.setPrefix(path);
        request.setMarker(marker);
        request.setMaxKeys(MAX_KEY);
        // Without recursion, the "/" delimiter folds deeper keys into common prefixes, so only one
        // level is returned.
        if ((!recursion)) {
            request.setDelimiter("/");
        }
        ListObjectsResponse objectListing;
        try {
            increaseQuestCount();
            objectListing = bosClient.listObjects(request);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        List<BosObjectSummary> objectSummaries = objectListing.getContents();
        List<String> commonPrefixes = objectListing.getCommonPrefixes();
        // An empty listing is an empty directory, and so is a listing whose only entry is the
        // directory's own marker object, e.g. path "a/" listing just the key "a/". Any other
        // single object falls through to a normal iterator.
        if (objectSummaries.size() <= 1 && commonPrefixes.isEmpty()) {
            if (objectSummaries.size() == 1) {
                BosObjectSummary bosObjectSummary = objectSummaries.get(0);
                if (bosObjectSummary.getKey().equals(path) && path.endsWith("/")) {
                    return new EmptyDirIterator();
                }
            } else {
                return new EmptyDirIterator();
            }
        }
        // The iterator receives the first page together with the request that produced it.
        return new BosFileIterator(bosClient, objectListing, request);
    }

    @Override
    public Set<String> listBuckets() {
        ListBucketsResponse listBucketsResponse = bosClient.listBuckets();
        List<BucketSummary> buckets = listBucketsResponse.getBuckets();
        // A TreeSet returns the names sorted and without duplicates, unlike getAllBucket, which
        // keeps the order of the response.
        Set<String> bucketSet = new TreeSet<>();
        buckets.forEach(bucket -> {
            bucketSet.add(bucket.getName());
        });
        return bucketSet;
    }

    @Override
    public String getStorageUuid() {
        return storageConfig.getStoUuid();
    }

    @Override
    public void write(InputStream inputStream, String bucket, String path, long size,
        Map<String, String> params, RuleStatus ruleStatus, WriteParams writeParams)
        throws Exception {
        try {
            // An entry named "contentType" becomes the object's content type, and every other
            // entry becomes user metadata.
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(size);
            if (params != null) {
                params.forEach((key, value) -> {
                    if (key.equals("contentType")) {
                        metadata.setContentType(value);
                    } else {
                        metadata.addUserMetadata(key, value);
                    }
                });
            }
            // The content type is guessed from the path only when the flag is on and params did
            // not already supply one.
            if (syncLocalContentType && (metadata.getContentType() == null)) {
                String contentType = StorageOperator.getContentType(path);
                metadata.setContentType(contentType);
            }
            if (!(inputStream instanceof BufferedInputStream)) {
                inputStream = new BufferedInputStream(inputStream);
            }

            // 构造可能的加密输入流
            inputStream = EncryptUtils.getCipherInputStream(inputStream, writeParams);

            // Multipart is chosen by the declared size, not by bytes read; sizes below
            // partSizeBytes take the single put in the else branch.
            if (size >= partSizeBytes) {
                List<PartETag> eTags = new ArrayList<>();
                AtomicInteger partNum = new AtomicInteger(0);
                AtomicInteger runningThread = new AtomicInteger(0);
                AtomicInteger successPartNum = new AtomicInteger(0);
                byte[] buff = new byte[partSizeBytes];
                int partSum;
                // Ceiling division gives the part count; with 8 MiB parts, 20 MiB gives 2 full
                // parts plus a 4 MiB remainder, so 3, while exactly 16 MiB gives 2.
                if (size % partSizeBytes == 0) {
                    partSum = (int) (size / partSizeBytes);
                } else {
                    partSum = (int) (size / partSizeBytes) + 1;
                }
                Set<Integer> successPartsSet = new HashSet<>(partSum);
                // The checkpoint file holds only the upload id on its first line, written by
                // initMultipartUpload; its presence decides between starting fresh and resuming.
                File checkpointFile = new File(writeParams.getCheckpointPath());
                String uploadId;
                if (!checkpointFile.exists()) {
                    uploadId = initMultipartUpload(bucket, path, metadata, checkpointFile);
                } else {
                    String line;
                    try (BufferedReader
                        reader = new BufferedReader(new InputStreamReader(Files.newInputStream(checkpointFile.toPath())))) {
                        line = reader.readLine();
                    }
                    // The saved id is checked against the server by listing its parts; if that
                    // call fails, the id is treated as gone and a new upload is started below.
                    ListPartsRequest listPartsRequest = new ListPartsRequest(bucket, path, line);
                    ListPartsResponse listPartsResponse = null;
                    try {
                        increaseQuestCount();
                        listPartsResponse = bosClient.listParts(listPartsRequest);
                    } catch (Exception e) {
                        increaseQuestFailCount();
                        logger.info("no such uploadId, uploadId = {}", line);
                    }
                    if (listPartsResponse != null) {
                        uploadId = listPartsResponse.getUploadId();
                        listPartsResponse.getParts().forEach((partSummary) -> {
                            // Only full-size parts and a last part of the remaining size count as
                            // done, give an ETag and are skipped below; any other listed part is
                            // uploaded again.
                            if (partSummary.getSize() == StorageOperator.wholePartSize(partSummary.getPartNumber(), partSum, size, partSizeBytes)) {
                                successPartsSet.add(partSummary.getPartNumber());
                                successPartNum.incrementAndGet();
                                eTags.add(new PartETag(partSummary.getPartNumber(), partSummary.getETag()));
                            }
                        });
                    } else {
                        // A new upload also rewrites the checkpoint file with the new id when
                        // checkpointing is on.
                        uploadId = initMultipartUpload(bucket, path, metadata, checkpointFile);
                    }
                }
                // Part uploads run on this pool while the loop below keeps reading the next part
                // from the stream.
                ThreadPoolExecutor uploadPool =
                    Utils.initPool(1, 1, 1, "partUpload-" + Thread.currentThread().getName());
                int partOffset;
                int readBytes;
                long offset = 0;
                boolean stopped = false;
                // Parts are handled strictly in order by number, so part n always covers stream
                // bytes (n-1)*partSizeBytes up to n*partSizeBytes.
                while (offset < size) {
                    // 如果任务被暂停，则停止上传
                    if (ruleStatus.getStatus() == DtoConstant.RULE_STATUS_STOP) {
                        stopped = true;
                        break;
                    }
                    partOffset = 0;
                    readBytes = 0;
                    long skipBytes = 0;
                    // Every part reached, skipped or uploaded, is counted here; this count is
                    // compared with successPartNum after the loop.
                    int partNumber = partNum.incrementAndGet();
                    if (successPartsSet.contains(partNumber)) {
                        // With encryption on, an already uploaded part is read into the buffer and
                        // dropped instead of skipped, so the bytes still pass through the
                        // encrypting stream in the same order as a full upload.
                        if (writeParams.getEncryptMode() != DtoConstant.ENCRYPT_NO) {
                            while (partOffset != partSizeBytes && readBytes != -1) {
                                readBytes = inputStream.read(buff, partOffset, partSizeBytes - partOffset);
                                if (readBytes != -1) {
                                    partOffset += readBytes;
                                    offset += readBytes;
                                }
                            }
                        } else {
                            // Without encryption, a full already uploaded part is skipped in a
                            // loop because skip may return fewer bytes than asked for. A shorter
                            // final part only advances offset, since nothing is read after it.
                            if (size - offset >= partSizeBytes) {
                                while (skipBytes != partSizeBytes) {
                                    long skip = inputStream.skip(partSizeBytes - skipBytes);
                                    skipBytes += skip;
                                    offset += skip;
                                }
                            } else {
                                long skipLength = size - offset;
                                offset += skipLength;
                            }
                        }
                        continue;
                    }
                    // The buffer is filled until it is full or the stream ends; partOffset ends as
                    // the real part length, e.g. 4 MiB for the last part of a 20 MiB file with 8
                    // MiB parts.
                    while (partOffset != partSizeBytes && readBytes != -1) {
                        readBytes = inputStream.read(buff, partOffset, partSizeBytes - partOffset);
                        if (readBytes != -1) {
                            partOffset += readBytes;
                            offset += readBytes;
                        }
                    }
                    // The task captures the current buffer, and buff is replaced after submission
                    // so the next read never overwrites bytes a pending task still has to send.
                    byte[] needUpload = buff;
                    int finalPartOffset = partOffset;
                    Runnable partUpload = () -> {
                        try {
                            // The stop status and the done set are checked again when the task
                            // runs, because the task may start after the loop has moved on.
                            if (ruleStatus.getStatus() == DtoConstant.RULE_STATUS_STOP) {
                                return;
                            }
                            if (successPartsSet.contains(partNumber)) {
                                return;
                            }
                            // The stream spans the whole buffer, but the request's part size
                            // limits what is sent to the bytes actually read.
                            ByteArrayInputStream is = new ByteArrayInputStream(needUpload);
                            UploadPartRequest uploadPartRequest = new UploadPartRequest().withBucketName(bucket)
                                .withKey(path)
                                .withInputStream(is)
                                .withPartNumber(partNumber)
                                .withUploadId(uploadId)
                                .withPartSize(finalPartOffset);
                            UploadPartResponse uploadPartResponse = null;
                            try {
                                increaseQuestCount();
                                uploadPartResponse = bosClient.uploadPart(uploadPartRequest);
                            } catch (Exception e) {
                                increaseQuestFailCount();
                                throw e;
                            }
                            // Only a successful upload adds its ETag and counts toward success; a
                            // failure is rethrown inside the task and just leaves the count short.
                            eTags.add(uploadPartResponse.getPartETag());
                            successPartNum.incrementAndGet();
                        } finally {
                            runningThread.decrementAndGet();
                        }
                    };
                    // The counter goes up before submission and down in the task's finally block,
                    // so the wait below ends only after every submitted task has finished, whether
                    // it succeeded or failed.
                    runningThread.incrementAndGet();
                    uploadPool.execute(partUpload);
                    buff = new byte[partSizeBytes];
                }
                // Polls every 100 ms until no part task is running, and only then shuts the pool
                // down.
                while (runningThread.get() != 0) {
                    TimeUnit.MILLISECONDS.sleep(100);
                }
                uploadPool.shutdown();

                // Fails when the rule was stopped or when fewer parts succeeded than were reached,
                // e.g. 3 parts with part 2 failing gives 2 against 3.
                if (stopped || successPartNum.get() != partNum.get()) {
                    // With checkpointing on, the upload is left open and the checkpoint file is
                    // kept, so a later call can resume from the parts already done.
                    if (!enableCheckpoint) {
                        AbortMultipartUploadRequest abortRequest = new AbortMultipartUploadRequest(bucket, path,
                            uploadId);
                        try {
                            // 中止当前传输任务
                            increaseQuestCount();
                            bosClient.abortMultipartUpload(abortRequest);
                        } catch (Exception e) {
                            increaseQuestFailCount();
                            throw e;
                        }
                    }
                    throw new RuntimeException(String.format(
                        "Failed to upload '%s:%s', expected number of upload parts: %d, actual number of upload parts: %d",
                        bucket, path, partNum.get(), successPartNum.get()));
                }
                // Completion uses both the ETags found on the server when resuming and those from
                // this call's uploads.
                CompleteMultipartUploadRequest completeRequest = new CompleteMultipartUploadRequest()
                    .withBucketName(bucket)
                    .withKey(path)
                    .withUploadId(uploadId)
                    .withPartETags(eTags);
                try {
                    // 完成分块传输
                    increaseQuestCount();
                    bosClient.completeMultipartUpload(completeRequest);
                } catch (Exception e) {
                    increaseQuestFailCount();
                    throw e;
                }
                // The checkpoint file is removed only after completion succeeds, so the next write
                // of this path starts a new upload.
                if (checkpointFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    checkpointFile.delete();
                }
            } else {
                // The single put sends the possibly encrypted stream with the metadata built
                // above.
                PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, path, inputStream, metadata);
                try {
                    increaseQuestCount();
                    bosClient.putObject(putObjectRequest);
                } catch (Exception e) {
                    increaseQuestFailCount();
                    throw e;
                }
            }
            // The ACL is copied only when a source status was set for this write and ACL syncing
            // is on; the source operator is borrowed from the pool by the mapper's source storage.
            if (srcFileStatus != null && syncAcl) {
                StorageOperator srcStorageOperator = StorageOperatorPool
                    .getInstance()
                    .getStorageOperator(srcFileStatus.getPathMapper().getSrcStorage());
                try {
                    // Grants are copied only from a BOS source, and the source ACL is read through
                    // this operator's own client.
                    if (srcStorageOperator instanceof BosStorageOperator) {
                        GetObjectAclRequest getObjectAclRequest = new GetObjectAclRequest();
                        getObjectAclRequest.withBucketName(srcFileStatus.getPathMapper().getSrcBucket());
                        getObjectAclRequest.withKey(srcFileStatus.getPath());
                        GetObjectAclResponse response = null;
                        try {
                            increaseQuestCount();
                            response = bosClient.getObjectAcl(getObjectAclRequest);
                        } catch (Exception e) {
                            increaseQuestFailCount();
                            throw e;
                        }
                        // Each grant is rebuilt from its grantees and permissions before being set
                        // on the destination object.
                        List<Grant> grantList = new ArrayList<>();
                        List<Grant> accessControlList = response.getAccessControlList();
                        for (Grant grant : accessControlList) {
                            List<Grantee> grantees = grant.getGrantee();
                            List<Permission> permissions = grant.getPermission();
                            grantList.add(new Grant().withGrantee(grantees).withPermission(permissions));
                        }
                        SetObjectAclRequest setObjectAclRequest = new SetObjectAclRequest(bucket, path, grantList);
                        try {
                            increaseQuestCount();
                            bosClient.setObjectAcl(setObjectAclRequest);
                        } catch (Exception e) {
                            increaseQuestFailCount();
                            throw e;
                        }
                    }
                } finally {
                    // The source operator is returned to the pool whether or not it was a BOS
                    // operator, and whether or not the ACL copy failed.
                    StorageOperatorPool.getInstance().putStorageOperator(srcStorageOperator);
                }
            }
        } finally {
            // The stream is closed whatever path was taken, including the encrypting wrapper
            // created above.
            if (inputStream != null) {
                inputStream.close();
            }
            // Clearing the source status here keeps a later write from copying the ACL of an
            // earlier file.
            srcFileStatus = null;
        }
    }

    @Override
    public OpenRes open(String bucket, String path) {
        GetObjectRequest request = new GetObjectRequest(bucket, path);
        BosObject object = null;
        try {
            increaseQuestCount();
            object = bosClient.getObject(request);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        // The returned stream is tied to the BosObject, and the metadata values come from the same
        // GET, so no second request is made.
        return new OpenRes(new AutoCloseObjectInputStream(object, object.getObjectContent()),
            object.getObjectMetadata().getUserMetadata(),
            object.getObjectMetadata().getContentType(),
            object.getObjectMetadata().getContentLength());
    }

    @Override
    public I2DtoFileStatus getFileStatus(String bucket, String path, boolean getChecksum) {
        I2DtoFileStatus fileStatus = null;
        try {
            GetObjectMetadataRequest request = new GetObjectMetadataRequest(bucket, path);
            increaseQuestCount();
            ObjectMetadata objectMetadata = bosClient.getObjectMetadata(request);
            fileStatus = new I2DtoFileStatus();
            boolean isDir = false;
            // The key is split at its last slash: "a/b/c.txt" gives name "c.txt" and path "a/b/",
            // "a/b/" gives an empty name and is marked as a directory, and "c.txt" gives path "".
            String name = path.substring(path.lastIndexOf("/") + 1);
            path = path.substring(0, path.lastIndexOf("/") + 1);
            if ("".equals(name)) {
                isDir = true;
            }
            fileStatus.setName(name);
            fileStatus.setPath(path);
            fileStatus.setDirectory(isDir);
            fileStatus.setLength(objectMetadata.getContentLength());
            fileStatus.setModifyTime(objectMetadata.getLastModified().getTime());
            fileStatus.setChecksum(objectMetadata.getETag());

            // An MD5 stored earlier under the "dto-md5" user metadata key is passed on when
            // present; the ETag is always used as the checksum.
            String md5 = objectMetadata.getUserMetadata().get("dto-md5");
            if (StringUtils.isNotBlank(md5)) {
                fileStatus.setMd5(md5);
            }
        } catch (BceClientException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(e.getLocalizedMessage(), e);
            }
        }
        // Stays null when the metadata request raised a BceClientException, so callers see a
        // missing object as null.
        return fileStatus;
    }

    /**
     * 分页获取文件列表
     *
     * @param bucket bucket name
     * @param prefix prefix
     * @param marker marker
     * @return file list info
     */
    @Override
    public PageListFileRes listObjectByPage(String bucket, String prefix, String marker) {
        PageListFileRes res = new PageListFileRes();
        ArrayList<ListFileVO> files = new ArrayList<>();
        res.setFiles(files);
        // A null prefix means the bucket root, which also keeps the substring calls below from
        // failing.
        if (prefix == null) {
            prefix = "";
        }
        // The "/" delimiter returns one level per page, as subfolders in common prefixes and files
        // in contents.
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest(bucket, prefix);
        listObjectsRequest.setDelimiter("/");
        listObjectsRequest.setMaxKeys(MAX_KEY);
        if (StringUtils.isNotBlank(marker)) {
            listObjectsRequest.setMarker(marker);
        }
        ListObjectsResponse objectListing = bosClient.listObjects(listObjectsRequest);
        List<String> commonPrefixes = objectListing.getCommonPrefixes();
        for (String commonPrefix : commonPrefixes) {
            // Names are made relative to the prefix; with prefix "docs/", the common prefix
            // "docs/img/" becomes the folder "img/".
            String replaceCommonPrefix = commonPrefix.substring(prefix.length());
            files.add(new ListFileVO(replaceCommonPrefix, true));
        }
        List<BosObjectSummary> bosObjectSummaries = objectListing.getContents();
        for (BosObjectSummary object : bosObjectSummaries) {
            // The key equal to the prefix is the directory's own marker object and is left out of
            // its listing.
            if (object.getKey().equals(prefix)) {
                continue;
            }
            files.add(new ListFileVO(object.getKey().substring(prefix.length()), false));
        }
        // The next marker is what the caller passes back to fetch the following page.
        res.setMarker(objectListing.getNextMarker());
        return res;
    }

    @Override
    public List<String> getAllBucket() {
        // Unlike listBuckets, this keeps the server's order and any repeats.
        ListBucketsResponse listBucketsResponse = bosClient.listBuckets();
        List<BucketSummary> buckets = listBucketsResponse.getBuckets();
        List<String> res = new ArrayList<>(buckets.size());
        buckets.forEach((bucket) -> res.add(bucket.getName()));
        return res;
    }

    @Override
    public void deleteFile(String bucket, String path) {
        try {
            increaseQuestCount();
            bosClient.deleteObject(bucket, path);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
    }

    /**
     * Any error is logged and reported as absence, so a false result does not tell a missing
     * object apart from a failed request.
     */
    @Override
    public boolean doesObjectExist(String bucket, String path) {
        try {
            increaseQuestCount();
            return bosClient.doesObjectExist(bucket, path);
        } catch (Exception e) {
            increaseQuestFailCount();
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, BosStorageOperator.class.getName()));
            return false;
        }
    }


    /**
     * 将文件恢复到源目录
     *
     * @param srcBucket           源 bucket
     * @param srcPath             源 path
     * @param bucket              目标路径 bucket
     * @param path                目标路径 path
     * @param srcStorageOperator  源文件存储
     * @return 错误代码， 0 - 成功，其他失败
     */
    @Override
    public int revertFile(String srcBucket, String srcPath, String bucket, String path,
        StorageOperator srcStorageOperator) {
        // Downloads the object from this storage and writes it back to the source location;
        // returns 0 on success and 3005 on any failure.
        int ret = 0;
        // 下载目标 bos 上的文件，回存到原始路径上
        try {
            BosObject object = bosClient.getObject(new GetObjectRequest(bucket, path));
            InputStream inputStream = object.getObjectContent();
            long size = object.getObjectMetadata().getContentLength();
            // With no source operator, the restore goes to a local file; otherwise it goes through
            // that operator's write with a fresh rule status and fresh write params.
            if (srcStorageOperator == null) {
                FileUtil.writeToLocal(inputStream, srcPath, size, null);
            } else {
                srcStorageOperator.write(inputStream, srcBucket, srcPath, size, null, new RuleStatus(),
                    new WriteParams());
            }
        } catch (Exception ex) {
            logger.error("Failure of downloading file from bos, bucketName=" + bucket + ", srcFile=" + srcPath
                    + ", destPath=" + path);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, BosStorageOperator.class.getName()));
            ret = 3005;
        }
        return ret;
    }

    /**
     * BOS objects always accept user metadata, whatever the path.
     */
    @Override
    public boolean supportUserMetaData(String destPath) {
        return true;
    }

    @Override
    public String getUserMetaData(String bucket, String filePath, String key) {
        ObjectMetadata meta = null;
        try {
            increaseQuestCount();
            meta = bosClient.getObjectMetadata(bucket, filePath);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        Map<String, String> userMetadata = meta.getUserMetadata();
        return userMetadata.get(key);
    }

    @Override
    public void setUserMetaData(String bucket, String filePath, String key, String value) {
        ObjectMetadata meta = null;
        try {
            increaseQuestCount();
            meta = bosClient.getObjectMetadata(bucket, filePath);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        // The new key is added to the object's existing user metadata, so earlier entries are kept
        // and a repeated key is replaced.
        meta.addUserMetadata(key, value);
        // Copying the object onto itself with the new metadata is how the metadata is rewritten;
        // the content itself stays the same.
        CopyObjectRequest copyRequest = new CopyObjectRequest(bucket, filePath, bucket, filePath);
        copyRequest.setNewObjectMetadata(meta);
        bosClient.copyObject(copyRequest);
    }

    @Override
    public String getContentType(String bucket, String filePath) {
        ObjectMetadata objectMetadata = bosClient.getObjectMetadata(bucket, filePath);
        return objectMetadata.getContentType();
    }

    @Override
    public void createEmptyDir(StorageConfig srcStorage, String srcBucket, String targetBucket, String targetPath) {
        // The directory is written as a zero-length object under the target key.
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(0);
        InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
        PutObjectRequest putObjectRequest = new PutObjectRequest(targetBucket, targetPath, emptyContent, metadata);
        try {
            increaseQuestCount();
            bosClient.putObject(putObjectRequest);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
    }

    /**
     * Shuts the client down; any call made on this operator afterwards would use the closed
     * client.
     */
    @Override
    public void close() {
        if (this.bosClient != null) {
            this.bosClient.shutdown();
        }
    }

    @Override
    public void setSrcFileStatus(I2DtoFileStatus srcFileStatus) {
        this.srcFileStatus = srcFileStatus;
    }

    /**
     * The counters are updated in place, so the caller who supplied them sees the totals.
     */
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
     * Starts a multipart upload and, when checkpointing is on, writes its id as the first line of
     * the checkpoint file, which write later reads back with readLine.
     */
    private String initMultipartUpload(String bucket, String path, ObjectMetadata metadata, File checkpointFile)
        throws IOException {
        InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucket, path).withMetadata(metadata);
        InitiateMultipartUploadResponse initResult = null;
        try {
            increaseQuestCount();
            initResult = bosClient.initiateMultipartUpload(initRequest);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        String uploadId = initResult.getUploadId();
        if (enableCheckpoint) {
            // Missing parent directories are created first so the checkpoint write below can open
            // the file.
            if (!checkpointFile.getParentFile().exists()) {
                //noinspection ResultOfMethodCallIgnored
                checkpointFile.getParentFile().mkdirs();
            }
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Files.
                newOutputStream(checkpointFile.toPath())))) {
                writer.write(uploadId);
                writer.newLine();
            }
        }
        return uploadId;
    }

    @Override
    public I2DtoFileStatus getFileStatusFromLog(String log, SyncPathMapper pathMapper) {
        I2DtoFileStatus i2DtoFileStatus = null;
        // The log line is split on single spaces; field 2 is the bucket, field 3 is the quoted
        // object key, and field 8 is the operation.
        String[] logInfo = log.split(" ");
        String bucketName = logInfo[2];
        String operation = logInfo[8];
        String objectName = logInfo[3].replace("\"", "");
        // Only new or completed uploads of an object still there produce a status; every other
        // operation returns null.
        if ("PutObject".equals(operation) || "ObjectMultiComplete".equals(operation)) {
            i2DtoFileStatus = getFileStatus(bucketName, objectName, false);
            // The mapper is pointed at the log's bucket with an empty source path even when the
            // object is gone and null is returned.
            pathMapper.setSrcBucket(bucketName);
            pathMapper.setSrcPath("");
            if (i2DtoFileStatus != null) {
                i2DtoFileStatus.setPathMapper(pathMapper);
            }
        }
        return i2DtoFileStatus;
    }

    /**
     * No ACL string is produced for BOS, so callers always get null.
     */
    @Override
    public String getObjectAclString(String bucket, String path) {
        return null;
    }

    @Override
    public void setAclByObjectAclString(I2DtoFileStatus fileStatus, String targetPath, String aclString) {
    }
}
