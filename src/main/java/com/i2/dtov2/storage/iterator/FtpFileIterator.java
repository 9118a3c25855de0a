/*
 * Snapshots an FTP folder listing the caller already fetched. The constructor turns the FTPFile
 * array into statuses once, and the iterator then only walks that list, with no further server
 * calls.
 */
package com.i2.dtov2.storage.iterator;

import com.i2.dtov2.mode.I2DtoFileStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Entries of one FTP folder (files and subfolders, one level) as its listing gives them: a file's
 * path is the folder's path plus its name, a subfolder's ends in "/"; size and modify time are the
 * server's. "." and ".." and entries that are neither file nor folder are left out.
 */
public class FtpFileIterator implements I2DtoIterator {

    private final Iterator<I2DtoFileStatus> statuses;

    /**
     * folder must end in "/" for paths to join: "/data/" and "a.txt" give "/data/a.txt", but
     * "/data" would give "/dataa.txt".
     */
    public FtpFileIterator(String folder, FTPFile[] files) {
        List<I2DtoFileStatus> entries = new ArrayList<>();
        for (FTPFile file : files) {
            if (file == null || ".".equals(file.getName()) || "..".equals(file.getName())) {
                continue;
            }
            if (file.isDirectory()) {
                entries.add(I2DtoIterator.getI2DtoDirStatus(folder + file.getName() + "/"));
            } else if (file.isFile()) {
                entries.add(I2DtoIterator.getI2DtoFileStatus(folder + file.getName(),
                        file.getTimestamp() == null ? null : file.getTimestamp().getTime(), file.getSize(), null));
            }
        }
        this.statuses = entries.iterator();
    }

    @Override
    public boolean hasNext() {
        return statuses.hasNext();
    }

    @Override
    public I2DtoFileStatus next() {
        if (!statuses.hasNext()) {
            throw new NoSuchElementException();
        }
        return statuses.next();
    }
}
