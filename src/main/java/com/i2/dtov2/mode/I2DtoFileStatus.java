/*
 * Carries the metadata a scan collects for one entry, from the listing that finds it to the queues
 * and files that pass it on. All state lives in plain fields set after construction and nothing is
 * derived, so each storage decides which fields it fills.
 */
package com.i2.dtov2.mode;

import java.io.Serializable;

/**
 * One file or object found by a scan or a listing. Written to meta and retry files and kept in
 * queues, so it is Serializable. thaw starts true: only a cold object that is not readable yet sets
 * it false.
 */
public class I2DtoFileStatus implements Serializable {
    /**
     * Fixed, so entries already written to meta or retry files still deserialize after compatible
     * changes such as added fields. Changing it makes Java serialization reject those files with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String path;
    private boolean directory;
    private long modifyTime;
    private long createTime;
    private long length;
    private String checksum;
    private String md5;
    /**
     * Field initialisers do not run on Java deserialization, but the stored value is read back, so
     * a saved false stays false.
     */
    private boolean thaw = true;
    private boolean archive;
    /**
     * Serialized with the rest of the status. Writing a status whose pathMapper is set fails with
     * NotSerializableException unless SyncPathMapper is Serializable.
     */
    private SyncPathMapper pathMapper;

    public I2DtoFileStatus() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public boolean isThaw() {
        return thaw;
    }

    public void setThaw(boolean thaw) {
        this.thaw = thaw;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public SyncPathMapper getPathMapper() {
        return pathMapper;
    }

    public void setPathMapper(SyncPathMapper pathMapper) {
        this.pathMapper = pathMapper;
    }

    /**
     * Leaves out md5, createTime, thaw, archive and pathMapper, so log lines do not show them.
     */
    @Override
    public String toString() {
        return "I2DtoFileStatus{path='" + path + "', name='" + name + "', directory=" + directory
                + ", length=" + length + ", modifyTime=" + modifyTime + ", checksum='" + checksum + "'}";
    }
}
