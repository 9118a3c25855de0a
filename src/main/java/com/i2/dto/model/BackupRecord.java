/*
 * A mutable bean with no logic. The index values and the two full paths are set separately, so
 * srcPath and destPath stay null until something fills them in.
 */
package com.i2.dto.model;

/**
 * One backed-up file from the search index: source and destination path ids, names, and the full
 * paths filled in for the reply.
 */
public class BackupRecord {
    /**
     * A String id, while srcId and destId are primitive longs that read 0 until set.
     */
    private String id;
    private long srcId;
    private long destId;
    private String fileName;
    private String afterName;
    private String srcPath;
    private String destPath;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getSrcId() {
        return srcId;
    }

    public void setSrcId(long srcId) {
        this.srcId = srcId;
    }

    public long getDestId() {
        return destId;
    }

    public void setDestId(long destId) {
        this.destId = destId;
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

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }
}
