/*
 * Iterator over at most one status; a null status gives an empty iterator.
 */
package com.i2.dtov2.storage.iterator;

import com.i2.dtov2.mode.I2DtoFileStatus;

import java.util.NoSuchElementException;

/**
 * Listing of a path that is one file: yields its status once.
 */
public class SingletonFileIterator implements I2DtoIterator {

    private I2DtoFileStatus fileStatus;

    public SingletonFileIterator(I2DtoFileStatus fileStatus) {
        this.fileStatus = fileStatus;
    }

    @Override
    public boolean hasNext() {
        return fileStatus != null;
    }

    @Override
    public I2DtoFileStatus next() {
        if (fileStatus == null) {
            throw new NoSuchElementException();
        }
        I2DtoFileStatus res = fileStatus;
        // Clearing the field makes hasNext false once the status has been handed out, so a second
        // next throws.
        fileStatus = null;
        return res;
    }
}
