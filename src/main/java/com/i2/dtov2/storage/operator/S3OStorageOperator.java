/*
 * Connects transfer rules to an S3-compatible object store through one AWS SDK client built in
 * init from a StorageConfig and process-wide SystemConfig switches. Listing, metadata, read,
 * delete and ACL methods each wrap one or a few client calls, bumping the shared request and
 * failure counters around them. write sends small streams with one put and larger ones as a
 * multipart upload whose id is kept in a checkpoint file, so a later attempt can reuse parts
 * already stored. ACLs travel either from the source object's ACL, read through a pooled operator
 * after setSrcFileStatus, or as JSON produced by getObjectAclString and parsed back by
 * resolveAclString.
 */
package com.i2.dtov2.storage.operator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CanonicalGrantee;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.EmailAddressGrantee;
import com.amazonaws.services.s3.model.GetObjectAclRequest;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.Grantee;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PartListing;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.i2.dto.security.RandomTools;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.Utils;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.ListFileVO;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.S3AclDTO;
import com.i2.dtov2.mode.S3AclGrantWithGranteeType;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.queue.QueueManager;
import com.i2.dtov2.storage.iterator.EmptyDirIterator;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.i2.dtov2.storage.iterator.S3FileIterator;
import com.i2.dtov2.storage.iterator.SingletonFileIterator;
import com.i2.util.Encoder;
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
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client and configuration flags are fixed once init has run; srcFileStatus and the two
 * counters are plain fields set from outside between calls.
 */
public class S3OStorageOperator implements StorageOperator {

    private static final Logger logger = LoggerFactory.getLogger(S3OStorageOperator.class);

    /**
     * Kept only to answer getStorageUuid.
     */
    private final StorageConfig storageConfig;

    /**
     * Used both as the multipart part size and as the threshold for switching to multipart.
     */
    private final int partSizeBytes;

    /**
     * Source file whose object ACL is copied onto the next put or multipart init; write clears it
     * in its finally block, so it applies to one write only.
     */
    private I2DtoFileStatus srcFileStatus;

    /**
     * Page size for every listing request; S3 returns at most 1000 keys per list call in any case.
     */
    private int MAX_KEY = 1000;

    /**
     * Shared counters supplied by setQuestCount; while they are null the increase methods do
     * nothing.
     */
    private AtomicLong questCount = null;
    private AtomicLong questFailCount = null;

    /**
     * Built once in init and shut down in close.
     */
    private AmazonS3 s3Client;

    /**
     * When true the multipart upload id survives failures in a checkpoint file; when false a
     * failed or stopped multipart upload is aborted.
     */
    private boolean enableCheckpoint = true;
    /**
     * Gates copying the source object's ACL in setAccessControlList(String,
     * AmazonWebServiceRequest).
     */
    private boolean syncAcl = true;
    /**
     * When set, write fills in a content type guessed from the path if the metadata brought none.
     */
    private boolean syncLocalContentType = false;
    /**
     * Null, "url" or "disable"; chooses the EncodingType sent with listings and whether decodeKey
     * URL-decodes the returned keys.
     */
    private String encodingType = null;
    private static final String ENCODING_TYPE_URL = "url";
    private static final String ENCODING_TYPE_DISABLE = "disable";
    /**
     * When set, decodeKey turns every '+' left after decoding into "%2B".
     */
    private boolean plusSignReplace = false;

    /**
     * 默认为UTF-8，用于对url编码的key进行解码
     */
    private String environmentEncoding = "UTF-8";

    protected S3OStorageOperator(StorageConfig source) {
        storageConfig = source;

        // The configured partsize is in MiB and the shift by 20 converts it to bytes, e.g. "8"
        // gives 8,388,608. A non-numeric partsize makes parseInt throw before the client is built.
        partSizeBytes = Integer.parseInt(source.getPartsize()) << 20;

        init(source);
    }


    /**
     * Builds the client from credentials and tuning taken from both the StorageConfig and
     * SystemConfig. It also sets the checkpoint, ACL, content-type, encoding and plus-sign flags
     * read by later methods, so it must run before any of them.
     */
    @Override
    public void init(StorageConfig source) {
        BasicAWSCredentials awsCredentials = new BasicAWSCredentials(source.getAccesskey(), source.getDecryptedSecretkey());
        ClientConfiguration cc = new ClientConfiguration();
        // Socket send and receive buffer hints of 64 KiB each.
        cc.setSocketBufferSizeHints(64*1024,64*1024);
        cc.setSocketTimeout(5*1000);
        // The default socket timeout is 5000 ms; a non-empty s3.socket_timeout, in milliseconds,
        // replaces it.
        String socketTimeout = SystemConfig.getInstance().getConfigByKey("s3.socket_timeout");
        if(!socketTimeout.isEmpty()){
            cc.setSocketTimeout(Integer.parseInt(socketTimeout));
        }
        // Five retries by default; a non-empty s3.max_error_retry replaces that.
        cc.setMaxErrorRetry(5);
        String maxErrorRetry = SystemConfig.getInstance().getConfigByKey("s3.max_error_retry");
        if(maxErrorRetry != null && !maxErrorRetry.isEmpty()){
            cc.setMaxErrorRetry(Integer.parseInt(maxErrorRetry));
        }

        // These switches count as on only when the value parses to exactly 1; any other number
        // turns them off and a non-number throws NumberFormatException.
        if(!SystemConfig.getInstance().getConfigByKey("enable_checkpoint").isEmpty()){
            enableCheckpoint = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("enable_checkpoint"))==1;
        }

