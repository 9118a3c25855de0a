/*
 * A plain mutable bean with one getter and one setter per field and no other logic. The boxed
 * fields start as null and the two primitive times start at 0, so a reader cannot tell an unset
 * creation or modify time from a real value of 0. Source and destination are described by matching
 * field pairs: path, mapping id and storage uuid.
 */
package com.i2.dto.model;

/**
 * One archived file: where it came from and went (directory paths, each with its path-mapping id
 * and storage uuid), its names before and after, and its times in milliseconds (delete time null
 * when the source was kept).
 */
public class ArchiveRecord {
    /**
     * Boxed Long, so the id stays null until it is set.
     */
    private Long id;
    private String srcPath;
    /**
     * Boxed, so an unknown mapping reads as null; destMappingId below is boxed in the same way.
     */
    private Integer mappingId;
    private String destPath;
    private Integer destMappingId;
    private String fileName;
    private String afterName;
    /**
     * fileCreateTime and fileModifyTime are primitive longs, so an unset value reads as 0 rather
     * than null.
     */
    private long fileCreateTime;
    private long fileModifyTime;
    /**
     * The only boxed time, so callers must check for null before unboxing it into a long, or a
     * NullPointerException follows.
     */
    private Long fileDeleteTime;
    /**
     * srcStoUuid and destStoUuid pair with srcPath and destPath in the same way the two mapping
     * ids do.
     */
    private String srcStoUuid;
    private String destStoUuid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public Integer getMappingId() {
        return mappingId;
    }

    public void setMappingId(Integer mappingId) {
        this.mappingId = mappingId;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public Integer getDestMappingId() {
        return destMappingId;
    }

    public void setDestMappingId(Integer destMappingId) {
        this.destMappingId = destMappingId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAfterName() {
        return afterName;
    }

    public void setAfterName(String afterName) {
        this.afterName = afterName;
    }

    public long getFileCreateTime() {
        return fileCreateTime;
    }

    public void setFileCreateTime(long fileCreateTime) {
        this.fileCreateTime = fileCreateTime;
    }

    public long getFileModifyTime() {
        return fileModifyTime;
    }

    public void setFileModifyTime(long fileModifyTime) {
        this.fileModifyTime = fileModifyTime;
    }

    public Long getFileDeleteTime() {
        return fileDeleteTime;
    }

    public void setFileDeleteTime(Long fileDeleteTime) {
        this.fileDeleteTime = fileDeleteTime;
    }

    public String getSrcStoUuid() {
        return srcStoUuid;
    }

    public void setSrcStoUuid(String srcStoUuid) {
        this.srcStoUuid = srcStoUuid;
    }

    public String getDestStoUuid() {
        return destStoUuid;
    }

    public void setDestStoUuid(String destStoUuid) {
        this.destStoUuid = destStoUuid;
    }
}
