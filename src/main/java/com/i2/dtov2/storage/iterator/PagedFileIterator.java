package com.i2.dtov2.storage.iterator;

import com.i2.dtov2.mode.I2DtoFileStatus;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.NoSuchElementException;

/**
 * Common part of the object-store iterators: hands out the statuses of the current page and asks
 * for the next page when they are used up.
 */
abstract class PagedFileIterator implements I2DtoIterator {

    private final Deque<I2DtoFileStatus> page = new ArrayDeque<>();

    /**
     * Fetches the next page and adds its statuses. Returns false when the listing has no more pages.
     */
    protected abstract boolean nextPage();

    protected void add(I2DtoFileStatus fileStatus) {
        page.add(fileStatus);
    }

    @Override
    public boolean hasNext() {
        while (page.isEmpty()) {
            if (!nextPage()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public I2DtoFileStatus next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return page.poll();
    }
}
