/*
 * Holds a boolean internally but exposes it to JSON only as the integer isdir.
 */
package com.i2.dtov2.mode;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One entry of a storage browse reply. Serialised as {"name": ..., "isdir": 1|0}, the same keys
 * readDir sends for local directories.
 */
public class ListFileVO {
    private String name;
    private boolean dir;

    public ListFileVO() {
    }

    public ListFileVO(String name, boolean isDir) {
        this.name = name;
        this.dir = isDir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JSONField(name = "isdir")
    public int getIsdir() {
        return dir ? 1 : 0;
    }

    /**
     * Any non-zero value counts as a directory, so 2 reads as true and is written back as 1.
     */
    @JSONField(name = "isdir")
    public void setIsdir(int isdir) {
        this.dir = isdir != 0;
    }

    /**
     * Hidden from JSON so that no second boolean key appears beside isdir.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isDir() {
        return dir;
    }
}
