/*
 * Produces the entries that RenameThread consumes, using one S3 operator from the pool and one
 * list request per page. queue.put blocks while the queue is full, so scanning waits for the
 * renamers instead of holding more keys in memory.
 */
package com.i2.dto.tools;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.i2.dto.model.StorageConfig;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.storage.operator.S3OStorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.util.I2ExceptionUtils;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * UpperPath's scanner. Lists every object under each "bucket:prefix" path (recursively,
 * UpperPath.MAX_KEYS keys a page, following the marker) and queues it as "bucket:/key" for the
 * rename threads. Directory placeholders (keys ending in "/") are queued too, so they are renamed
 * with the objects under them. The prefix is used as given. A path that fails is logged and the next
 * one is scanned. scanFinishFlag is set when done, whatever happened.
 */
public class ScanThread implements Runnable {
	static Logger logger = LogManager.getLogger(ScanThread.class.getName());

	private final List<String> paths;
	private final StorageConfig storConfig;
	private final BlockingQueue<String> queue;
	private final AtomicLong scannedFileCount;
	private final AtomicLong scanFinishFlag;

	public ScanThread(List<String> paths, StorageConfig storConfig, BlockingQueue<String> queue,
			AtomicLong scannedFileCount, AtomicLong scanFinishFlag) {
		this.paths = paths;
		this.storConfig = storConfig;
		this.queue = queue;
		this.scannedFileCount = scannedFileCount;
		this.scanFinishFlag = scanFinishFlag;
	}

	@Override
	public void run() {
		S3OStorageOperator operator = null;
		try {
			operator = (S3OStorageOperator) StorageOperatorPool.getInstance()
					.getStorageOperator(DataTransferFactory.toStorageConfig(storConfig.getConfigMap()));
			// Paths are scanned one after another in list order; an empty list sets the flag at
			// once.
			for (String path : paths) {
				try {
					String[] bucketAndPrefix = UpperPath.processPathForCloudStorage(path);
					scan(operator.getS3Client(), bucketAndPrefix[0], bucketAndPrefix[1]);
					logger.info("Scan finished: " + path + ", scannedFileCount=" + scannedFileCount);
				} catch (InterruptedException e) {
					// An interrupt while waiting on the queue stops all scanning. The remaining
					// paths are skipped, and the finally block still sets the flag.
					Thread.currentThread().interrupt();
					return;
				} catch (Exception e) {
					logger.error("Scan failed: " + path + ", " + I2ExceptionUtils.filterExceptionMsg(e, ScanThread.class.getName()));
				}
			}
		} catch (Exception e) {
			// Reached when getting the operator or its client fails, before any path is scanned.
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, ScanThread.class.getName()));
		} finally {
			StorageOperatorPool.getInstance().putStorageOperator(operator);
			// Set only after the last put, which is what lets RenameThread know no more entries
			// will come.
			scanFinishFlag.set(1);
		}
	}

	private void scan(AmazonS3 s3, String bucket, String prefix) throws InterruptedException {
		String marker = null;
		while (true) {
			// A null delimiter lists keys at every depth under the prefix, and a null marker
			// starts at the first key.
			ObjectListing listing = s3.listObjects(new ListObjectsRequest(bucket, prefix, marker, null, UpperPath.MAX_KEYS));
			List<S3ObjectSummary> summaries = listing.getObjectSummaries();
			for (S3ObjectSummary summary : summaries) {
				// Each key is joined to its bucket with DtoConstant.FILE_PATH_SPLICE, the form
				// RenameThread splits again.
				queue.put(bucket + DtoConstant.FILE_PATH_SPLICE + summary.getKey());
				scannedFileCount.incrementAndGet();
			}
			// An empty page also ends the loop, since there would be no last key to continue from.
			if (!listing.isTruncated() || summaries.isEmpty()) {
				return;
			}
			// Without a delimiter the next marker is the last key of the page.
			marker = listing.getNextMarker() != null ? listing.getNextMarker() : summaries.get(summaries.size() - 1).getKey();
		}
	}
}
