/*
 * Holds revert-record search filters and paging. offset is computed only by setPageRows from page
 * and rows, so that call must follow any change to either.
 */
package com.i2.dto.param;

/**
 * Query of the revert records: data source (the year), a source directory and/or file name to
 * match, and the page wanted.
 */
public class RevertRecordParam {
    private int page = 1;
    private int rows = 10;
    private int offset;
    private String dataSource;
    private String srcPath;
    /**
     * Boxed, so null marks an unset source path id, unlike the primitive srcPathId of
     * RevertRecord, which reads 0 when unset.
     */
    private Integer srcPathId;
    private String fileName;

    /**
     * Turns page (from 1) and rows into the offset of the first row of that page.
     */
    public void setPageRows() {
        // Example: page 4 with rows 5 gives offset 15, and page 0 behaves as page 1 and gives 0.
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

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public Integer getSrcPathId() {
        return srcPathId;
    }

    public void setSrcPathId(Integer srcPathId) {
        this.srcPathId = srcPathId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