        if(!SystemConfig.getInstance().getConfigByKey("sync_acl").isEmpty()){
            syncAcl = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("sync_acl"))==1;
        }

        if(!SystemConfig.getInstance().getConfigByKey("sync_local_content_type").isEmpty()){
            syncLocalContentType = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("sync_local_content_type"))==1;
        }

        if(!SystemConfig.getInstance().getConfigByKey("encoding").isEmpty()){
            encodingType = SystemConfig.getInstance().getConfigByKey("encoding");
        }

        // These two use isNotBlank, so a value made only of whitespace is ignored here rather than
        // reaching parseInt.
        if(StringUtils.isNotBlank(SystemConfig.getInstance().getConfigByKey("plus_sign_replace"))) {
            plusSignReplace = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("plus_sign_replace")) == 1;
        }

        if(StringUtils.isNotBlank(SystemConfig.getInstance().getConfigByKey("environment_encoding"))) {
            environmentEncoding = SystemConfig.getInstance().getConfigByKey("environment_encoding");
        }

        // "v4" or "v2", in any case, picks the SDK signer; any other value leaves the SDK's own
        // signer choice.
        String signer = source.getSinger();
        if(StringUtils.isNotBlank(signer)){
            if("v4".equalsIgnoreCase(signer)){
                cc.setSignerOverride("AWSS3V4SignerType");
            }else if("v2".equalsIgnoreCase(signer)){
                cc.setSignerOverride("S3SignerType");
            }
        }

        // Certificates and host names are checked unless sslVerify, or ssl_verify when it is blank, is set to
        // anything but "true".
        String sslVerify = StringUtils.isNotBlank(source.getSslVerify()) ? source.getSslVerify()
                : SystemConfig.getInstance().getConfigByKey("ssl_verify");
        if(!sslVerify.isEmpty() && !Boolean.parseBoolean(sslVerify)){
            cc.getApacheHttpClientConfig().setSslSocketFactory(this.getTrustingSSLSocketFactory());
        }

        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                .withClientConfiguration(cc);
        String region = source.getRegion();
        String endpoint = source.getEndpoint();

        if(!SystemConfig.getInstance().getConfigByKey("ignore_http_prefix").isEmpty()){
            int ignoreHttpPrefixIsTrue = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("ignore_http_prefix"));
            if(1 == ignoreHttpPrefixIsTrue){
                endpoint = endpoint.replace("http://", "").
                        replace("https://", "");
            }
        }

        // A blank region is passed as null, leaving the signing region to the SDK.
        if (StringUtils.isNotBlank(region)) {
            builder.setEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region));
        } else {
            builder.setEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, null));
        }

        // Path-style addressing is the default; only a style of "Virtual Hosting", in any case,
        // switches to virtual-hosted bucket names.
        builder.setPathStyleAccessEnabled(StringUtils.isBlank(source.getStyle()) || !source.getStyle().equalsIgnoreCase("Virtual Hosting"));

        s3Client = builder.build();
    }


    /**
     * Returns an iterator over one directory level of bucket under path, resuming after marker. A
     * path not ending in '/' is first probed as an object; if it exists a single-entry iterator is
     * returned, otherwise it is listed as a directory.
     */
    @Override
    public I2DtoIterator listFiles(String bucket, String path, boolean recursion, String marker) {
        // A blank path means the bucket root and skips the probe.
        if(!path.endsWith("/") && StringUtils.isNoneBlank(path)){
            try{
                ObjectMetadata objectMetadata = s3Client.getObjectMetadata(bucket, path);
                return new SingletonFileIterator(I2DtoIterator.getI2DtoFileStatus(path, objectMetadata.getLastModified(),
                        objectMetadata.getContentLength(), objectMetadata.getETag()));
            }catch (AmazonS3Exception e){
                // Any S3 error on the probe, such as a missing key, turns e.g. "logs/app" into the
                // prefix "logs/app/".
                path += "/";
            }
        }

        // The '/' delimiter folds deeper keys into common prefixes, so only immediate children
        // come back.
        ListObjectsRequest listRequest = new ListObjectsRequest().withBucketName(bucket).withPrefix(path).withMaxKeys(MAX_KEY).withDelimiter("/");
        // A marker is applied only if it contains the prefix, so a marker from another directory
        // is ignored; a root listing never resumes from a marker.
        if(StringUtils.isNotBlank(path) && marker.contains(path)){
            listRequest.setMarker(marker);
        }

        // With "url" keys come back URL-encoded and are decoded later; "disable" sends an empty
        // encoding type; any other value leaves the SDK default.
        if (ENCODING_TYPE_URL.equals(encodingType)) {
            listRequest.setEncodingType(encodingType);
        } else if (ENCODING_TYPE_DISABLE.equals(encodingType)) {
            listRequest.setEncodingType("");
        }

        // Only this first page is fetched here; it is handed to S3FileIterator together with the
        // client.
        ObjectListing listing = null;
        try {
            increaseQuestCount();
            listing = s3Client.listObjects(listRequest);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }

        List<S3ObjectSummary> objectSummaries = listing.getObjectSummaries();
        List<String> commonPrefixes = listing.getCommonPrefixes();

        // 空目录：没有子项，或只有目录本身的占位对象
        if (objectSummaries.size() <= 1 && commonPrefixes.size() == 0) {
            // No entries means an empty directory; a single entry counts as empty only when it is
            // the directory's own placeholder key, e.g. listing "a/b/" that yields just "a/b/".
            if (objectSummaries.size() != 1) {
                return new EmptyDirIterator();
            } else {
                S3ObjectSummary s3ObjectSummary = objectSummaries.get(0);
                if(decodeKey(s3ObjectSummary.getKey()).equals(path) && path.endsWith("/")){
                    return new EmptyDirIterator();
                }
            }
        }

        // The encoding settings are passed on so the iterator decodes keys the same way decodeKey
        // does.
        return new S3FileIterator(s3Client, listing, encodingType, environmentEncoding);
    }

    /**
     * Bucket names come back sorted because a TreeSet is used; errors propagate to the caller.
     */
    @Override
    public Set<String> listBuckets() {
        List<Bucket> bucketList = s3Client.listBuckets();
        Set<String> bucketSet = new TreeSet<>();
        bucketList.forEach(bucket -> bucketSet.add(bucket.getName()));
        return bucketSet;
    }

    @Override
    public String getStorageUuid() {
        return storageConfig.getStoUuid();
    }

    /**
     * Uploads size bytes from inputStream to bucket/path, with user metadata, content type, an
     * optional source-derived ACL and an optional ACL string on the object. size sets the content
     * length, picks single put or multipart, and drives the part arithmetic and the read loop.
     */
    @Override
    public void write(InputStream inputStream, String bucket, String path, long size,
                      Map<String, String> metaData,
                      RuleStatus status, WriteParams writeParams) throws Exception {
        try {
            ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setContentLength(size);
            // A null metaData leaves only the content length set.
            if (metaData != null) {
                metaData.forEach((k, v) -> {
                    // archiveAttrs is stored Base64-encoded, and contentType becomes the real
                    // Content-Type header rather than user metadata; other keys pass through
                    // unchanged.
                    if (k.equals("archiveAttrs")) {
                        objectMetadata.addUserMetadata(k, Encoder.GetInstance().EncodeBASE64(v));
                    } else if (k.equals("contentType")) {
                        objectMetadata.setContentType(v);
                    } else {
                        objectMetadata.addUserMetadata(k, v);
                    }
                });
            }

            // This only fills a gap: a contentType entry from metaData always wins over the guess
            // from the path.
            if(syncLocalContentType){
                if( objectMetadata.getContentType()==null ){
                    String contentType =StorageOperator.getContentType(path) ;
                    objectMetadata.setContentType(contentType);
                }
            }

            // The buffered stream is what gets closed in finally, whether or not the upload
            // succeeds.
            if (!(inputStream instanceof BufferedInputStream)) {
                inputStream = new BufferedInputStream(inputStream);
            }

            inputStream = EncryptUtils.getCipherInputStream(inputStream, writeParams);

            // A stream exactly one part long already takes the multipart path; shorter ones go
            // through a single putObject.
            if (size >= partSizeBytes) {
                List<PartETag> partETags = new ArrayList<>();
                AtomicInteger partNum = new AtomicInteger(0);
                AtomicInteger runningThread = new AtomicInteger(0);
                AtomicInteger successPartNum = new AtomicInteger(0);
                // Each part is read fully into its own buffer before being handed to the uploader.
                byte[] buff = new byte[partSizeBytes];
                // part总数
                int partSum;
                // Ceiling division, e.g. 20 MiB with 8 MiB parts gives 2 full parts plus a 4 MiB
                // one, so partSum is 3.
                if (size % partSizeBytes == 0) {
                    partSum = (int) (size/partSizeBytes);
                } else {
                    partSum = (int) (size/partSizeBytes) + 1;
                }

                // Part numbers already stored on the server from an earlier attempt; the loop
                // below skips them.
                Set<Integer> successPartsSet = new HashSet<>(partSum);
                File checkpoint = new File(writeParams.getCheckpointPath());
                String uploadId;

                // No checkpoint means a fresh upload; initMultipartUpload writes the new upload id
                // to the checkpoint when checkpoints are enabled.
                if (!checkpoint.exists()) {
                    uploadId = initMultipartUpload(bucket, path, objectMetadata, checkpoint, writeParams.getAclString());
                } else {
                    String uploadIdInCheckpoint;
                    // The first line of the checkpoint file is the upload id written there by
                    // initMultipartUpload.
                    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Files.newInputStream(checkpoint.toPath())))){
                        uploadIdInCheckpoint = bufferedReader.readLine();
                    }
                    ListPartsRequest request = new ListPartsRequest(bucket, path, uploadIdInCheckpoint);
                    PartListing result = null;
                    try {
                        increaseQuestCount();
                        result = s3Client.listParts(request);
                    } catch (Exception e) {
                        increaseQuestFailCount();
                        logger.info("no such uploadId, uploadId = {}", uploadIdInCheckpoint);
                    }
                    // A stored part is reused only when its size equals the size that part number
                    // must have for this object, so a leftover part of a different length is sent
                    // again. Reused parts count toward successPartNum and contribute their ETags.
                    if (result != null) {
                        uploadId = result.getUploadId();
                        result.getParts().forEach(part -> {
                            if (part.getSize() == StorageOperator.wholePartSize(part.getPartNumber(), partSum, size, partSizeBytes)) {
                                successPartsSet.add(part.getPartNumber());
                                successPartNum.incrementAndGet();
                                partETags.add(new PartETag(part.getPartNumber(), part.getETag()));
                            }
                        });
                    } else {
                        // The stored upload id is unknown to the server, so the stale checkpoint
                        // is removed and a new upload started, which writes a new checkpoint.
                        if (checkpoint.exists()) {
                            checkpoint.delete();
                        }
                        uploadId = initMultipartUpload(bucket, path, objectMetadata, checkpoint, writeParams.getAclString());
                    }
                }
                // Parts are sent on this executor, so this thread can go on reading the next part
                // while earlier ones are uploading.
                ThreadPoolExecutor partUploadPool = Utils.initPool(1, 1, 1,
                        "partUpload-" + Thread.currentThread().getName());

                long offset = 0;
                boolean stop = false;
                // offset counts bytes consumed from the stream, whether skipped or read; the loop
                // ends when it reaches size or the rule is stopped.
                while (offset < size) {
                    // Tasks already queued also check the stop flag and return without uploading,
                    // so a stop always ends in the failure branch below.
                    if (status.getStatus() == DtoConstant.RULE_STATUS_STOP) {
                        stop = true;
                        break;
                    }
                    int partOffset = 0;
                    int readLen = 0;
                    long already = 0;
                    // 上传第几块
                    final int partNumber = partNum.incrementAndGet();
                    // Part numbers start at 1 and follow stream order, so part n begins at byte
                    // (n-1)*partSizeBytes.
                    if (successPartsSet.contains(partNumber)) {
                        // 如果不使用加密，就只要skip即可
                        if (writeParams.getEncryptMode() == DtoConstant.ENCRYPT_NO) {
                            // Without encryption a stored part can simply be skipped; skip may
                            // return fewer bytes than asked, hence the loop until a whole part is
                            // passed.
                            if (size - offset >= partSizeBytes) {
                                while (already != partSizeBytes) {
                                    long skip = inputStream.skip(partSizeBytes - already);
                                    already += skip;
                                    offset += skip;
                                }
                            } else {
                                // The last, shorter part needs no skipping because nothing is read
                                // after it; offset is only advanced to end the loop.
                                long readOffset = size - offset;
                                offset += readOffset;
                            }
                            continue;
                        } else {
                            // 使用加密，还是要读
                            while (partOffset != partSizeBytes && readLen != -1) {
                                // With encryption the bytes still pass through the cipher stream
                                // so that its position stays in step; the stored part is read into
                                // the buffer and discarded.
                                readLen = inputStream.read(buff, partOffset, partSizeBytes - partOffset);
                                if (readLen != -1) {
                                    partOffset += readLen;
                                    offset += readLen;
                                }
                            }
                            continue;
                        }
                    }

                    // read may return fewer bytes than asked, so this loops until the buffer is
                    // full or the stream ends; partOffset ends as the part's length, short only
                    // for the last part.
                    while (partOffset != partSizeBytes && readLen != -1) {
                        readLen = inputStream.read(buff, partOffset, partSizeBytes - partOffset);
                        if (readLen != -1) {
                            partOffset += readLen;
                            offset += readLen;
                        }
                    }

                    // The task captures this buffer and length; buff is replaced after submission
                    // so the next read cannot overwrite bytes still waiting to be sent.
                    final byte[] needUpload = buff;
                    final int needUploadLen = partOffset;
                    Runnable upPartTask = () -> {
                        try {
                            // Parts queued before a stop are dropped here, which leaves
                            // successPartNum short and makes write fail.
                            if (status.getStatus() == DtoConstant.RULE_STATUS_STOP) {
                                return;
                            }

                            // 如果已经传过的块
                            if (successPartsSet.contains(partNumber)) {
                                return;
                            }

                            // The stream spans the whole buffer, but withPartSize limits the
                            // request to needUploadLen bytes, which matters for the shorter last
                            // part.
                            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(needUpload);
                            UploadPartRequest upPartReq = new UploadPartRequest().withBucketName(bucket)
                                    .withKey(path)
                                    .withInputStream(byteArrayInputStream)
                                    .withPartNumber(partNumber)
                                    .withUploadId(uploadId)
                                    .withPartSize(needUploadLen);

                            // A failed part is counted as a failed request and its exception ends
                            // the task; the part is then missing from successPartNum, which the
                            // check after the loop reports.
                            UploadPartResult upPartRes = null;
                            try {
                                increaseQuestCount();
                                upPartRes = s3Client.uploadPart(upPartReq);
                            } catch (Exception e) {
                                increaseQuestFailCount();
                                throw e;
                            }
                            // Only a successful upload adds its ETag and counts as a success.
                            partETags.add(upPartRes.getPartETag());
                            successPartNum.incrementAndGet();
                        } finally {
                            runningThread.decrementAndGet();
                        }
                    };
                    // Incremented before execute and decremented in the task's finally, so the
                    // wait below cannot end before every submitted task has finished.
                    runningThread.incrementAndGet();
                    partUploadPool.execute(upPartTask);

                    buff = new byte[partSizeBytes];
                }
                // 等待上传完毕
                while (runningThread.get() != 0) {
                    TimeUnit.MILLISECONDS.sleep(100);
                }
                // Reached only once the 100 ms polling loop sees no running task, so every part
                // result is final here.
                partUploadPool.shutdown();
                // partNum counts every part number visited, skipped or uploaded, and
                // successPartNum counts reused plus newly uploaded parts, so the two differ
                // whenever a part failed or was dropped after a stop.
                if (stop || successPartNum.get() != partNum.get()) {
                    // With checkpoints enabled the upload is left open so the next attempt can
                    // reuse its parts through the checkpoint; otherwise it is aborted, releasing
                    // the stored parts.
                    if (!enableCheckpoint) {
                        AbortMultipartUploadRequest abortMultipartUploadRequest = new AbortMultipartUploadRequest(bucket, path, uploadId);
                        try {
                            increaseQuestCount();
                            s3Client.abortMultipartUpload(abortMultipartUploadRequest);
                        } catch (Exception e) {
                            increaseQuestFailCount();
                            throw e;
                        }
                    }
                    throw new RuntimeException(String.format("Failed to upload '%s:%s', expected number of upload parts: %d, actual number of upload parts: %d",
                                                             bucket, path, partNum.get(), successPartNum.get()));
                }

                // Completion joins the reused and newly uploaded parts, identified by their ETags,
                // into the final object.
                CompleteMultipartUploadRequest completeRequest = new CompleteMultipartUploadRequest()
                        .withBucketName(bucket)
                        .withKey(path)
                        .withUploadId(uploadId)
                        .withPartETags(partETags);
                try {
                    increaseQuestCount();
                    s3Client.completeMultipartUpload(completeRequest);
                } catch (Exception e) {
                    increaseQuestFailCount();
                    throw e;
                }
                // The checkpoint is removed only after a successful completion; on any failure
                // above it stays for the next attempt.
                if (checkpoint.exists()) {
                    checkpoint.delete();
                }
            } else {
                // The source-derived ACL is set first and the ACL string second, so a non-blank
                // aclString replaces it.
                PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, path, inputStream, objectMetadata);
                setAccessControlList(bucket, putObjectRequest);
                setAccessControlList(putObjectRequest, writeParams.getAclString());
                try {
                    increaseQuestCount();
                    s3Client.putObject(putObjectRequest);
                } catch (Exception e) {
                    increaseQuestFailCount();
                    throw e;
                }
            }
        } finally {
            // Runs for both paths and on failure; srcFileStatus is cleared so the next write does
            // not inherit this file's source ACL.
            if (inputStream != null) {
                inputStream.close();
            }
            this.srcFileStatus = null;
        }
    }

    /**
     * Returns the object's content together with its user metadata, content type and length; the
     * content stream is handed over open, wrapped with the S3Object it came from.
     */
    @Override
    public OpenRes open(String bucket, String path) {
        GetObjectRequest req = new GetObjectRequest(bucket, path);
        S3Object object = null;
        try {
            increaseQuestCount();
            object = s3Client.getObject(req);
        } catch (Exception e) {
            logger.error("open failed, bucket = {}, path = {}", bucket, path);
            increaseQuestFailCount();
            throw e;
        }
        return new OpenRes(new AutoCloseObjectInputStream(object, object.getObjectContent()),
                object.getObjectMetadata().getUserMetadata(),
                object.getObjectMetadata().getContentType(),
                object.getObjectMetadata().getContentLength());
    }

    /**
     * Returns null when the metadata request fails with an AmazonS3Exception, such as a missing
     * key; other exceptions propagate. The ETag is stored as the checksum, and a dto-md5 user
     * metadata value, if present, as the MD5.
     */
    @Override
    public I2DtoFileStatus getFileStatus(String bucket, String path, boolean getChecksum) {
        I2DtoFileStatus fileStatus = null;
        try {
            GetObjectMetadataRequest req = new GetObjectMetadataRequest(bucket, path);
            increaseQuestCount();
            ObjectMetadata objectMetadata = s3Client.getObjectMetadata(req);
            fileStatus = new I2DtoFileStatus();
            boolean isDir = false;
            // Searching for '/' from the second-last character ignores a trailing slash: "a/b/c/"
            // gives "c/", trimmed to "c" and marked a directory, while "a/b.txt" gives "b.txt".
            String name = path.substring(path.lastIndexOf("/", path.length() - 2) + 1);
            if (name.endsWith("/")) {
                name = name.substring(0, name.length()-1);
                isDir = true;
            }
            fileStatus.setName(name);
            fileStatus.setPath(path);
            fileStatus.setDirectory(isDir);
            fileStatus.setLength(objectMetadata.getContentLength());
            fileStatus.setModifyTime(objectMetadata.getLastModified().getTime());
            fileStatus.setChecksum(objectMetadata.getETag());
            String md5 = objectMetadata.getUserMetadata().get("dto-md5");
            if(StringUtils.isNotBlank(md5)){
                fileStatus.setMd5(md5);
            }
        } catch (AmazonS3Exception e) {
            if(logger.isDebugEnabled()){
                logger.debug(e.getLocalizedMessage(), e);
            }
        } catch (Exception e) {
            throw e;
        }

        return fileStatus;
    }

    /**
     * 获取遍历文件一页的数据
     *  @param bucketName 桶，无法遍历所有桶，只能遍历指定的桶
     * @param path 遍历的路径
     */
    @Override
    public PageListFileRes listObjectByPage(String bucketName, String path, String marker) {
        // Returns one page of the immediate children of path, with names relative to path, plus
        // the marker for the next page.
        PageListFileRes pageListFileRes = new PageListFileRes();
        ArrayList<ListFileVO> files = new ArrayList<>();
        pageListFileRes.setFiles(files);

        // A null path lists the bucket root.
        if(path == null){
            path = "";
        }

        ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
                .withBucketName(bucketName)
                .withDelimiter("/")
                .withPrefix(path)
                .withMaxKeys(MAX_KEY);

        if(StringUtils.isNotBlank(marker)){
            listObjectsRequest.withMarker(marker);
        }

        if (ENCODING_TYPE_URL.equals(encodingType)) {
            listObjectsRequest.setEncodingType(encodingType);
        } else if (ENCODING_TYPE_DISABLE.equals(encodingType)) {
            listObjectsRequest.setEncodingType("");
        }

        ObjectListing objectListing = s3Client.listObjects(listObjectsRequest);
        List<String> commonPrefixes = objectListing.getCommonPrefixes();
        for (String commonPrefix : commonPrefixes) {
            // Prefixes are decoded before the path length is cut off, e.g. prefix "docs/img/"
            // under path "docs/" becomes "img/" and is flagged as a directory.
            String replaceCommonPrefix = decodeKey(commonPrefix).substring(path.length());
            files.add(new ListFileVO(replaceCommonPrefix, true));
        }
        for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
            //过滤掉本节点
            String key = decodeKey(objectSummary.getKey());
            // The directory's own placeholder object is not reported as its own child.
            if(key.equals(path)){
                continue;
            }

            files.add(new ListFileVO(key.substring(path.length()), false));
        }
        // The listing's NextMarker is passed back unchanged for the caller's next page request.
        pageListFileRes.setMarker(objectListing.getNextMarker());
        return pageListFileRes;
    }

    /**
     * If listing buckets fails for any reason, falls back to the single default_bucket from
     * SystemConfig, or returns null when that is unset.
     */
    @Override
    public List<String> getAllBucket() {
        try{
            List<Bucket> allBucket = s3Client.listBuckets();
            List<String> res = new ArrayList<>(allBucket.size());
            allBucket.forEach(bucket -> res.add(bucket.getName()));
            return res;
        }catch (Exception e){
            String defaultBucket = SystemConfig.getInstance().getConfigByKey("default_bucket");
            if (defaultBucket != null && !defaultBucket.isEmpty()) {
                List<String> res = new ArrayList<>(1);
                res.add(defaultBucket);
                return res;
            }
            return null;
        }
    }

    /**
     * Removes the object; errors are counted and rethrown.
     */
    @Override
    public void deleteFile(String bucket, String path) {
        try {
            increaseQuestCount();
            s3Client.deleteObject(bucket, path);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
    }

    /**
     * Any error, including permission or network problems, is logged and answered as false, so
     * callers cannot tell a failure from absence.
     */
    @Override
    public boolean doesObjectExist(String bucket, String path) {
        try {
            increaseQuestCount();
            return s3Client.doesObjectExist(bucket, path);
        } catch (Exception e) {
            increaseQuestFailCount();
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, S3OStorageOperator.class.getName()));
            return false;
        }
    }

    /**
     * Copies bucket/path from this store back to srcPath: a local file when storageOperator is
     * null, otherwise srcBucket on that operator with a fresh RuleStatus and WriteParams. Returns
     * 0 on success and 3005 on any exception, which is logged instead of thrown.
     */
    @Override
    public int revertFile(String srcBucket, String srcPath,
                          String bucket ,String path, StorageOperator storageOperator) {

        int ret = 0;
        try {
            // read data from s3
            S3Object s3Object = s3Client.getObject(new GetObjectRequest(bucket, path));
            InputStream in = s3Object.getObjectContent();
            long fileLen = s3Object.getObjectMetadata().getContentLength();
            // write to local, or to the source storage if given
            if (storageOperator == null) {
                FileUtil.writeToLocal(in, srcPath, fileLen, null);
            } else {
                storageOperator.write(in, srcBucket, srcPath, fileLen, null, new RuleStatus(), new WriteParams());
            }
        } catch (Exception ex) {
            logger.error("Failure of reverting file from s3, bucketName=" + bucket +
                    ", srcFile=" + srcPath + ", destPath=" + path);
            logger.error(I2ExceptionUtils.filterExceptionMsg(
                    ex, S3OStorageOperator.class.getName()));
            ret = 3005;
        }

        return ret;
    }

    /**
     * Probes whether the store keeps user metadata by uploading a local test file, setting a
     * "smart" metadata value, reading it back and deleting the object. destPath is "bucket:/dir/",
     * e.g. "bk:/data/" yields bucket "bk" and key "data/i2dtotestfile.txt".
     */
    @Override
    public boolean supportUserMetaData(String destPath) {
        String bucket = "";
        String filePath = "";
        try {
            // 解析目的路径
            int index = destPath.indexOf(":/");
            // Without ":/" at index 1 or later, bucket and key stay empty strings.
            if (index > 0) {
                bucket = destPath.substring(0, index);
                filePath = destPath.substring(index + 2) + "i2dtotestfile.txt";
            }

            // 测试并生成一个目的文件
            File file = new File("./temp/i2dtotestfile.txt");

            // 上传测试文件
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, filePath, file);
            // PutObjectResult是返回对象.里面带了etag字段返回,获取为null,则认为上传失败
            PutObjectResult putObjectVersionResult = s3Client.putObject(putObjectRequest);

            // A null ETag on the put result is taken as a failed upload.
            String md5 = putObjectVersionResult.getETag();

            if (md5 == null) {
                return false;
            }

            // 尝试测试userdata
            String dataString = String.valueOf(file.lastModified());

            // The value is the test file's modification time as text, so a round trip through
            // setUserMetaData and getUserMetaData must return the same string.
            setUserMetaData(bucket, filePath, "smart", dataString);

            String res = getUserMetaData(bucket, filePath, "smart");

            // The test object is deleted before the comparison, but not when an earlier step
            // throws.
            deleteFile(bucket, filePath);

            if (!dataString.equals(res)) {
                return false;
            }

            return true;
        } catch (Exception ex) {
            logger.error("Failure of testing whether support userMeta for s3, bucketName=" + bucket + ", srcFile=" + filePath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, this.getClass().getName()));
            return false;
        }
    }

    /**
     * Reads one user metadata value through a metadata request; errors are counted and rethrown.
     */
    @Override
    public String getUserMetaData(String bucket, String filePath, String key) {
        ObjectMetadata objectResult = null;
        try {
            increaseQuestCount();
            objectResult = s3Client.getObjectMetadata(bucket, filePath);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        return objectResult.getUserMetaDataOf(key);
    }

    /**
     * Adds or replaces one user metadata entry by copying the object onto itself with new
     * metadata, since S3 metadata cannot be edited in place. Existing entries are kept because the
     * current metadata is read first and extended.
     */
    @Override
    public void setUserMetaData(String bucket, String filePath, String key, String value) {
        // 捞出当前的值
        ObjectMetadata objectResult = null;
        try {
            increaseQuestCount();
            objectResult = s3Client.getObjectMetadata(bucket, filePath);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }

        // 设置为当前的值
        objectResult.addUserMetadata(key, value);

        // 通过copy对象自身来更新元数据
        CopyObjectRequest copyRequest = new CopyObjectRequest(bucket, filePath, bucket, filePath).withSourceBucketName(bucket).withSourceKey(filePath)
                .withNewObjectMetadata(objectResult);
        // The self-copy replaces the object's stored metadata with objectResult; errors from it
        // propagate to the caller.
        s3Client.copyObject(copyRequest);

    }

    /**
     * Reads the Content-Type through a metadata request; errors are counted and rethrown.
     */
    @Override
    public String getContentType(String bucket, String filePath){
        ObjectMetadata objectMetadata = null;
        try {
            increaseQuestCount();
            objectMetadata = s3Client.getObjectMetadata(bucket, filePath);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        return objectMetadata.getContentType();
    }

    /**
     * After shutdown this operator can issue no further requests.
     */
    @Override
    public void close() {
        if (s3Client != null) {
            s3Client.shutdown();
        }
    }

    /**
     * Queues one source file per non-blank line of a file-list object at fileListPath in
     * srcBucket. Each line is a key in the source bucket, looked up through srcStorageOperator so
     * that size and times are known where possible.
     */
    @Override
    public void loadFileListing(String srcBucket, String fileListPath, SyncPathMapper pathMapper, QueueManager queueManager,
                                String ruleId, RuleStatus status, StorageOperator srcStorageOperator) {
        S3Object object = s3Client.getObject(srcBucket, fileListPath);
        // The source bucket is the fourth '/'-separated segment, e.g. "a/b/c/src-bucket/list.txt"
        // gives "src-bucket"; shorter paths leave it empty.
        String[] split = fileListPath.split("/");
        String bucket = "";
        // 文件清单路径的第4段为源桶
        if(split.length > 3 && split[3] != null){
            bucket = split[3];
        }
        // The reader uses the platform default charset. Any error while reading or queueing is
        // logged and ends the scan early; files queued before it stay queued.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(object.getObjectContent()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (StringUtils.isNotBlank(line)) {
                    // 从源存储获取文件信息，获取不到时只用路径构造
                    I2DtoFileStatus fileStatus = srcStorageOperator.getFileStatus(bucket, line, false);
                    // A key the source cannot describe is still queued, with path and name taken
                    // from the line alone.
                    if (fileStatus == null) {
                        fileStatus = new I2DtoFileStatus();
                        fileStatus.setPath(line);
                        if (line.contains("/")) {
                            fileStatus.setName(line.substring(line.lastIndexOf("/") + 1));
                        } else {
                            fileStatus.setName(line);
                        }
                    }
                    // Each file gets its own mapper with an empty source path and the bucket from
                    // the list path; the target settings are copied from pathMapper.
                    SyncPathMapper syncPathMapper = new SyncPathMapper();
                    syncPathMapper.setSrcStorage(pathMapper.getSrcStorage());
                    syncPathMapper.setTargetStorage(pathMapper.getTargetStorage());
                    syncPathMapper.setSrcPath("");
                    syncPathMapper.setTargetPath(pathMapper.getTargetPath());
                    syncPathMapper.setSrcBucket(bucket);
                    syncPathMapper.setTargetBucket(pathMapper.getTargetBucket());
                    fileStatus.setPathMapper(syncPathMapper);
                    // Scan counters grow before the file is queued, adding the file's length to
                    // the byte total.
                    status.getScanFileCount().incrementAndGet();
                    status.getTotalBytes().addAndGet(fileStatus.getLength());
                    queueManager.addSrc(ruleId, fileStatus);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Creates a zero-byte object at targetPath as an empty-directory marker. When the source store
     * is also S3, its ACL is the source bucket ACL merged with the target bucket ACL; for other
     * sources no ACL is set on the request.
     */
    @Override
    public void createEmptyDir(StorageConfig srcStorage, String srcBucket, String targetBucket, String targetPath) {
        ObjectMetadata metadata = new ObjectMetadata();
        // 设置对象大小为0
        metadata.setContentLength(0);

        // 创建一个空的输入流
        InputStream emptyContent = new ByteArrayInputStream(new byte[0]);

        // 创建PutObjectRequest对象
        PutObjectRequest putObjectRequest = new PutObjectRequest(targetBucket, targetPath, emptyContent, metadata);

        // The source operator is borrowed from the pool and always returned in finally, even if
        // reading an ACL throws.
        StorageOperator srcStorageOperator = StorageOperatorPool.getInstance().getStorageOperator(srcStorage);
        try {
            if (srcStorageOperator instanceof S3OStorageOperator) {
                AccessControlList srcBucketAcl = null;
                try {
                    increaseQuestCount();
                    srcBucketAcl = ((S3OStorageOperator) srcStorageOperator).getS3Client().getBucketAcl(srcBucket);
                } catch (Exception e) {
                    increaseQuestFailCount();
                    throw e;
                }
                AccessControlList targetBucketAcl = null;
                try {
                    increaseQuestCount();
                    targetBucketAcl = s3Client.getBucketAcl(targetBucket);
                } catch (Exception e) {
                    increaseQuestFailCount();
                    throw e;
                }
                // The target's canonical grantee and owner replace the source's, as done in
                // getAccessControlList.
                AccessControlList accessControlList = getAccessControlList(srcBucketAcl, targetBucketAcl);
                putObjectRequest.setAccessControlList(accessControlList);
            }
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(srcStorageOperator);
        }

        // 上传空对象
        try {
            increaseQuestCount();
            s3Client.putObject(putObjectRequest);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
    }

    /**
     * Rebuilds the source grants for the target account: every canonical grantee in the source
     * becomes the first canonical grantee found in the target, other grantee types are copied, and
     * the owner is the target's. E.g. source {canonical A: FULL_CONTROL, AllUsers: READ} with
     * target canonical B gives {B: FULL_CONTROL, AllUsers: READ}.
     */
    private AccessControlList getAccessControlList(AccessControlList srcBucketAcl, AccessControlList targetBucketAcl) {
        List<Grant> srcList = srcBucketAcl.getGrantsAsList();
        List<Grant> targetList = targetBucketAcl.getGrantsAsList();

        AccessControlList accessControlList = new AccessControlList();

        Grantee grantee = null;
        // 找到targetAcl中的CanonicalGrantee，用它替换sourceAcl中的CanonicalGrantee
        for (Grant targetGrantee : targetList) {
            // Only the first canonical grantee is used; if the target has none, source canonical
            // grantees are copied unchanged.
            if (targetGrantee.getGrantee() instanceof CanonicalGrantee) {
                grantee = targetGrantee.getGrantee();
                break;
            }
        }

        for (Grant srcGrantee: srcList) {
            if (grantee != null && srcGrantee.getGrantee() instanceof CanonicalGrantee) {
                accessControlList.grantPermission(grantee, srcGrantee.getPermission());
            } else {
                accessControlList.grantPermission(srcGrantee.getGrantee(),srcGrantee.getPermission());
            }
        }
        // owner使用目标的owner
        accessControlList.setOwner(targetBucketAcl.getOwner());

        // 没有可用的授权时沿用目标的授权
        if (accessControlList.getGrantsAsList().isEmpty()) {
            // If the source had no grants at all, the target bucket's own grants are used so the
            // object is not left without any.
            accessControlList.grantAllPermissions(targetBucketAcl.getGrantsAsList().toArray(new Grant[0]));
        }

        return accessControlList;
    }

    /**
     * Exposed so another operator can read ACLs through this store's client.
     */
    public AmazonS3 getS3Client() {
        return s3Client;
    }

    /**
     * Must be called before write for the source object's ACL to be copied; write clears it
     * afterwards.
     */
    @Override
    public void setSrcFileStatus(I2DtoFileStatus srcFileStatus) {
        this.srcFileStatus = srcFileStatus;
    }

    /**
     * Either counter may be null, which turns that count off.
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
     * Copies the source object's ACL, merged with the target bucket's ACL via
     * getAccessControlList, onto a put or multipart-init request. Runs only when setSrcFileStatus
     * supplied a file and sync_acl is on; the object ACL is read with the source operator's client
     * using the file's source bucket and path.
     */
    private void setAccessControlList(String bucket, AmazonWebServiceRequest request){
        if (srcFileStatus != null && syncAcl) {
            StorageOperator sourceStorageOperator = StorageOperatorPool.getInstance().getStorageOperator(srcFileStatus.getPathMapper().getSrcStorage());
            try {
                // Non-S3 sources have no object ACL to read, so the request keeps whatever ACL it
                // had.
                if (sourceStorageOperator instanceof S3OStorageOperator) {
                    AccessControlList sourceBucketAcl = null;
                    GetObjectAclRequest getObjectAclRequest = new GetObjectAclRequest(srcFileStatus.getPathMapper().getSrcBucket(), srcFileStatus.getPath());
                    try {
                        increaseQuestCount();
                        sourceBucketAcl = ((S3OStorageOperator) sourceStorageOperator).getS3Client().getObjectAcl(getObjectAclRequest);
                    } catch (Exception e) {
                        increaseQuestFailCount();
                        throw e;
                    }
                    AccessControlList targetBucketAcl = null;
                    try {
                        increaseQuestCount();
                        targetBucketAcl = s3Client.getBucketAcl(bucket);
                    } catch (Exception e) {
                        increaseQuestFailCount();
                        throw e;
                    }
                    AccessControlList accessControlList = getAccessControlList(sourceBucketAcl, targetBucketAcl);
                    // Other request types are left untouched.
                    if (request instanceof PutObjectRequest) {
                        ((PutObjectRequest) request).setAccessControlList(accessControlList);
                    } else if (request instanceof InitiateMultipartUploadRequest) {
                        ((InitiateMultipartUploadRequest) request).setAccessControlList(accessControlList);
                    }
                }
            } finally {
                // The pooled operator is returned even when an ACL request throws.
                StorageOperatorPool.getInstance().putStorageOperator(sourceStorageOperator);
            }
        }
    }

    /**
     * Starts a multipart upload with the given metadata, source ACL and ACL string and returns its
     * id. With checkpoints enabled the id is written as the only line of the checkpoint file,
     * creating parent directories first; write reads it back on the next attempt.
     */
    private String initMultipartUpload(String bucket,
                                     String path,
                                     ObjectMetadata objectMetadata,
                                     File checkpoint,
                                     String aclString) throws IOException {
        // 创建一个分块上传的请求
        InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucket, path, objectMetadata);
        setAccessControlList(bucket, initRequest);
        setAccessControlList(initRequest, aclString);

        // 进行初始化分块上传的请求
        InitiateMultipartUploadResult initResult = null;
        try {
            increaseQuestCount();
            initResult = s3Client.initiateMultipartUpload(initRequest);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }

        // 获取上传的id
        String uploadId = initResult.getUploadId();
        if (enableCheckpoint) {
            if (!checkpoint.getParentFile().exists()) {
                checkpoint.getParentFile().mkdirs();
            }
            try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(checkpoint.toPath())))) {
                bufferedWriter.write(uploadId);
                bufferedWriter.newLine();
            }
        }

        return uploadId;
    }

    /**
     * Building a file status from a log line is not supported here; always returns null.
     */
    @Override
    public I2DtoFileStatus getFileStatusFromLog(String log, SyncPathMapper pathMapper) {
        return null;
    }

    /**
     * Serialises the object's ACL as JSON for resolveAclString: each grant is paired with its
     * grantee's class name, and the owner and requester-charged flag are added.
     */
    @Override
    public String getObjectAclString(String bucket, String path) {
        GetObjectAclRequest request = new GetObjectAclRequest(bucket, path);
        String aclString = null;
        AccessControlList objectAcl = null;
        try {
            increaseQuestCount();
            objectAcl = s3Client.getObjectAcl(request);
        } catch (Exception e) {
            increaseQuestFailCount();
            throw e;
        }
        if (objectAcl != null) {
            List<Grant> grantList = objectAcl.getGrantsAsList();
            List<S3AclGrantWithGranteeType> grantWithGranteeTypeList = new LinkedList<>();
            for (Grant grant : grantList) {
                // Class.toString gives "class " plus the fully qualified name, which is exactly
                // what the switch in resolveAclString matches.
                String type = grant.getGrantee().getClass().toString();
                grantWithGranteeTypeList.add(new S3AclGrantWithGranteeType(grant, type));
            }
            S3AclDTO s3AclDTO = new S3AclDTO(grantWithGranteeTypeList, objectAcl.getOwner(), objectAcl.isRequesterCharged());
            aclString = JSONObject.toJSONString(s3AclDTO);
        }
        return aclString;
    }

    /**
     * Applies a JSON ACL from getObjectAclString to targetPath in the mapper's target bucket;
     * errors propagate to the caller.
     */
    @Override
    public void setAclByObjectAclString(I2DtoFileStatus fileStatus, String targetPath, String aclString) {
        s3Client.setObjectAcl(fileStatus.getPathMapper().getTargetBucket(), targetPath,
                resolveAclString(aclString));
    }

    /**
     * Applied after the source-derived ACL, so a non-blank aclString wins; a blank one leaves the
     * request untouched.
     */
    private void setAccessControlList(AmazonWebServiceRequest request, String aclString){
        if (StringUtils.isNotBlank(aclString)) {

            AccessControlList accessControlList = resolveAclString(aclString);

            if (request instanceof PutObjectRequest) {
                ((PutObjectRequest) request).setAccessControlList(accessControlList);
            } else if (request instanceof InitiateMultipartUploadRequest) {
                ((InitiateMultipartUploadRequest) request).setAccessControlList(accessControlList);
            }
        }
    }

    /**
     * Parses JSON holding grants, owner and requesterCharged back into an AccessControlList. A
     * grant whose granteeType is none of the three known class strings keeps a null grantee.
     */
    private AccessControlList resolveAclString(String aclString) {

        AccessControlList accessControlList = new AccessControlList();

        JSONObject jsonObject = JSONObject.parseObject(aclString);

        JSONArray grantList = jsonObject.getJSONArray("grants");
        for (int i = 0; i < grantList.size(); i++) {
            JSONObject grantJsonObject = grantList.getJSONObject(i);
            String granteeType = grantJsonObject.getString("granteeType");
            JSONObject grant = grantJsonObject.getJSONObject("grant");

            Grantee grantee = null;

            switch (granteeType) {
                case "class com.amazonaws.services.s3.model.CanonicalGrantee":
                    // Canonical grantees are rebuilt from their identifier and display name.
                    JSONObject granteeJson = grant.getJSONObject("grantee");
                    grantee = new CanonicalGrantee(granteeJson.getString("typeIdentifier"));
                    grantee.setIdentifier(granteeJson.getString("identifier"));
                    ((CanonicalGrantee) grantee).setDisplayName(granteeJson.getString("displayName"));
                    break;
                case "class com.amazonaws.services.s3.model.EmailAddressGrantee":
                    String emailAddress = grant.getString("grantee");
                    grantee = new EmailAddressGrantee(emailAddress);
                    break;
                case "class com.amazonaws.services.s3.model.GroupGrantee":
                    String groupUri = grant.getString("grantee");
                    // Group grantees may arrive as short names, which are mapped to their full
                    // URIs; any other value goes to parseGroupGrantee unchanged.
                    switch (groupUri) {
                        case "AllUsers":
                            groupUri = "http://acs.amazonaws.com/groups/global/AllUsers";
                            break;
                        case "AuthenticatedUsers":
                            groupUri = "http://acs.amazonaws.com/groups/global/AuthenticatedUsers";
                            break;
                        case "LogDelivery":
                            groupUri = "http://acs.amazonaws.com/groups/s3/LogDelivery";
                            break;
                        default:
                            break;
                    }

                    grantee = GroupGrantee.parseGroupGrantee(groupUri);
                    break;
                default:
                    break;
            }

            // Permission names are normalised to enum constants: the three camel-case forms get
            // their underscores back, e.g. "ReadAcp" to "READ_ACP", and the rest are upper-cased,
            // e.g. "Read" to "READ".
            String permission = grant.getString("permission");
            if ("FullControl".equals(permission)) {
                permission = "FULL_CONTROL";
            }
            if ("ReadAcp".equals(permission)) {
                permission = "READ_ACP";
            }
            if ("WriteAcp".equals(permission)) {
                permission = "WRITE_ACP";
            }

            accessControlList.grantPermission(grantee, Permission.parsePermission(permission.toUpperCase()));
        }
        // fastjson binds the owner object directly to the SDK Owner type.
        Owner owner = jsonObject.getJSONObject("owner").toJavaObject(Owner.class);
        accessControlList.setOwner(owner);
        Boolean requesterCharged = jsonObject.getBoolean("requesterCharged");
        accessControlList.setRequesterCharged(requesterCharged);

        return accessControlList;
    }

    /**
     * Undoes listing encoding: with "url" the key is URL-decoded in environmentEncoding, which
     * also turns '+' into a space; then with plus_sign_replace every remaining '+' becomes "%2B".
     * E.g. "a%2Bb" decodes to "a+b" and, with the flag, becomes "a%2Bb" again.
     */
    private String decodeKey(String key) {
        if (ENCODING_TYPE_URL.equals(encodingType)) {
            try {
                // An unknown charset name is logged and the key is returned undecoded.
                key = URLDecoder.decode(key, environmentEncoding);
            } catch (UnsupportedEncodingException e) {
                logger.error(e.getMessage(), e);
            }
        }

        if (plusSignReplace) {
            key = key.replace("+", "%2B");
        }

        return key;
    }

    /**
     * Used by init only when SSL verification is switched off. Builds a TLS context whose trust
     * manager accepts any certificate chain, and a socket factory that accepts any host name; if
     * building fails it logs the error and returns null.
     */
    private SSLConnectionSocketFactory getTrustingSSLSocketFactory(){

        try {
            SSLContext ignoreVerifySSL = SSLContexts.custom().setProtocol("TLS").build();

            // 实现一个X509TrustManager接口，用于绕过验证
            X509TrustManager trustManager = new X509TrustManager() {
                public void checkClientTrusted(
                        java.security.cert.X509Certificate[] chain,
                        String authType) {
                }

                public void checkServerTrusted(
                        java.security.cert.X509Certificate[] chain,
                        String authType) {
                }

                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            ignoreVerifySSL.init(null, new TrustManager[] { trustManager },
                    RandomTools.getSecureRandom());

            // 创建一个SSLConnectionSocketFactory对象，用于与HttpClient对象一起使用
            return new SSLConnectionSocketFactory(ignoreVerifySSL, (s, sslSession) -> true);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }

    }

}
