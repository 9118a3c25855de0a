/*
 * Consumes the queue that ScanThread fills, using one S3 operator borrowed from the pool for the
 * thread's life and returned when it ends. Each outcome is added to counters shared with the rest
 * of the run. Each entry is handled on its own, so one failing rename does not stop the thread.
 */
package com.i2.dto.tools;

import com.i2.dto.model.StorageConfig;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.dtov2.storage.operator.S3OStorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.util.I2ExceptionUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * UpperPath's renamer. Takes "bucket:/key" entries off the queue and renames each object to its
 * whole key in upper (or lower) case: a server-side copy, which keeps content and metadata, then
 * the delete of the old key. A key already in that case, or whose new key is taken by another
 * object, is counted as not processed and left alone. Stops once the scan is done and the queue is
 * empty, and then sets its own flag, whatever happened.
 */
public class RenameThread implements Runnable {
	static Logger logger = LogManager.getLogger(RenameThread.class.getName());

	private final StorageConfig storConfig;
	private final BlockingQueue<String> queue;
	private final boolean upper;
	private final AtomicLong renamedFileCount;
	private final AtomicLong failedCount;
	private final AtomicLong notProcessCount;
	private final AtomicLong scanFinishFlag;
	private final AtomicLong finishFlag;

	public RenameThread(StorageConfig storConfig, BlockingQueue<String> queue, boolean upper,
			AtomicLong renamedFileCount, AtomicLong failedCount, AtomicLong notProcessCount,
			AtomicLong scanFinishFlag, AtomicLong finishFlag) {
		this.storConfig = storConfig;
		this.queue = queue;
		this.upper = upper;
		this.renamedFileCount = renamedFileCount;
		this.failedCount = failedCount;
		this.notProcessCount = notProcessCount;
		this.scanFinishFlag = scanFinishFlag;
		this.finishFlag = finishFlag;
	}

	@Override
	public void run() {
		S3OStorageOperator operator = null;
		try {
			// If the pool gives an operator of another type, the cast throws ClassCastException
			// and the thread ends at once with its flag set.
			operator = (S3OStorageOperator) StorageOperatorPool.getInstance()
					.getStorageOperator(DataTransferFactory.toStorageConfig(storConfig.getConfigMap()));
			while (true) {
				// The one-second timeout lets the loop notice the end of the scan even when no
				// more entries arrive.
				String path = queue.poll(1, TimeUnit.SECONDS);
				if (path == null) {
					// Both are checked: the scan flag is set only after the last put, so an empty
					// queue at that point means no entries remain for this thread.
					if (scanFinishFlag.get() != 0 && queue.isEmpty()) {
						break;
					}
					continue;
				}
				rename(operator, path);
			}
		} catch (InterruptedException e) {
			// The interrupt status is restored and the thread ends; finishFlag is still set.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, RenameThread.class.getName()));
		} finally {
			StorageOperatorPool.getInstance().putStorageOperator(operator);
			finishFlag.set(1);
		}
	}

	private void rename(S3OStorageOperator operator, String path) {
		try {
			String[] bucketAndKey = UpperPath.processPathForCloudStorage(path);
			String bucket = bucketAndKey[0];
			String key = bucketAndKey[1];
			// For example, with upper set, "docs/a.txt" becomes "DOCS/A.TXT", while a key with no
			// letters comes back unchanged and is counted as not processed.
			String newKey = upper ? key.toUpperCase() : key.toLowerCase();
			if (newKey.equals(key)) {
				notProcessCount.incrementAndGet();
				return;
			}
			if (operator.doesObjectExist(bucket, newKey)) {
				logger.warn("Not renamed, the new key exists: " + path + " -> " + newKey);
				notProcessCount.incrementAndGet();
				return;
			}
			operator.getS3Client().copyObject(bucket, key, bucket, newKey);
			// The old key is deleted only after the copy returns. If the delete throws, the new
			// copy stays and the entry is counted as failed.
			operator.deleteFile(bucket, key);
			renamedFileCount.incrementAndGet();
		} catch (Exception e) {
			failedCount.incrementAndGet();
			logger.error("Rename failed: " + path + ", " + I2ExceptionUtils.filterExceptionMsg(e, RenameThread.class.getName()));
		}
	}
}
