/*
 * An immutable pair, fixed in the constructor, that hands the archive directory and its DtoFile on
 * together as one value.
 */
package com.i2.dto.model;

/**
 * A compressed copy of a file: the thread directory that holds the archive and the file entry that
 * describes it (name and target path of the archive).
 */
public class CompressFile {
    private final String dirPath;
    private final DtoFile dtoFile;

    public CompressFile(String dirPath, DtoFile dtoFile) {
        this.dirPath = dirPath;
        this.dtoFile = dtoFile;
    }

    public String getDirPath() {
        return dirPath;
    }

    public DtoFile getDtoFile() {
        return dtoFile;
    }
}
