/*
 * Records one target-only file found for a rule in a given run. Instances are filled in and then
 * stored or reported, with id null until a row exists.
 */
package com.i2.dtov2.mode;

/**
 * A file found on the target of a rule but not on its source. dir has the form "bucket:/path/";
 * deleted is 0 once the file was removed, 1 while it still exists.
 */
public class OrphanFile {
    private Long id;
    private String ruleId;
    private Long execId;
    private String dir;
    private String fileName;
    /**
     * Starts at 1 even through the four-argument constructor, so a new record reads as still
     * present until setDeleted(0) is called.
     */
    private int deleted = 1;

    public OrphanFile() {
    }

    public OrphanFile(String ruleId, Long execId, String dir, String fileName) {
        this.ruleId = ruleId;
        this.execId = execId;
        this.dir = dir;
        this.fileName = fileName;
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

    public Long getExecId() {
        return execId;
    }

    public void setExecId(Long execId) {
        this.execId = execId;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }
}
