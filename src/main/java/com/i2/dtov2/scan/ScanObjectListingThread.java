/*
 * Runs once per listing rule on its own thread. It borrows a listing operator and a source
 * operator from the pool, then reads each source's report set. Each listed entry is turned into a
 * fresh file status from the source storage and pushed to the rule's in-memory queue. The stop
 * status is checked before each source and each object, and finally hands both operators back
 * whatever happened.
 */
package com.i2.dtov2.scan;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.queue.MemoryQueueManager;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.util.I2ExceptionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source scan of a listing rule (ruleType 6) on COS: each source[i] ("bucket:/prefix") holds COS
 * inventory reports (manifest.json and their gzip CSV files), read through the listing storage
 * (the source storage when the rule names none). Every object they list ("bucket-appid:/key") is
 * queued, paired with dest[i], with the rule's filters applied. It always ends with
 * rule.setScanComplete(true); a retry run (startFlag 3) scans nothing.
 */
public class ScanObjectListingThread implements Runnable, DtoConstant {
    private static final Logger logger = LoggerFactory.getLogger(ScanObjectListingThread.class);

    private final BaseRule rule;
    private final int startFlag;

    public ScanObjectListingThread(BaseRule rule, int startFlag) {
        this.rule = rule;
        this.startFlag = startFlag;
    }

    @Override
    public void run() {
        // These are declared outside the try so finally can return them; on the retry path both
        // are still null.
        StorageOperator listingOperator = null;
        StorageOperator srcOperator = null;
        try {
            if (startFlag == START_FLAG_RETRY) {
                return;
            }
            StorageConfig listingStorage = rule.getSrcStorage();
            if (rule instanceof SyncRule && ((SyncRule) rule).getListingStorage() != null) {
                listingStorage = ((SyncRule) rule).getListingStorage();
            }
            listingOperator = StorageOperatorPool.getInstance().getStorageOperator(listingStorage);
            srcOperator = StorageOperatorPool.getInstance().getStorageOperator(rule.getSrcStorage());
            listingOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
            srcOperator.setQuestCount(rule.getStatus().getQuestCount(), rule.getStatus().getQuestFailCount());
            // dest must have at least as many entries as source; otherwise get(i) throws and the
            // scan ends with the exception stop reason.
            for (int i = 0; i < rule.getSource().size() && rule.getStatus().getStatus() != RULE_STATUS_STOP; i++) {
                // The split is at the last ":/", e.g. "reports:/inv/" gives {"reports", "inv/"}.
                String[] listing = ScanThread.split(listingStorage, rule.getSource().get(i));
                String[] target = ScanThread.split(rule.getTargetStorage(), rule.getDest().get(i));
                // The whole listing is loaded into memory as a Set, so an object listed twice is
                // queued only once.
                Set<String> objects = listingOperator.loadFileListing(listing[0], listing[1]);
                // Keyed by source bucket, so all objects of one bucket under this source share one
                // mapper.
                Map<String, SyncPathMapper> mappers = new HashMap<>();
                for (String object : objects) {
                    if (rule.getStatus().getStatus() == RULE_STATUS_STOP) {
                        break;
                    }
                    // An entry with no separator, or with an empty bucket (separator at index 0),
                    // cannot be split and is skipped. For example, "b:/k/x" gives bucket "b" and
                    // key "k/x".
                    int sep = object.indexOf(FILE_PATH_SPLICE);
                    if (sep <= 0) {
                        continue;
                    }
                    String bucket = object.substring(0, sep);
                    String key = object.substring(sep + 2);
                    // A trailing "/" marks a folder placeholder, not a file. The exclusion test
                    // sees both the full "bucket:/key" and the bare key.
                    if (key.endsWith("/") || ScanUtils.isExcluded(rule, object, key)) {
                        continue;
                    }
                    // Every object costs one status request to the source storage, and a null
                    // result skips the object.
                    I2DtoFileStatus fs = srcOperator.getFileStatus(bucket, key, false);
                    if (fs == null || !ScanUtils.passSuffixFilter(rule, fs.getName())
                            || !ScanUtils.passDateFilter(rule, fs.getModifyTime())) {
                        continue;
                    }
                    fs.setPathMapper(mappers.computeIfAbsent(bucket, b -> ScanThread.listingMapper(rule, b, target)));
                    // The counters move only when the rule has no bucket log path; the file is
                    // queued either way.
                    if (StringUtils.isBlank(rule.getBucketLogPath())) {
                        rule.getStatus().getScanFileCount().incrementAndGet();
                        rule.getStatus().getTotalBytes().addAndGet(fs.getLength());
                    }
                    MemoryQueueManager.getInstance().addSrc(rule.getRuleId(), fs);
                }
            }
        } catch (Exception e) {
            logger.error("{}listing scan failed", rule.getLogPrefix());
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, ScanObjectListingThread.class.getName()), e);
            // A failure stops the remaining sources but keeps whatever was already queued.
            rule.getStatus().setStopReason(STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(listingOperator, srcOperator);
            rule.setScanComplete(true);
        }
    }
}
