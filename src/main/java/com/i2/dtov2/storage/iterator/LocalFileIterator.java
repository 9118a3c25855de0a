/*
 * Snapshots one local directory's children when constructed, sorted and cut at the marker. It
 * builds each status only when next is called, so file attributes are read at that moment.
 */
package com.i2.dtov2.storage.iterator;

import com.i2.dtov2.mode.I2DtoFileStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.StringUtils;

/**
 * Entries of one local directory (files and subdirectories, one level, sorted by path), or the file
 * itself when the path is a file. With a marker (the path of an entry returned before), entries up
 * to and including it are skipped, so a listing can go on where it stopped.
 */
public class LocalFileIterator implements I2DtoIterator {

    private final Iterator<File> files;

    public LocalFileIterator(File dir, String marker) {
        List<File> entries = new ArrayList<>();
        if (dir.isFile()) {
            entries.add(dir);
        } else {
            // listFiles returns null when the path is missing or unreadable, which gives an empty
            // listing.
            File[] children = dir.listFiles();
            if (children != null) {
                // File.compareTo orders by path text, with case handling set by the platform,
                // giving a stable order the marker can resume from.
                Arrays.sort(children);
                for (File child : children) {
                    // The marker applies only when it lies under this directory. Example: children
                    // "/d/a", "/d/b", "/d/c" with marker "/d/b" yield only "/d/c". A returned
                    // folder's marker "/d/b/" also skips "/d/b", since "/d/b" sorts before it.
                    if (StringUtils.isNotBlank(marker) && marker.startsWith(dir.getPath())
                            && child.getPath().compareTo(marker) <= 0) {
                        continue;
                    }
                    entries.add(child);
                }
            }
        }
        this.files = entries.iterator();
    }

    @Override
    public boolean hasNext() {
        return files.hasNext();
    }

    @Override
    public I2DtoFileStatus next() {
        if (!files.hasNext()) {
            throw new NoSuchElementException();
        }
        File file = files.next();
        // A file deleted since the snapshot reads as a non-directory with modify time 0 and length
        // 0.
        boolean directory = file.isDirectory();
        I2DtoFileStatus fileStatus = new I2DtoFileStatus();
        fileStatus.setName(file.getName());
        // a folder's path ends with the separator, as an object store's folder key ends with "/"
        fileStatus.setPath(directory ? file.getPath() + File.separator : file.getPath());
        fileStatus.setDirectory(directory);
        fileStatus.setModifyTime(file.lastModified());
        fileStatus.setLength(directory ? 0 : file.length());
        return fileStatus;
    }
}
