/*
 * Plain serialisable holder of one source-to-target pairing, with no checks: any field may be null
 * or empty. The scanners build one per source/dest pair, or one per bucket for listings, and
 * attach that same instance to every file status they queue. Many queued files therefore share one
 * mutable mapper, so changing a field after queuing changes it for all of them.
 */
package com.i2.dtov2.mode;

import com.i2.dtov2.mode.rule.StorageConfig;

import java.io.Serializable;

/**
 * Pairs one source location with its target: storages, buckets ("LOCAL_BUCKET" for the local file
 * system) and paths.
 */
public class SyncPathMapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private StorageConfig srcStorage;
    private StorageConfig targetStorage;
    /**
     * For folder sources built by ScanThread this ends with "/"; it is empty for listing-driven
     * scans.
     */
    private String srcPath;
    private String targetPath;
    /**
     * Holds the part of a location before its last ":/", or LOCAL_BUCKET when the storage is
     * local; the paths hold the rest.
     */
    private String srcBucket;
    private String targetBucket;

    public SyncPathMapper() {
    }

    public StorageConfig getSrcStorage() {
        return srcStorage;
    }

    public void setSrcStorage(StorageConfig srcStorage) {
        this.srcStorage = srcStorage;
    }

    public StorageConfig getTargetStorage() {
        return targetStorage;
    }

    public void setTargetStorage(StorageConfig targetStorage) {
        this.targetStorage = targetStorage;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getSrcBucket() {
        return srcBucket;
    }

    public void setSrcBucket(String srcBucket) {
        this.srcBucket = srcBucket;
    }

    public String getTargetBucket() {
        return targetBucket;
    }

    public void setTargetBucket(String targetBucket) {
        this.targetBucket = targetBucket;
    }
}
