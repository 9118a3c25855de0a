/*
 * Moves objects to and from an OSS object store through the OSS client that init builds from the
 * storage config and system settings; every operation on this class goes through that client.
 * Writes below one part size go up in a single put. Larger writes use a multipart upload whose
 * upload id can be kept in a checkpoint file, so a later write of the same object resumes and
 * sends only the parts still missing. Listing, metadata, archive restore and storage-class changes
 * are single requests or short polling loops. Most requests bump the shared request and failure
 * counters when those were supplied through setQuestCount.
 */
package com.i2.dtov2.storage.operator;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.AbortMultipartUploadRequest;
import com.aliyun.oss.model.Bucket;
import com.aliyun.oss.model.CannedAccessControlList;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.CopyObjectRequest;
import com.aliyun.oss.model.GenericRequest;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.ListPartsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectAcl;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.ObjectPermission;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.PartListing;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.RestoreConfiguration;
import com.aliyun.oss.model.RestoreJobParameters;
import com.aliyun.oss.model.RestoreTier;
import com.aliyun.oss.model.StorageClass;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;
import com.i2.dto.sync.S3Operator;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.Utils;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.ListFileVO;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.iterator.EmptyDirIterator;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.i2.dtov2.storage.iterator.OssFileIterator;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阿里云OSS操作器
 *
 */
public class OssStorageOperator implements StorageOperator {

  private static final Logger logger = LoggerFactory.getLogger(OssStorageOperator.class);

  private final StorageConfig storageConfig;

  /**
   * Page size for every list request; OSS returns at most this many keys or prefixes per page.
   */
  private int MAX_KEY = 1000;

  /**
   * Part size in bytes. The config gives it in MiB and the constructor shifts it left by 20, so
   * "5" becomes 5,242,880.
   */
  private final int partSizeBytes;

  /**
   * Source of the current write, set through setSrcFileStatus and cleared at the end of each
   * write, so it only ever applies to the next write.
   */
  private I2DtoFileStatus srcFileStatus;

  private OSS ossClient;

  /**
   * Request counters shared with the caller; both stay null until setQuestCount runs, and the
   * increase methods do nothing while they are null.
   */
  private AtomicLong questCount;

  private AtomicLong questFailCount;

  /**
   * Defaults used when the matching system setting is empty: checkpoints on, ACL copy on, content
   * type from the file name off.
   */
  private boolean enableCheckpoint = true;

  private boolean syncAcl = true;

  private boolean syncLocalContentType = false;

  public OssStorageOperator(StorageConfig storageConfig) {
    this.storageConfig = storageConfig;
    // The shift must run before init, because write depends on this value. A non-numeric part size
    // throws here, before any client exists.
    this.partSizeBytes = Integer.parseInt(storageConfig.getPartsize()) << 20;
    this.init(this.storageConfig);
  }

  /**
   * 初始化阿里云OSS客户端
   *
   * @param storageConfig 存储配置信息
   */
  @Override
  public void init(StorageConfig storageConfig) {

    // Each of the three switches is on only when its setting parses to exactly 1. An empty setting
    // keeps the field's default, and a non-numeric one throws NumberFormatException.
    if (!SystemConfig.getInstance().getConfigByKey("enable_checkpoint").isEmpty()) {
      this.enableCheckpoint =
          Integer.parseInt(SystemConfig.getInstance().getConfigByKey("enable_checkpoint")) == 1;
    }

    if (!SystemConfig.getInstance().getConfigByKey("sync_acl").isEmpty()) {
      this.syncAcl = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("sync_acl")) == 1;
    }

    if (!SystemConfig.getInstance().getConfigByKey("sync_local_content_type").isEmpty()) {
      this.syncLocalContentType =
          Integer.parseInt(SystemConfig.getInstance().getConfigByKey("sync_local_content_type"))
              == 1;
    }

