/*
 * Holds a sync rule's extra settings as a mutable bean. The scanners read it to decide what to
 * queue and what to do with orphans. ScanThread branches on ruleType, orphan,
 * archiveFlag/archiveType and targetCompress, and both scanners use listingStorage.
 * setArchiveObject is the one setter that does more than assign: it spreads a nested JSON object
 * over three flat fields.
 */
package com.i2.dtov2.mode.rule;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * A sync rule: BaseRule plus what only sync rules carry. Built by fastjson from the syncrule_add
 * and syncrule_modify requests, whose keys are the field names below (attrsync, appDBUpEnable,
 * archiveFlag, ...; archiveObject {timeType, fileType, nameFeature} is read into the flat fields),
 * and stored as JSON in etcd.
 */
public class SyncRule extends BaseRule {
    /**
     * 1 upload, 3 compare only, 6 listing; anything else a plain sync.
     */
    private int ruleType;
    /**
     * The orphan scan deletes the target files it finds only when this equals
     * RULE_ORPHAN_DELETE_DIRECT; any other value records them without deleting.
     */
    private int orphan;
    private int attrsync;
    private int appDBUpEnable;
    private String appDBType;
    private String appDBUpSql;
    private int cmpAlgorithm;
    /**
     * When this is above 0, or when the target encryption is ENCRYPT_STANDARD, the orphan scan
     * strips ZIP_SUFFIX from target names before it looks for the source file.
     */
    private int targetCompress;
    /**
     * When this is above 0 and archiveType is one of the two ARCHIVE_TYPE_SYNC_ARCHIVE_FILE_*
     * constants, the source scan queues only the files ScanUtils marks as archive files.
     */
    private int archiveFlag;
    private int archiveDays;
    private int archiveType;
    private int archiveName;
    private int scanObjFlag;
    /**
     * These are set either directly from flat keys or from the nested archiveObject; whichever
     * setter fastjson calls last decides the value.
     */
    private int timeType;
    private String fileType;
    private String nameFeature;
    private String snapshotPoint;
    /**
     * When this is null, ScanObjectListingThread lists through the source storage, while
     * ScanThread builds a local storage for listing files.
     */
    private StorageConfig listingStorage;

    public int getRuleType() {
        return ruleType;
    }

    public void setRuleType(int ruleType) {
        this.ruleType = ruleType;
    }

    public int getOrphan() {
        return orphan;
    }

    public void setOrphan(int orphan) {
        this.orphan = orphan;
    }

    public int getAttrsync() {
        return attrsync;
    }

    public void setAttrsync(int attrsync) {
        this.attrsync = attrsync;
    }

    public int getAppDBUpEnable() {
        return appDBUpEnable;
    }

    public void setAppDBUpEnable(int appDBUpEnable) {
        this.appDBUpEnable = appDBUpEnable;
    }

    public String getAppDBType() {
        return appDBType;
    }

    public void setAppDBType(String appDBType) {
        this.appDBType = appDBType;
    }

    public String getAppDBUpSql() {
        return appDBUpSql;
    }

    public void setAppDBUpSql(String appDBUpSql) {
        this.appDBUpSql = appDBUpSql;
    }

    public int getCmpAlgorithm() {
        return cmpAlgorithm;
    }

    public void setCmpAlgorithm(int cmpAlgorithm) {
        this.cmpAlgorithm = cmpAlgorithm;
    }

    public int getTargetCompress() {
        return targetCompress;
    }

    public void setTargetCompress(int targetCompress) {
        this.targetCompress = targetCompress;
    }

    public int getArchiveFlag() {
        return archiveFlag;
    }

    public void setArchiveFlag(int archiveFlag) {
        this.archiveFlag = archiveFlag;
    }

    public int getArchiveDays() {
        return archiveDays;
    }

    public void setArchiveDays(int archiveDays) {
        this.archiveDays = archiveDays;
    }

    public int getArchiveType() {
        return archiveType;
    }

    public void setArchiveType(int archiveType) {
        this.archiveType = archiveType;
    }

    public int getArchiveName() {
        return archiveName;
    }

    public void setArchiveName(int archiveName) {
        this.archiveName = archiveName;
    }

    public int getScanObjFlag() {
        return scanObjFlag;
    }

    public void setScanObjFlag(int scanObjFlag) {
        this.scanObjFlag = scanObjFlag;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getNameFeature() {
        return nameFeature;
    }

    public void setNameFeature(String nameFeature) {
        this.nameFeature = nameFeature;
    }

    /**
     * Reads the request's nested archiveObject {timeType, fileType, nameFeature} into the flat
     * fields; keys it lacks leave those fields as they are.
     */
    @JSONField(serialize = false)
    public void setArchiveObject(JSONObject archiveObject) {
        // A missing archiveObject is a no-op, so a modify request without it keeps the flat
        // values.
        if (archiveObject == null) {
            return;
        }
        // Each key is checked on its own, so a partial object updates only the fields it names.
        if (archiveObject.containsKey("timeType")) {
            this.timeType = archiveObject.getIntValue("timeType");
        }
        if (archiveObject.containsKey("fileType")) {
            this.fileType = archiveObject.getString("fileType");
        }
        if (archiveObject.containsKey("nameFeature")) {
            this.nameFeature = archiveObject.getString("nameFeature");
        }
    }

    public String getSnapshotPoint() {
        return snapshotPoint;
    }

    public void setSnapshotPoint(String snapshotPoint) {
        this.snapshotPoint = snapshotPoint;
    }

    public StorageConfig getListingStorage() {
        return listingStorage;
    }

    public void setListingStorage(StorageConfig listingStorage) {
        this.listingStorage = listingStorage;
    }
}
