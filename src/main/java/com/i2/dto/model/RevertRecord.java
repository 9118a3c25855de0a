/*
 * A plain record of one reverted file, with getters and setters only; each directory is kept both
 * as a path string and as a numeric path id, which callers fill independently.
 */
package com.i2.dto.model;

/**
 * One file brought back from an archive: source and destination directories (or their path-mapping
 * ids), names before and after, and the revert time (milliseconds as stored).
 */
public class RevertRecord {
    /**
     * Boxed so a record not yet stored can carry a null id, whereas the primitive path ids and
     * revertTime default to 0 when never set.
     */
    private Long id;
    private String srcPath;
    private long srcPathId;
    private String destPath;
    private long destPathId;
    private String fileName;
    /**
     * Kept apart from fileName, so a file restored under a different name records both; nothing
     * here keeps the two in step.
     */
    private String afterName;
    private long revertTime;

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

    public long getSrcPathId() {
        return srcPathId;
    }

    public void setSrcPathId(long srcPathId) {
        this.srcPathId = srcPathId;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public long getDestPathId() {
        return destPathId;
    }

    public void setDestPathId(long destPathId) {
        this.destPathId = destPathId;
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

    public long getRevertTime() {
        return revertTime;
    }

    public void setRevertTime(long revertTime) {
        this.revertTime = revertTime;
    }
}
