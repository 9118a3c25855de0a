/*
 * Holds a directory path and two mutable sets, one of files and one of subdirectory names. Both
 * sets start empty, and the getters return the live sets, so callers can add to them directly.
 */
package com.i2.dto.model;

import com.alibaba.fastjson.JSONArray;

import java.util.HashSet;
import java.util.Set;

/**
 * One directory of a listing: its path, the files in it and the names of its subdirectories.
 */
public class DtoDir {
    private String path;
    /**
     * A HashSet, so the listing has no fixed order, and DtoFile's equality decides which entries
     * count as duplicates.
     */
    private Set<DtoFile> fileList = new HashSet<>();
    private Set<String> subDirList = new HashSet<>();

    public DtoDir(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Set<DtoFile> getFileList() {
        return fileList;
    }

    public void setFileList(Set<DtoFile> fileList) {
        this.fileList = fileList;
    }

    public Set<String> getSubDirList() {
        return subDirList;
    }

    public void setSubDirList(Set<String> subDirList) {
        this.subDirList = subDirList;
    }

    /**
     * The directory path as a listing reply names it.
     */
    public String getDirPathForSkipExistence() {
        return path;
    }

    /**
     * The names of the files, as a JSON array.
     */
    public String getFileJsonString() {
        JSONArray names = new JSONArray();
        // The check covers a set replaced through setFileList(null); the names come out in the
        // set's iteration order.
        if (fileList != null) {
            fileList.forEach(f -> names.add(f.getFilename()));
        }
        return names.toJSONString();
    }
}
