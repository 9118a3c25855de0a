/*
 * Producer threads call insertResult(ScanResult), insertFailFile() and insertArchiveRecord(),
 * which only enqueue a type code and a payload. run(), on its own thread, drains the queue, and
 * write() sends each item to ScanResultDao or ArchiveRecordDao in queue order. Either the finish
 * flag or the run's stopCompletion status ends the loop once a poll finds the queue empty. The
 * latch lets insertResult() block until then. Write errors are logged and the item is dropped.
 */
package com.i2.dtov2.tran;

import com.i2.dto.model.ArchiveRecord;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.data.dao.ArchiveRecordDao;
import com.i2.dtov2.data.dao.ScanResultDao;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.ScanResult;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.util.I2ExceptionUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one database writer of a run: scan results, failed files and archive records are queued by
 * the scan and transfer threads and written here in order, scan results in batches. insertResult()
 * (no argument) ends the run's writing and waits until the queue is written. The thread also ends
 * once the run is over (stopCompletion) and nothing is left.
 */
public class RuleDbInsertThread implements Runnable, DtoConstant {
    private static final Logger logger = LoggerFactory.getLogger(RuleDbInsertThread.class);
    /**
     * write() treats every type other than the two DtoConstant codes as an archive record.
     */
    private static final int CACHE_TYPE_INSERT_ARCHIVE_RECORD = 3;
    /**
     * Scan results are inserted at most this many per call; one drain takes at most ten times as
     * many items after the first.
     */
    private static final int BATCH_SIZE = 1000;
    private static final long FLUSH_WAIT_MINUTES = 30;

    private final BaseRule rule;
    private final RuleStatus status;
    private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Set by the thread calling insertResult() and read by the writer thread, hence volatile.
     */
    private volatile boolean finish = false;

    public RuleDbInsertThread(BaseRule rule) {
        this.rule = rule;
        this.status = rule.getStatus();
    }

    public void insertResult(ScanResult scanResult) {
        queue.add(new Object[]{CACHE_TYPE_INSERT_SCAN_RESULT, scanResult});
    }

    public void insertFailFile(ScanResult scanResult) {
        queue.add(new Object[]{CACHE_TYPE_UPDATE_FAIL_FILE, scanResult});
    }

    public void insertArchiveRecord(ArchiveRecord record) {
        queue.add(new Object[]{CACHE_TYPE_INSERT_ARCHIVE_RECORD, record});
    }

    /**
     * Writes what is queued and ends the writer.
     */
    public void insertResult() {
        // The writer stops only after a poll comes back empty, so items queued before this call
        // are still written first.
        finish = true;
        try {
            // Waits at most 30 minutes; on timeout the caller goes on while the writer keeps
            // draining. An interrupt is restored, not thrown.
            if (!done.await(FLUSH_WAIT_MINUTES, TimeUnit.MINUTES)) {
                logger.warn("{}db writer did not finish", rule.getLogPrefix());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        try {
            List<Object[]> items = new ArrayList<>();
            while (true) {
                // The 200 ms poll lets the loop notice finish or stopCompletion even when no items
                // arrive.
                Object[] first = queue.poll(200, TimeUnit.MILLISECONDS);
                if (first == null) {
                    if (finish || status.isStopCompletion()) {
                        break;
                    }
                    continue;
                }
                items.add(first);
                // One blocking poll followed by a non-blocking drain, so up to 10,001 items are
                // handled per round.
                queue.drainTo(items, BATCH_SIZE * 10);
                write(items);
                items.clear();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Counted down even on interrupt, so insertResult() does not sit out its whole timeout
            // for a writer that has ended.
            done.countDown();
        }
    }

    private void write(List<Object[]> items) {
        List<ScanResult> batch = new ArrayList<>();
        for (Object[] item : items) {
            int type = (Integer) item[0];
            if (type == CACHE_TYPE_INSERT_SCAN_RESULT) {
                batch.add((ScanResult) item[1]);
                // Example: 2,500 consecutive scan results go out as inserts of 1,000, then 1,000,
                // then the last 500 at the end of write().
                if (batch.size() >= BATCH_SIZE) {
                    flush(batch);
                }
                continue;
            }
            // keep the order: a failed file updates the row inserted before it
            flush(batch);
            try {
                if (type == CACHE_TYPE_UPDATE_FAIL_FILE) {
                    ScanResultDao.getInstance().insertFailFile(rule.getRuleId(), (ScanResult) item[1]);
                } else {
                    // The table year is taken at write time, not when the record was queued, so a
                    // record queued just before New Year and written after it lands in the new
                    // year's table.
                    ArchiveRecordDao.getInstance().insert(String.valueOf(LocalDateTime.now().getYear()), (ArchiveRecord) item[1]);
                }
            } catch (Exception e) {
                logger.error("{}db write failed", rule.getLogPrefix());
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, RuleDbInsertThread.class.getName()));
            }
        }
        flush(batch);
    }

    private void flush(List<ScanResult> batch) {
        if (batch.isEmpty()) {
            return;
        }
        try {
            // The DAO gets a copy because the batch list is cleared and reused right after.
            ScanResultDao.getInstance().insert(rule.getRuleId(), new ArrayList<>(batch));
        } catch (Exception e) {
            logger.error("{}db write failed", rule.getLogPrefix());
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, RuleDbInsertThread.class.getName()));
        }
        // Cleared even after a failed insert, so failed scan results are logged and lost rather
        // than retried.
        batch.clear();
    }
}
