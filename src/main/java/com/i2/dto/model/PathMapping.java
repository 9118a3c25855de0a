/*
 * A plain holder pairing a directory path with its mapping id and storage uuid; mappingId is an
 * Integer, so null means unset rather than zero.
 */
package com.i2.dto.model;

/**
 * A directory path ("bucket:/dir/" for an object store) with its mapping id and storage uuid.
 */
public class PathMapping {
    private Integer mappingId;
    private String path;
    private String stoUuid;

    public Integer getMappingId() {
        return mappingId;
    }

    public void setMappingId(Integer mappingId) {
        this.mappingId = mappingId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getStoUuid() {
        return stoUuid;
    }

    public void setStoUuid(String stoUuid) {
        this.stoUuid = stoUuid;
    }
}
