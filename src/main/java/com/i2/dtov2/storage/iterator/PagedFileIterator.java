/*
 * Keeps a FIFO queue of statuses that subclasses fill. A subclass adds its first page in its
 * constructor, and hasNext calls nextPage whenever the queue runs dry, until a page adds something
 * or no pages are left. Statuses come out in the order added, with a page's common prefixes before
 * its objects. Exceptions from fetching a page leave through hasNext or next.
 */
package com.i2.dtov2.storage.iterator;

import com.i2.dtov2.mode.I2DtoFileStatus;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * Common part of the object-store iterators: hands out the statuses of the current page and asks
 * for the next page when they are used up.
 */
abstract class PagedFileIterator implements I2DtoIterator {

    /**
     * Holds only the statuses not yet handed out; next removes them from the head.
     */
    private final Deque<I2DtoFileStatus> page = new ArrayDeque<>();

    /**
     * Fetches the next page and adds its statuses. Returns false when the listing has no more pages.
     */
    protected abstract boolean nextPage();

    protected void add(I2DtoFileStatus fileStatus) {
        page.add(fileStatus);
    }

    /**
     * Adds a page's common prefixes (none when null) as directories.
     */
    protected void addPrefixes(Collection<String> prefixes) {
        if (prefixes != null) {
            for (String prefix : prefixes) {
                add(I2DtoIterator.getI2DtoDirStatus(prefix));
            }
        }
    }

    /**
     * Adds a listed key: a key ending in "/" as a directory, any other as a file. The folder object
     * of the listed directory itself (the key equal to the prefix) is not one of its entries and is
     * skipped. Returns the file status added, or null when no file was added.
     */
    protected I2DtoFileStatus addKey(String key, String prefix, Date lastModified, long size, String etag) {
        // With prefix "docs/", key "docs/" is skipped, "docs/old/" becomes a directory and
        // "docs/a.txt" becomes a file.
        if (key.equals(prefix)) {
            return null;
        }
        if (key.endsWith("/")) {
            add(I2DtoIterator.getI2DtoDirStatus(key));
            return null;
        }
        I2DtoFileStatus fileStatus = I2DtoIterator.getI2DtoFileStatus(key, lastModified, size, etag);
        add(fileStatus);
        return fileStatus;
    }

    /**
     * Key of the last item of a page, or null when the page is empty.
     */
    protected static <T> String lastKey(List<T> items, Function<T, String> key) {
        return items.isEmpty() ? null : key.apply(items.get(items.size() - 1));
    }

    @Override
    public boolean hasNext() {
        // A page may add nothing, for example one holding only the folder object, so fetching goes
        // on until the queue has an entry or nextPage reports the end.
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
        // hasNext has left the queue non-empty, so poll never gives null here.
        return page.poll();
    }
}