    ClientBuilderConfiguration configuration = new ClientBuilderConfiguration();
    // SSL verification is changed only when the config gives a non-blank value, so otherwise the
    // client builder's own default applies.
    if (StringUtils.isNotBlank(storageConfig.getSslVerify())) {
      configuration.setVerifySSLEnable(Boolean.parseBoolean(storageConfig.getSslVerify()));
    }
    // 创建OSSClient实例。
    this.ossClient =
        new OSSClientBuilder()
            .build(
                storageConfig.getEndpoint(),
                storageConfig.getAccesskey(),
                storageConfig.getDecryptedSecretkey(),
                configuration);
  }

  /**
   * 获取指定前缀下的文件列表
   *
   * @param bucket    存储桶名称
   * @param path      路径前缀
   * @param recursion 是否递归列出
   * @param marker    分页标记
   * @return 文件迭代器
   */
  @Override
  public I2DtoIterator listFiles(String bucket, String path, boolean recursion, String marker) {

    // A non-blank path without a trailing slash is first tried as one object. If the metadata
    // request fails, the path is treated as a directory and a slash is added, so "data/logs" lists
    // "data/logs/".
    if (!path.endsWith("/") && StringUtils.isNoneBlank(path)) {
      try {
        ObjectMetadata objectMetadata = this.ossClient.getObjectMetadata(bucket, path);
        return new SingletonFileIterator(I2DtoIterator.getI2DtoFileStatus(path,
            objectMetadata.getLastModified(), objectMetadata.getContentLength(),
            objectMetadata.getETag()));
      } catch (OSSException e) {
        // objectName is not end with /, and is not a file, add '/' to list
        path = path + "/";
      }
    }

    ListObjectsRequest request = new ListObjectsRequest(bucket);
    request.setPrefix(path);
    request.setMarker(marker);
    request.setMaxKeys(this.MAX_KEY);
    // Without recursion the "/" delimiter folds deeper keys into common prefixes, so only one
    // level is returned.
    if (!recursion) {
      request.setDelimiter("/");
    }
    ObjectListing objectListing;
    try {
      increaseQuestCount();
      objectListing = this.ossClient.listObjects(request);
    } catch (Exception e) {
      increaseQuestFailCount();
      throw e;
    }

    List<OSSObjectSummary> objectSummaries = objectListing.getObjectSummaries();
    List<String> commonPrefixes = objectListing.getCommonPrefixes();
    // An empty directory is reported when the page has no prefixes and either no objects or only
    // the marker object whose key equals the directory path itself, such as key "logs/" under
    // prefix "logs/".
    if (objectSummaries.size() <= 1 && commonPrefixes.isEmpty()) {
      if (objectSummaries.size() != 1) {
        return new EmptyDirIterator();
      } else {
        OSSObjectSummary ossObjectSummary = objectSummaries.get(0);
        if (ossObjectSummary.getKey().equals(path) && path.endsWith("/")) {
          return new EmptyDirIterator();
        }
      }

    }
    // The iterator receives the request as well as the first page, so it can go on from the page's
    // marker to fetch later pages.
    return new OssFileIterator(this.ossClient, objectListing, request);
  }

  @Override
  public Set<String> listBuckets() {
    List<Bucket> buckets = this.ossClient.listBuckets();
    // The TreeSet returns bucket names sorted and without duplicates, unlike getAllBucket, which
    // keeps the order the service gives.
    Set<String> bucketSet = new TreeSet<>();
    buckets.forEach(bucket -> bucketSet.add(bucket.getName()));
    return bucketSet;
  }

  @Override
  public String getStorageUuid() {
    return storageConfig.getStoUuid();
  }

  /**
   * 写入文件到阿里云OSS
   *
   * @param inputStream 输入流
   * @param bucket      存储桶名称
   * @param path        对象路径
   * @param size        文件大小
   * @param params      用户自定义参数
   */
  @Override
  public void write(
      InputStream inputStream,
      String bucket,
      String path,
      long size,
      Map<String, String> params,
      RuleStatus ruleStatus,
      WriteParams writeParams)
      throws Exception {
    try {
      ObjectMetadata metadata = new ObjectMetadata();
      metadata.setContentLength(size);
      if (params != null) {
        params.forEach(
            (key, value) -> {
              // The reserved key "contentType" becomes the object's content type; every other key
              // is stored as user metadata.
              if (key.equals("contentType")) {
                metadata.setContentType(value);
              } else {
                metadata.addUserMetadata(key, value);
              }
            });
      }

      // A content type guessed from the path is used only when the switch is on and the caller
      // gave none.
      if (this.syncLocalContentType && metadata.getContentType() == null) {
        String contentType = StorageOperator.getContentType(path);
        metadata.setContentType(contentType);
      }

      if (!(inputStream instanceof BufferedInputStream)) {
        inputStream = new BufferedInputStream(inputStream);
      }
      // 加密
      inputStream = EncryptUtils.getCipherInputStream(inputStream, writeParams);
      // Objects of at least one part size go multipart. With 5 MiB parts, an object of exactly 5
      // MiB is one multipart part, and a 4 MiB object is a single put.
      if (size >= this.partSizeBytes) {
        List<PartETag> eTags = new ArrayList<>();
        AtomicInteger partNum = new AtomicInteger(0);
        AtomicInteger runningThread = new AtomicInteger(0);
        AtomicInteger successPartNum = new AtomicInteger(0);
        byte[] buff = new byte[this.partSizeBytes];

        int partSum;
        // Number of parts rounded up. For example, 12 MiB with 5 MiB parts gives 12/5 = 2 with a
        // remainder, so 3 parts.
        if ((size % this.partSizeBytes) == 0) {
          partSum = (int) (size / this.partSizeBytes);
        } else {
          partSum = (int) (size / this.partSizeBytes) + 1;
        }

        Set<Integer> successPartsSet = new HashSet<>(partSum);

        // The checkpoint file holds the upload id on its first line. If it is missing, a new
        // upload starts, and initMultipartUpload writes the file when checkpoints are on.
        File checkpointFile = new File(writeParams.getCheckpointPath());
        String uploadId;
        if (!checkpointFile.exists()) {
          uploadId = initMultipartUpload(bucket, path, metadata, checkpointFile);
        } else {
          String line;
          try (BufferedReader reader =
                   new BufferedReader(new InputStreamReader(Files.newInputStream(checkpointFile.toPath())))) {
            line = reader.readLine();
          }
          ListPartsRequest listPartsRequest = new ListPartsRequest(bucket, path, line);
          PartListing partListing = null;
          // Listing the parts checks that the stored upload id is still open on the server. If it
          // fails, the upload id is dropped and a new upload is started in its place.
          try {
            increaseQuestCount();
            partListing = this.ossClient.listParts(listPartsRequest);
          } catch (Exception e) {
            increaseQuestFailCount();
            logger.info("no such uploadId, uploadId = {}", line);
          }
          if (partListing != null) {
            uploadId = partListing.getUploadId();
            partListing
                .getParts()
                .forEach(
                    partSummary -> {
                      // Only full-size parts or a final part of the remaining size already on the
                      // server are marked done, so they are not sent again, and contribute an ETag
                      // to the completion request; any other is sent again.
                      if (partSummary.getSize() == StorageOperator.wholePartSize(partSummary.getPartNumber(), partSum, size, this.partSizeBytes)) {
                        successPartsSet.add(partSummary.getPartNumber());
                        successPartNum.incrementAndGet();
                        eTags.add(
                            new PartETag(partSummary.getPartNumber(), partSummary.getETag()));
                      }
                    });
          } else {
            uploadId = initMultipartUpload(bucket, path, metadata, checkpointFile);
          }
        }
        // Part uploads run on this pool while the loop below reads ahead; runningThread counts the
        // tasks that have not yet finished.
        ThreadPoolExecutor uploadPool =
            Utils.initPool(
                1, 1, 1, "partUpload-" + Thread.currentThread().getName());
        long offset = 0;
        boolean stopped = false;
        while (offset < size) {
          // A stop request ends the reading loop at the next part boundary; parts already queued
          // check the same status before they send.
          if (ruleStatus.getStatus() == DtoConstant.RULE_STATUS_STOP) {
            stopped = true;
            break;
          }
          int partOffset = 0;
          int readBytes = 0;
          long skipBytes = 0;
          // Part numbers start at 1 and go up once per part read or skipped, so after a full pass
          // partNum equals partSum.
          int partNumber = partNum.incrementAndGet();
          if (successPartsSet.contains(partNumber)) {
            // A part that is already on the server must still be passed over in the stream.
            // Without encryption the stream is skipped; skip may return fewer bytes, so the loop
            // repeats until a whole part is passed.
            if (writeParams.getEncryptMode() == DtoConstant.ENCRYPT_NO) {
              if ((size - offset) >= this.partSizeBytes) {
                while (skipBytes != this.partSizeBytes) {
                  long skip = inputStream.skip(this.partSizeBytes - skipBytes);
                  skipBytes += skip;
                  offset += skip;
                }
              } else {
                long skipLength = size - offset;
                offset += skipLength;
              }
            } else {
              // With encryption on, the part's bytes are read and thrown away instead of skipped,
              // so they pass through the stream returned by EncryptUtils.
              while (partOffset != this.partSizeBytes && readBytes != -1) {
                readBytes = inputStream.read(buff, partOffset, this.partSizeBytes - partOffset);
                if (readBytes != -1) {
                  partOffset += readBytes;
                  offset += readBytes;
                }
              }
            }
          } else {
            // The read loop fills the buffer until it holds a whole part or the stream ends;
            // partOffset ends as the real length, smaller than the buffer for the last part.
            while (partOffset != this.partSizeBytes && readBytes != -1) {
              readBytes = inputStream.read(buff, partOffset, this.partSizeBytes - partOffset);
              if (readBytes != -1) {
                partOffset += readBytes;
                offset += readBytes;
              }
            }
            byte[] needUpload = buff;
            // The part size sent is the count actually read, so for a last part of 2 MiB in a 5
            // MiB buffer only 2 MiB go up.
            int finalPartOffset = partOffset;
            Runnable partUpload =
                () -> {
                  try {
                    if (ruleStatus.getStatus() == DtoConstant.RULE_STATUS_STOP) {
                      return;
                    }
                    // Parts marked done by a resume are never sent again, even when a task for one
                    // was queued.
                    if (successPartsSet.contains(partNumber)) {
                      return;
                    }
                    ByteArrayInputStream is = new ByteArrayInputStream(needUpload);
                    UploadPartRequest request = new UploadPartRequest();
                    request.setBucketName(bucket);
                    request.setKey(path);
                    request.setInputStream(is);
                    request.setPartNumber(partNumber);
                    request.setUploadId(uploadId);
                    request.setPartSize(finalPartOffset);
                    UploadPartResult uploadPartResult = null;
                    try {
                      increaseQuestCount();
                      uploadPartResult = this.ossClient.uploadPart(request);
                    } catch (Exception e) {
                      increaseQuestFailCount();
                      throw e;
                    }
                    // The ETag is recorded only after a successful upload. An exception in a task
                    // does not reach the calling thread, so a failed part shows only as a gap
                    // between the part counts.
                    eTags.add(uploadPartResult.getPartETag());
                    successPartNum.incrementAndGet();
                  } finally {
                    runningThread.decrementAndGet();
                  }
                };
            runningThread.incrementAndGet();
            uploadPool.execute(partUpload);
            // The queued task keeps the old array, so the next part needs a new buffer; reusing it
            // would overwrite bytes that are still waiting to be sent.
            buff = new byte[this.partSizeBytes];
          }
        }

        // Polls every 100 ms until each queued task has run its finally block and lowered
        // runningThread to zero.
        while (runningThread.get() != 0) {
          TimeUnit.MILLISECONDS.sleep(100);
        }
        uploadPool.shutdown();

        // The upload is finished only when every visited part number has an ETag. Otherwise the
        // upload is aborted if checkpoints are off, or left open, with its checkpoint file, for a
        // later resume, and the write fails.
        if (stopped || successPartNum.get() != partNum.get()) {
          if (!this.enableCheckpoint) {
            AbortMultipartUploadRequest abortRequest =
                new AbortMultipartUploadRequest(bucket, path, uploadId);
            try {
              increaseQuestCount();
              this.ossClient.abortMultipartUpload(abortRequest);
            } catch (Exception e) {
              increaseQuestFailCount();
              throw e;
            }
          }
          throw new RuntimeException(
              String.format(
                  "Failed to upload '%s:%s', expected number of upload parts: %d, actual number of upload parts: %d",
                  bucket, path, partNum.get(), successPartNum.get()));
        }

        CompleteMultipartUploadRequest completeRequest =
            new CompleteMultipartUploadRequest(bucket, path, uploadId, eTags);
        try {
          increaseQuestCount();
          this.ossClient.completeMultipartUpload(completeRequest);
        } catch (Exception e) {
          increaseQuestFailCount();
          throw e;
        }
        // After completion the checkpoint is removed, so the next write of this path starts a new
        // upload.
        if (checkpointFile.exists()) {
          checkpointFile.delete();
        }
      } else {
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, path, inputStream, metadata);
        try {
          increaseQuestCount();
          this.ossClient.putObject(putObjectRequest);
        } catch (Exception e) {
          increaseQuestFailCount();
          throw e;
        }
      }

      // The ACL is copied only when a source status was set for this write, ACL sync is on, and
      // the source is also OSS. The source operator taken from the pool is returned afterwards,
      // also when the copy fails.
      if (this.srcFileStatus != null && this.syncAcl) {
        StorageOperator srcStorageOperator =
            StorageOperatorPool.getInstance()
                .getStorageOperator(srcFileStatus.getPathMapper().getSrcStorage());
        try {
          if (srcStorageOperator instanceof OssStorageOperator) {
            ObjectAcl srcObjectAcl = null;
            try {
              increaseQuestCount();
              srcObjectAcl =
                  ((OssStorageOperator) srcStorageOperator)
                      .getOssClient()
                      .getObjectAcl(
                          srcFileStatus.getPathMapper().getSrcBucket(), srcFileStatus.getPath());
            } catch (Exception e) {
              increaseQuestFailCount();
              throw e;
            }
            ObjectPermission permission = srcObjectAcl.getPermission();
            try {
              increaseQuestCount();
              // The source permission is turned into a canned ACL through its string form and
              // applied to the object just written.
              this.ossClient.setObjectAcl(
                  bucket, path, CannedAccessControlList.parse(permission.toString()));
            } catch (Exception e) {
              increaseQuestFailCount();
              throw e;
            }
          }
        } finally {
          StorageOperatorPool.getInstance().putStorageOperator(srcStorageOperator);
        }
      }
    } finally {
      if (inputStream != null) {
        inputStream.close();
      }
      // Clearing the source status here, even when the write fails, stops a later write from
      // copying the ACL of the wrong source.
      srcFileStatus = null;
    }
  }

  @Override
  public OpenRes open(String bucket, String path) {
    GetObjectRequest request = new GetObjectRequest(bucket, path);
    OSSObject object = null;
    try {
      increaseQuestCount();
      object = this.ossClient.getObject(request);
    } catch (Exception e) {
      increaseQuestFailCount();
      throw e;
    }
    // The returned stream wraps both the OSS object and its content stream, along with the user
    // metadata, content type and length read from the same response.
    return new OpenRes(
        new AutoCloseObjectInputStream(object, object.getObjectContent()),
        object.getObjectMetadata().getUserMetadata(),
        object.getObjectMetadata().getContentType(),
        object.getObjectMetadata().getContentLength());
  }

  @Override
  public I2DtoFileStatus getFileStatus(String bucket, String path, boolean getChecksum) {
    I2DtoFileStatus fileStatus = null;
    try {
      GenericRequest request = new GenericRequest(bucket, path);
      increaseQuestCount();
      ObjectMetadata objectMetadata = this.ossClient.getObjectMetadata(request);
      fileStatus = new I2DtoFileStatus();

      boolean isDir = false;
      // The path is split at the last slash: "a/b/c.txt" gives name "c.txt" and path "a/b/";
      // "a/b/" gives an empty name and is marked a directory; "c.txt" gives path "".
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

      // An MD5 stored in the "dto-md5" user metadata is copied over only when it is not blank; the
      // ETag always goes into the checksum.
      String md5 = objectMetadata.getUserMetadata().get("dto-md5");
      if (StringUtils.isNotBlank(md5)) {
        fileStatus.setMd5(md5);
      }
    } catch (OSSException e) {
      if (OssStorageOperator.logger.isDebugEnabled()) {
        OssStorageOperator.logger.debug(e.getLocalizedMessage(), e);
      }
    }
    return fileStatus;
  }

  @Override
  public PageListFileRes listObjectByPage(String bucket, String prefix, String marker) {
    PageListFileRes res = new PageListFileRes();
    List<ListFileVO> files = new ArrayList<>();
    res.setFiles(files);
    if (prefix == null) {
      prefix = "";
    }

    ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
    listObjectsRequest.setBucketName(bucket);
    listObjectsRequest.setDelimiter("/");
    listObjectsRequest.setPrefix(prefix);
    listObjectsRequest.setMaxKeys(this.MAX_KEY);
    if (StringUtils.isNotBlank(marker)) {
      listObjectsRequest.setMarker(marker);
    }

    ObjectListing objectListing = this.ossClient.listObjects(listObjectsRequest);
    List<String> commonPrefixes = objectListing.getCommonPrefixes();
    for (String commonPrefix : commonPrefixes) {
      // Names are returned relative to the prefix: with prefix "docs/", the common prefix
      // "docs/img/" becomes "img/" and is marked as a directory.
      String replaceCommonPrefix = commonPrefix.substring(prefix.length());
      files.add(new ListFileVO(replaceCommonPrefix, true));
    }
    for (OSSObjectSummary object : objectListing.getObjectSummaries()) {
      // The directory's own marker object, whose key equals the prefix, is left out so it does not
      // show up as an empty-named file.
      if (object.getKey().equals(prefix)) {
        continue;
      }
      files.add(new ListFileVO(object.getKey().substring(prefix.length()), false));
    }

    // The next marker is handed back so the caller can pass it as marker to fetch the following
    // page.
    res.setMarker(objectListing.getNextMarker());
    return res;
  }

  @Override
  public List<String> getAllBucket() {
    List<Bucket> buckets = this.ossClient.listBuckets();
    List<String> res = new ArrayList<>(buckets.size());
    buckets.forEach(bucket -> res.add(bucket.getName()));
    return res;
  }

  @Override
  public void deleteFile(String bucket, String path) {
    try {
      increaseQuestCount();
      this.ossClient.deleteObject(bucket, path);
    } catch (Exception e) {
      increaseQuestFailCount();
      throw e;
    }
  }

  @Override
  public boolean doesObjectExist(String bucket, String path) {
    try {
      increaseQuestCount();
      // Any error is logged and reported as false, so false means either that the object is absent
      // or that the check failed.
      return this.ossClient.doesObjectExist(bucket, path);
    } catch (Exception e) {
      increaseQuestFailCount();
      OssStorageOperator.logger.error(
          I2ExceptionUtils.filterExceptionMsg(e, OssStorageOperator.class.getName()));
    }
    return false;
  }

  @Override
  public int revertFile(
      String srcBucket,
      String srcPath,
      String bucket,
      String path,
      StorageOperator srcStorageOperator) {
    int ret = 0;
    try {
      // Reads the object from this storage and writes it back to the source location: to the local
      // file srcPath when no source operator is given, or else through that operator's write.
      OSSObject object = this.ossClient.getObject(new GetObjectRequest(bucket, path));
      InputStream inputStream = object.getObjectContent();
      long size = object.getObjectMetadata().getContentLength();
      if (srcStorageOperator == null) {
        FileUtil.writeToLocal(inputStream, srcPath, size, null);
      } else {
        srcStorageOperator.write(
            inputStream, srcBucket, srcPath, size, null, new RuleStatus(), new WriteParams());
      }
    } catch (Exception ex) {
      OssStorageOperator.logger.error(
          "Failure of downloading file from oss, bucketName="
              + bucket
              + ", srcFile="
              + srcPath
              + ", destPath="
              + path);
      OssStorageOperator.logger.error(
          I2ExceptionUtils.filterExceptionMsg(ex, S3Operator.class.getName()));
      // Any failure, whether reading here or writing to the source, returns 3005; 0 means success.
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
    ObjectMetadata meta = null;
    try {
      increaseQuestCount();
      meta = ossClient.getObjectMetadata(bucket, filePath);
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
      meta = ossClient.getObjectMetadata(bucket, filePath);
    } catch (Exception e) {
      increaseQuestFailCount();
      throw e;
    }
    meta.addUserMetadata(key, value);
    // Copying the object onto itself with the metadata it already has, plus the new key, rewrites
    // its metadata. The other user metadata stays because the full set is sent back.
    CopyObjectRequest copyRequest = new CopyObjectRequest(bucket, filePath, bucket, filePath);
    copyRequest.setNewObjectMetadata(meta);
    try {
      increaseQuestCount();
      ossClient.copyObject(copyRequest);
    } catch (Exception e) {
      increaseQuestFailCount();
      throw e;
    }
  }

  @Override
  public String getContentType(String bucket, String filePath) {
    ObjectMetadata objectMetadata = this.ossClient.getObjectMetadata(bucket, filePath);
    return objectMetadata.getContentType();
  }

  @Override
  public void createEmptyDir(
      StorageConfig srcStorage, String srcBucket, String targetBucket, String targetPath) {
    ObjectMetadata metadata = new ObjectMetadata();
    metadata.setContentLength(0);
    InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
    // Writes a zero-byte object at targetPath. When the path ends with "/", listFiles treats it as
    // an empty directory.
    PutObjectRequest putObjectRequest = new PutObjectRequest(targetBucket, targetPath, emptyContent);
    putObjectRequest.setMetadata(metadata);

    try {
      increaseQuestCount();
      this.ossClient.putObject(putObjectRequest);
    } catch (Exception e) {
      increaseQuestFailCount();
      throw e;
    }
  }

  @Override
  public void close() {
    if (this.ossClient != null) {
      // After shutdown the client cannot be used again, so this operator must not be used after
      // close.
      this.ossClient.shutdown();
    }
  }

  @Override
  public int restoreObject(String bucket, String path, int restoreType, int days) {
    try {
      ObjectMetadata objectMetadata = ossClient.getObjectMetadata(bucket, path);
      RestoreJobParameters jobParameters;
      // restoreType 1 picks the standard tier and any other value the expedited tier. The tier is
      // sent only for ColdArchive; an Archive restore takes only the number of days.
      if (restoreType == 1) {
        jobParameters = new RestoreJobParameters(RestoreTier.RESTORE_TIER_STANDARD);
      } else {
        jobParameters = new RestoreJobParameters(RestoreTier.RESTORE_TIER_EXPEDITED);
      }
      StorageClass storageClass = objectMetadata.getObjectStorageClass();
      if (storageClass == StorageClass.Archive) {
        RestoreConfiguration configuration = new RestoreConfiguration(days);
        ossClient.restoreObject(bucket, path, configuration);

        // Blocks, checking the metadata once a second, until the restore completes. Objects in any
        // other storage class are left alone, and the method still reports success.
        do {
          TimeUnit.SECONDS.sleep(1L);
          objectMetadata = ossClient.getObjectMetadata(bucket, path);
        } while (!objectMetadata.isRestoreCompleted());
      } else if (storageClass == StorageClass.ColdArchive) {
        RestoreConfiguration configuration = new RestoreConfiguration(days, jobParameters);
        ossClient.restoreObject(bucket, path, configuration);

        do {
          TimeUnit.SECONDS.sleep(1L);
          objectMetadata = ossClient.getObjectMetadata(bucket, path);
        } while (!objectMetadata.isRestoreCompleted());
      }
    } catch (InterruptedException e) {
      logger.error(e.getLocalizedMessage(), e);
    }
    return DtoConstant.THAW_RESULT_SUCCESS;
  }

  @Override
  public boolean checkRestoreCompleted(String bucket, String path) {
    ObjectMetadata objectMetadata = ossClient.getObjectMetadata(bucket, path);
    return objectMetadata.isRestoreCompleted();
  }

  @Override
  public void setStorageClass(String bucket, String path, String storageClass) {
    CopyObjectRequest request = new CopyObjectRequest(bucket, path, bucket, path);
    ObjectMetadata objectMetadata = new ObjectMetadata();
    // The name must match a StorageClass constant exactly, since valueOf throws
    // IllegalArgumentException otherwise. Copying the object onto itself with this header changes
    // its class.
    objectMetadata.setHeader("x-oss-storage-class", StorageClass.valueOf(storageClass));
    request.setNewObjectMetadata(objectMetadata);
    this.ossClient.copyObject(request);
  }

  /**
   * The client is exposed so another instance of this class can read ACLs from its storage during
   * write.
   */
  public OSS getOssClient() {
    return ossClient;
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
    if (this.questCount != null) {
      this.questCount.incrementAndGet();
    }
  }

  @Override
  public void increaseQuestFailCount() {
    if (this.questFailCount != null) {
      this.questFailCount.incrementAndGet();
    }
  }

  /**
   * Starts a multipart upload. When checkpoints are on, it writes the upload id as one line to the
   * checkpoint file, creating parent directories, and overwrites any older id.
   */
  private String initMultipartUpload(String bucket, String path, ObjectMetadata metadata, File checkpointFile) throws IOException {
    InitiateMultipartUploadRequest initRequest =
        new InitiateMultipartUploadRequest(bucket, path, metadata);
    InitiateMultipartUploadResult initResult = null;
    try {
      increaseQuestCount();
      initResult = this.ossClient.initiateMultipartUpload(initRequest);
    } catch (Exception e) {
      increaseQuestFailCount();
      throw e;
    }
    String uploadId = initResult.getUploadId();
    if (this.enableCheckpoint) {
      if (!checkpointFile.getParentFile().exists()) {
        checkpointFile.getParentFile().mkdirs();
      }
      try (BufferedWriter writer =
               new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(checkpointFile.toPath())))) {
        writer.write(uploadId);
        writer.newLine();
      }
    }
    return uploadId;
  }

  @Override
  public I2DtoFileStatus getFileStatusFromLog(String log,SyncPathMapper pathMapper) {
    I2DtoFileStatus i2DtoFileStatus= null;
    String operation="";
    String bucketName = "";
    String objectName = "";
    // Takes the quoted fields of a log line in order. The eighth, ninth and tenth quoted values
    // (counts 7, 8 and 9) are read as the operation, the bucket and the object key.
    String regex = "\"([^\"]*)\"";
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(log);
    int count = 0;
    while (matcher.find()) {
      if(count==7) {
        operation=matcher.group(1);
      }
      if(count==8) {
        bucketName = matcher.group(1);
      }
      if(count==9){
        objectName=matcher.group(1);
      }
      count++;
    }
    // Only object creation events of an object still there produce a status. Other operations
    // return null.
    if("PutObject".equals(operation)||"CompleteUploadPart".equals(operation)) {
      i2DtoFileStatus= getFileStatus(bucketName, objectName, false);
      // The mapper gets the log's bucket and an empty source path whenever the operation matches,
      // even if the object is gone and null is returned.
      pathMapper.setSrcBucket(bucketName);
      pathMapper.setSrcPath("");
      if (i2DtoFileStatus != null) {
        i2DtoFileStatus.setPathMapper(pathMapper);
      }
    }

    return  i2DtoFileStatus;
  }

  @Override
  public String getObjectAclString(String bucket, String path) {

    return null;
  }

  @Override
  public void setAclByObjectAclString(I2DtoFileStatus fileStatus, String targetPath, String aclString) {

  }
}
