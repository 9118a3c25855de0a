/*
 * Shares the state of one running rule between the threads that work on it. Scalar fields are
 * volatile, so each single read or write is seen by other threads at once. Counters are AtomicLong
 * objects that callers fetch by getter and update in place. The read-write lock is handed out by
 * getLock for callers that must change or read several fields together; the class never takes it
 * itself.
 */
package com.i2.dtov2.mode;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.i2.dtov2.common.DtoConstant;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Live state and counters of one rule run. A new status is idle (0x41), not stopped (0), so writes
 * made with a fresh status (e.g. a revert) are not aborted as if the rule had been stopped. The
 * lock is kept out of JSON; the counters travel as plain numbers.
 */
public class RuleStatus {
    /**
     * volatile gives visibility, not atomicity. A read of status followed by setStatus can
     * interleave with another thread's write.
     */
    private volatile int status = DtoConstant.RULE_STATUS_IDLE;
    private volatile int stopReason = 0;
    private volatile long startTime;
    private volatile long lastStartTime;
    /**
     * Boxed so it can be null; fastjson then leaves it out of toString.
     */
    private volatile Long bucketLogScanTime;
    /**
     * volatile also makes each 64-bit write of this double atomic, not only visible.
     */
    private volatile double progress;
    private volatile boolean stopCompletion;
    private volatile int restoreType;
    private volatile int retryFileSuffix;
    private volatile boolean fullSynchronization;
    /**
     * The counters are not final and have setters, so setScanFileCount and the like replace the
     * whole object. A thread still holding the old AtomicLong from an earlier getter keeps adding
     * to a counter that this status no longer reaches.
     */
    private AtomicLong scanFileCount = new AtomicLong();
    private AtomicLong skipFileCount = new AtomicLong();
    private AtomicLong diffFileCount = new AtomicLong();
    private AtomicLong missFileCount = new AtomicLong();
    private AtomicLong tranFileCount = new AtomicLong();
    private AtomicLong failCount = new AtomicLong();
    private AtomicLong archiveFileCount = new AtomicLong();
    private AtomicLong archiveSuccessCount = new AtomicLong();
    private AtomicLong retryCount = new AtomicLong();
    private AtomicLong totalBytes = new AtomicLong();
    private AtomicLong tranBytes = new AtomicLong();
    private AtomicLong skipBytes = new AtomicLong();
    private AtomicLong questCount = new AtomicLong();
    private AtomicLong questFailCount = new AtomicLong();
    /**
     * final, so every caller of getLock shares one lock for the life of this status, and no setter
     * can swap it.
     */
    private final transient ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStopReason() {
        return stopReason;
    }

    public void setStopReason(int stopReason) {
        this.stopReason = stopReason;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getLastStartTime() {
        return lastStartTime;
    }

    public void setLastStartTime(long lastStartTime) {
        this.lastStartTime = lastStartTime;
    }

    public Long getBucketLogScanTime() {
        return bucketLogScanTime;
    }

    public void setBucketLogScanTime(Long bucketLogScanTime) {
        this.bucketLogScanTime = bucketLogScanTime;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public boolean isStopCompletion() {
        return stopCompletion;
    }

    public void setStopCompletion(boolean stopCompletion) {
        this.stopCompletion = stopCompletion;
    }

    public int getRestoreType() {
        return restoreType;
    }

    public void setRestoreType(int restoreType) {
        this.restoreType = restoreType;
    }

    public int getRetryFileSuffix() {
        return retryFileSuffix;
    }

    public void setRetryFileSuffix(int retryFileSuffix) {
        this.retryFileSuffix = retryFileSuffix;
    }

    public boolean isFullSynchronization() {
        return fullSynchronization;
    }

    public void setFullSynchronization(boolean fullSynchronization) {
        this.fullSynchronization = fullSynchronization;
    }

    /**
     * Returns the live counter, not a copy. Callers increment it directly, as in
     * getScanFileCount().incrementAndGet().
     */
    public AtomicLong getScanFileCount() {
        return scanFileCount;
    }

    public void setScanFileCount(AtomicLong scanFileCount) {
        this.scanFileCount = scanFileCount;
    }

    public AtomicLong getSkipFileCount() {
        return skipFileCount;
    }

    public void setSkipFileCount(AtomicLong skipFileCount) {
        this.skipFileCount = skipFileCount;
    }

    public AtomicLong getDiffFileCount() {
        return diffFileCount;
    }

    public void setDiffFileCount(AtomicLong diffFileCount) {
        this.diffFileCount = diffFileCount;
    }

    public AtomicLong getMissFileCount() {
        return missFileCount;
    }

    public void setMissFileCount(AtomicLong missFileCount) {
        this.missFileCount = missFileCount;
    }

    public AtomicLong getTranFileCount() {
        return tranFileCount;
    }

    public void setTranFileCount(AtomicLong tranFileCount) {
        this.tranFileCount = tranFileCount;
    }

    public AtomicLong getFailCount() {
        return failCount;
    }

    public void setFailCount(AtomicLong failCount) {
        this.failCount = failCount;
    }

    public AtomicLong getArchiveFileCount() {
        return archiveFileCount;
    }

    public void setArchiveFileCount(AtomicLong archiveFileCount) {
        this.archiveFileCount = archiveFileCount;
    }

    public AtomicLong getArchiveSuccessCount() {
        return archiveSuccessCount;
    }

    public void setArchiveSuccessCount(AtomicLong archiveSuccessCount) {
        this.archiveSuccessCount = archiveSuccessCount;
    }

    public AtomicLong getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(AtomicLong retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Byte totals work the same way: each addAndGet with a file's length adds that file, so two
     * files of 100 and 50 bytes leave 150.
     */
    public AtomicLong getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(AtomicLong totalBytes) {
        this.totalBytes = totalBytes;
    }

    public AtomicLong getTranBytes() {
        return tranBytes;
    }

    public void setTranBytes(AtomicLong tranBytes) {
        this.tranBytes = tranBytes;
    }

    public AtomicLong getSkipBytes() {
        return skipBytes;
    }

    public void setSkipBytes(AtomicLong skipBytes) {
        this.skipBytes = skipBytes;
    }

    public AtomicLong getQuestCount() {
        return questCount;
    }

    public void setQuestCount(AtomicLong questCount) {
        this.questCount = questCount;
    }

    public AtomicLong getQuestFailCount() {
        return questFailCount;
    }

    public void setQuestFailCount(AtomicLong questFailCount) {
        this.questFailCount = questFailCount;
    }

    @JSONField(serialize = false, deserialize = false)
    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    /**
     * Reads each field through its getter one after another without the lock. Counters in one
     * string can therefore come from different moments while threads keep updating them.
     */
    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }
}
