/*
 * Iterator type for storage listings, plus the two factory methods that listing iterators use to
 * build file and directory statuses from raw listing fields.
 */
package com.i2.dtov2.storage.iterator;

import com.i2.dtov2.mode.I2DtoFileStatus;

import java.util.Date;
import java.util.Iterator;

/**
 * Files and directories found by StorageOperator.listFiles, one status at a time. Object-store
 * iterators fetch the next page of the listing when the current one is used up.
 */
public interface I2DtoIterator extends Iterator<I2DtoFileStatus> {

    /**
     * Status of one object: name is the text after the last "/", path the full key.
     */
    static I2DtoFileStatus getI2DtoFileStatus(String path, Date lastModified, long length, String etag) {
        I2DtoFileStatus fileStatus = new I2DtoFileStatus();
        // A key with no "/" gives lastIndexOf -1, so the name is the whole key: "a/b/c.txt" gives
        // "c.txt", and "c.txt" stays "c.txt".
        fileStatus.setName(path.substring(path.lastIndexOf("/") + 1));
        fileStatus.setPath(path);
        fileStatus.setDirectory(false);
        // A missing time becomes 0. The ETag is stored as given, even when null.
        fileStatus.setModifyTime(lastModified == null ? 0 : lastModified.getTime());
        fileStatus.setLength(length);
        fileStatus.setChecksum(etag);
        return fileStatus;
    }

    /**
     * Status of a directory (a common prefix such as "a/b/"): name "b", path the prefix itself.
     */
    static I2DtoFileStatus getI2DtoDirStatus(String prefix) {
        // One trailing "/" is removed before taking the last segment, so "a/b/" gives "b" while
        // the path keeps its slash. Length and times are left unset.
        String dir = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
        I2DtoFileStatus fileStatus = new I2DtoFileStatus();
        fileStatus.setName(dir.substring(dir.lastIndexOf("/") + 1));
        fileStatus.setPath(prefix);
        fileStatus.setDirectory(true);
        return fileStatus;
    }
}
