/*
 * Describes one file's comparison outcome within a run, with source and destination attributes
 * side by side so that a difference can be shown. It is filled by setters, stored as a row with a
 * generated id, and nested in RetryFile so it travels with retries.
 */
package com.i2.dtov2.mode;

import java.io.Serializable;

/**
 * One file row of a run: where it was found, how it compared (type 0 same, 1 diff, 2 missing,
 * 3 failed/unknown, 4 empty dir) and what both sides held. Serializable, as retry files carry it.
 */
public class ScanResult implements Serializable {
    /**
     * Fixed, so results already held in retry files stay readable. Changing it makes those files
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Refers to the run, whose ExecResult id serves as the execId.
     */
    private Long execId;
    /**
     * Boxed, so a row not yet classified has a null type rather than 0, which would read as
     * "same".
     */
    private Integer type;
    private String srcDir;
    private String destDir;
    private String fileName;
    /**
     * Size and time fields are primitives that default to 0. For a missing file (type 2) the dest
     * values stay 0 and look the same as an empty file modified at epoch zero.
     */
    private long srcSize;
    private long srcModifyTime;
    private long destSize;
    private long destModifyTime;
    private String srcChecksum;
    private String destChecksum;
    private long tranTime;

    public ScanResult() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getExecId() {
        return execId;
    }

    public void setExecId(Long execId) {
        this.execId = execId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getSrcDir() {
        return srcDir;
    }

    public void setSrcDir(String srcDir) {
        this.srcDir = srcDir;
    }

    public String getDestDir() {
        return destDir;
    }

    public void setDestDir(String destDir) {
        this.destDir = destDir;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getSrcSize() {
        return srcSize;
    }

    public void setSrcSize(long srcSize) {
        this.srcSize = srcSize;
    }

    public long getSrcModifyTime() {
        return srcModifyTime;
    }

    public void setSrcModifyTime(long srcModifyTime) {
        this.srcModifyTime = srcModifyTime;
    }

    public long getDestSize() {
        return destSize;
    }

    public void setDestSize(long destSize) {
        this.destSize = destSize;
    }

    public long getDestModifyTime() {
        return destModifyTime;
    }

    public void setDestModifyTime(long destModifyTime) {
        this.destModifyTime = destModifyTime;
    }

    public String getSrcChecksum() {
        return srcChecksum;
    }

    public void setSrcChecksum(String srcChecksum) {
        this.srcChecksum = srcChecksum;
    }

    public String getDestChecksum() {
        return destChecksum;
    }

    public void setDestChecksum(String destChecksum) {
        this.destChecksum = destChecksum;
    }

    public long getTranTime() {
        return tranTime;
    }

    public void setTranTime(long tranTime) {
        this.tranTime = tranTime;
    }
}
