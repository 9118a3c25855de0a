package com.i2.dtov2.storage.iterator;

import com.i2.dtov2.mode.I2DtoFileStatus;
import com.microsoft.azure.storage.blob.BlobProperties;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Blobs and virtual directories of an Azure container listing. The SDK iterator fetches the next
 * page by itself; a blob's properties come with the listing.
 */
public class AzureBlobIterator implements I2DtoIterator {

    private final Iterator<ListBlobItem> items;
    private I2DtoFileStatus nextStatus;

    public AzureBlobIterator(Iterator<ListBlobItem> items) {
        this.items = items;
    }

    @Override
    public boolean hasNext() {
        while (nextStatus == null && items.hasNext()) {
            ListBlobItem item = items.next();
            if (item instanceof CloudBlob) {
                CloudBlob blob = (CloudBlob) item;
                BlobProperties properties = blob.getProperties();
                nextStatus = I2DtoIterator.getI2DtoFileStatus(blob.getName(), properties.getLastModified(),
                        properties.getLength(), properties.getEtag());
            } else if (item instanceof CloudBlobDirectory) {
                nextStatus = I2DtoIterator.getI2DtoDirStatus(((CloudBlobDirectory) item).getPrefix());
            }
        }
        return nextStatus != null;
    }

    @Override
    public I2DtoFileStatus next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        I2DtoFileStatus res = nextStatus;
        nextStatus = null;
        return res;
    }
}
