/*
 * Always reports no entries; next throws NoSuchElementException, as the Iterator contract
 * requires.
 */
package com.i2.dtov2.storage.iterator;

import com.i2.dtov2.mode.I2DtoFileStatus;

import java.util.NoSuchElementException;

/**
 * Listing of an empty directory: yields nothing.
 */
public class EmptyDirIterator implements I2DtoIterator {

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public I2DtoFileStatus next() {
        throw new NoSuchElementException();
    }
}
