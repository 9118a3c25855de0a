/*
 * Bundles a failed file's source metadata, target path and result row with retry bookkeeping, so
 * one object can be saved, reloaded and attempted again.
 */
package com.i2.dtov2.mode;

import java.io.Serializable;

/**
 * A file whose transfer failed and is to be tried again, with the row that records it. Kept in
 * sets and written to retry files.
 */
public class RetryFile implements Serializable {
    /**
     * Fixed, so saved retry files stay readable. Every non-transient field is written along with
     * it, including the nested I2DtoFileStatus and ScanResult.
     */
    private static final long serialVersionUID = 1L;

    private I2DtoFileStatus srcFileStatus;
    private String targetPath;
    private ScanResult scanResult;
    private Long execId;
    /**
     * needCompare and retrySuccess start false and retryCount starts at 0; the constructor sets
     * none of them.
     */
    private boolean needCompare;
    private boolean retrySuccess;
    private int retryCount;

    /**
     * equals and hashCode are not overridden, so sets compare by identity. Two RetryFile objects
     * for the same file are both kept.
     */
    public RetryFile(I2DtoFileStatus srcFileStatus, String targetPath, ScanResult scanResult, Long execId) {
        this.srcFileStatus = srcFileStatus;
        this.targetPath = targetPath;
        this.scanResult = scanResult;
        this.execId = execId;
    }

    public I2DtoFileStatus getSrcFileStatus() {
        return srcFileStatus;
    }

    public void setSrcFileStatus(I2DtoFileStatus srcFileStatus) {
        this.srcFileStatus = srcFileStatus;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public Long getExecId() {
        return execId;
    }

    public void setExecId(Long execId) {
        this.execId = execId;
    }

    public boolean isNeedCompare() {
        return needCompare;
    }

    public void setNeedCompare(boolean needCompare) {
        this.needCompare = needCompare;
    }

    public boolean isRetrySuccess() {
        return retrySuccess;
    }

    public void setRetrySuccess(boolean retrySuccess) {
        this.retrySuccess = retrySuccess;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
