/*
 * Holds the counters and times of one rule execution and renders them as the JSON body of a reply.
 * Values are set one by one through setters after a run or a row read. getResultJsonString only
 * reads them, so it reflects whatever was set at the moment of the call. The id is the run key
 * that the execId fields of ScanResult, OrphanFile and RetryFile carry for rows of the same run.
 */
package com.i2.dtov2.mode;

import com.alibaba.fastjson.JSONObject;

/**
 * One run of a rule: a row of the results table. Counts are files, bytes are bytes, and start and
 * finish times are seconds. id is the generated key, also used as the run's execId.
 */
public class ExecResult {
    /**
     * Boxed, so a result that has not been stored yet has a null id. fastjson then leaves "id" out
     * of getResultJsonString rather than writing 0.
     */
    private Long id;
    private String ruleId;
    private int stopReason;
    private long diffCount;
    private long missCount;
    private long skipCount;
    private long scanCount;
    private long tranCount;
    private long failCount;
    private long totalBytes;
    private long tranBytes;
    private long skipBytes;
    private long startTime;
    private long finishTime;
    private String detailUuid;
    /**
     * Boxed, unlike lastStartTime, so it can be absent. When it is null the detailed reply has no
     * "bucketLogScanTime" key, while lastStartTime is always written, as 0 if never set.
     */
    private Long bucketLogScanTime;
    private long lastStartTime;
    private String dirMap;
    private String exDir;

    public ExecResult() {
    }

    /**
     * Fills only the four comparison counts. Transfer and failure counts, bytes and times start at
     * 0, and id, ruleId, detailUuid, dirMap and exDir start at null until set afterwards.
     */
    public ExecResult(long diffCount, long missCount, long skipCount, long scanCount) {
        this.diffCount = diffCount;
        this.missCount = missCount;
        this.skipCount = skipCount;
        this.scanCount = scanCount;
    }

    /**
     * The run as JSON for a reply: id, ruleId, times, stop reason, counts, bytes, dirMap and exDir.
     * detailed adds detailUuid, bucketLogScanTime and lastStartTime.
     */
    public String getResultJsonString(boolean detailed) {
        // The true argument makes the object keep insertion order, so keys come out in exactly the
        // order of the puts below, with the detailed keys always last.
        JSONObject json = new JSONObject(true);
        json.put("id", id);
        json.put("ruleId", ruleId);
        json.put("startTime", startTime);
        json.put("finishTime", finishTime);
        json.put("stopReason", stopReason);
        json.put("scanCount", scanCount);
        json.put("diffCount", diffCount);
        json.put("missCount", missCount);
        json.put("skipCount", skipCount);
        json.put("tranCount", tranCount);
        json.put("failCount", failCount);
        json.put("totalBytes", totalBytes);
        json.put("tranBytes", tranBytes);
        json.put("skipBytes", skipBytes);
        json.put("dirMap", dirMap);
        json.put("exDir", exDir);
        // A non-detailed reply differs only by leaving these three keys out. Every other key is
        // always present unless its value is null.
        if (detailed) {
            json.put("detailUuid", detailUuid);
            json.put("bucketLogScanTime", bucketLogScanTime);
            json.put("lastStartTime", lastStartTime);
        }
        return json.toJSONString();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public int getStopReason() {
        return stopReason;
    }

    public void setStopReason(int stopReason) {
        this.stopReason = stopReason;
    }

    public long getDiffCount() {
        return diffCount;
    }

    public void setDiffCount(long diffCount) {
        this.diffCount = diffCount;
    }

    public long getMissCount() {
        return missCount;
    }

    public void setMissCount(long missCount) {
        this.missCount = missCount;
    }

    public long getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(long skipCount) {
        this.skipCount = skipCount;
    }

    public long getScanCount() {
        return scanCount;
    }

    public void setScanCount(long scanCount) {
        this.scanCount = scanCount;
    }

    public long getTranCount() {
        return tranCount;
    }

    public void setTranCount(long tranCount) {
        this.tranCount = tranCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getTranBytes() {
        return tranBytes;
    }

    public void setTranBytes(long tranBytes) {
        this.tranBytes = tranBytes;
    }

    public long getSkipBytes() {
        return skipBytes;
    }

    public void setSkipBytes(long skipBytes) {
        this.skipBytes = skipBytes;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public String getDetailUuid() {
        return detailUuid;
    }

    public void setDetailUuid(String detailUuid) {
        this.detailUuid = detailUuid;
    }

    public Long getBucketLogScanTime() {
        return bucketLogScanTime;
    }

    public void setBucketLogScanTime(Long bucketLogScanTime) {
        this.bucketLogScanTime = bucketLogScanTime;
    }

    public long getLastStartTime() {
        return lastStartTime;
    }

    public void setLastStartTime(long lastStartTime) {
        this.lastStartTime = lastStartTime;
    }

    public String getDirMap() {
        return dirMap;
    }

    public void setDirMap(String dirMap) {
        this.dirMap = dirMap;
    }

    public String getExDir() {
        return exDir;
    }

    public void setExDir(String exDir) {
        this.exDir = exDir;
    }
}
