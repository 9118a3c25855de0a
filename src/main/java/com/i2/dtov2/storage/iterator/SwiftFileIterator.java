/*
 * Maps a Swift listing, fetched in full beforehand, to statuses, converting each object only when
 * next is called. Unlike the paged iterators, it fetches no pages and does not skip the listed
 * folder's own marker.
 */
package com.i2.dtov2.storage.iterator;

import com.i2.dtov2.mode.I2DtoFileStatus;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.javaswift.joss.model.StoredObject;

/**
 * Objects of one Swift container listing. The listing has already been fetched; names ending in
 * "/" are directory markers.
 */
public class SwiftFileIterator implements I2DtoIterator {

    private final Iterator<StoredObject> objects;

    public SwiftFileIterator(Collection<StoredObject> objects) {
        // The collection is read through this one iterator, so the object can be walked only once.
        this.objects = objects.iterator();
    }

    @Override
    public boolean hasNext() {
        return objects.hasNext();
    }

    @Override
    public I2DtoFileStatus next() {
        if (!objects.hasNext()) {
            throw new NoSuchElementException();
        }
        StoredObject object = objects.next();
        String name = object.getName();
        if (name.endsWith("/")) {
            return I2DtoIterator.getI2DtoDirStatus(name);
        }
        // Size, modify time and etag come straight from the stored object.
        return I2DtoIterator.getI2DtoFileStatus(name, object.getLastModifiedAsDate(), object.getContentLength(),
                object.getEtag());
    }
}
