/*
 * Holds one file's source name, target name, target path, size and mtime. Identity is the source
 * filename alone, so equals, hashCode and compareTo agree, and two entries with the same filename
 * but a different afterName or dstPath count as one.
 */
package com.i2.dto.model;

import java.io.File;
import java.util.Objects;

/**
 * One file of a directory listing or a transfer: its name in the source directory, the name it
 * gets on the target (afterName) and the target path. Files compare and hash by name, so a set of
 * them keeps one entry per name, in name order in a TreeSet.
 */
public class DtoFile implements Comparable<DtoFile> {
    /**
     * The source-side name is the only field that equals, hashCode and compareTo read, so changing
     * it on an object already in a HashSet or TreeSet strands that entry.
     */
    private String filename;
    private String afterName;
    private String dstPath;
    private long size;
    private long mtime;

    public DtoFile() {
    }

    /**
     * afterName starts equal to filename, so a file that is not renamed keeps its name on the
     * target; dstPath stays null until set.
     */
    public DtoFile(String filename) {
        this.filename = filename;
        this.afterName = filename;
    }

    /**
     * Copies every field, giving an equal but separate DtoFile whose afterName or dstPath can
     * change without touching the original.
     */
    public DtoFile(DtoFile other) {
        this.filename = other.filename;
        this.afterName = other.afterName;
        this.dstPath = other.dstPath;
        this.size = other.size;
        this.mtime = other.mtime;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getAfterName() {
        return afterName;
    }

    public void setAfterName(String afterName) {
        this.afterName = afterName;
    }

    public String getDstPath() {
        return dstPath;
    }

    public void setDstPath(String dstPath) {
        this.dstPath = dstPath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getMtime() {
        return mtime;
    }

    public void setMtime(long mtime) {
        this.mtime = mtime;
    }

    /**
     * The file's path in dirPath, with a separator added when dirPath lacks one.
     */
    public String getFullPath(String dirPath) {
        // Example: dirPath "/data/" with filename "a.txt" gives "/data/a.txt", while "/data" gives
        // "/data" plus File.separator plus "a.txt"; a null dirPath throws NullPointerException
        // here.
        if (dirPath.endsWith("/") || dirPath.endsWith(File.separator)) {
            return dirPath + filename;
        }
        return dirPath + File.separator + filename;
    }

    @Override
    public int compareTo(DtoFile o) {
        // Null filenames sort before all others; o itself must not be null.
        return Objects.compare(filename, o.filename, java.util.Comparator.nullsFirst(String::compareTo));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DtoFile && Objects.equals(filename, ((DtoFile) o).filename);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(filename);
    }
}
