/*
 * Carries one dataSource string through its getter and setter with no validation; it stays null
 * until set.
 */
package com.i2.dto.model;

/**
 * A data source that holds history, e.g. the year that names the archive tables.
 */
public class SourceDate {
    private String dataSource;

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }
}
