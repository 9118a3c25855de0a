/*
 * Carries the filters and paging of a backup-record search. Callers set page and rows, then call
 * setPageRows so that offset matches them, because the setters for page and rows leave offset
 * unchanged.
 */
package com.i2.dto.param;

/**
 * Query of the backup records in the search index: source and destination directories (and their
 * path ids), a file name to match, and the page wanted.
 */
public class BackupRecordParam {
    /**
     * The defaults give the first page of ten rows, with offset 0.
     */
    private int page = 1;
    private int rows = 10;
    private int offset;
    private String srcPath;
    /**
     * srcId and destId are primitives, so an unset id reads as 0.
     */
    private long srcId;
    private String destPath;
    private long destId;
    private String fileName;

    /**
     * Turns page (from 1) and rows into the offset of the first row of that page.
     */
    public void setPageRows() {
        // Example: page 3 with rows 10 gives offset 20, and page 0 or a negative page is treated
        // as page 1; the product is computed in int, so values past Integer.MAX_VALUE wrap.
        offset = (Math.max(page, 1) - 1) * rows;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public long getSrcId() {
        return srcId;
    }

    public void setSrcId(long srcId) {
        this.srcId = srcId;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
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
}
