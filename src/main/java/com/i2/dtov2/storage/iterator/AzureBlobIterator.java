/*
 * Turns an Azure blob listing into statuses one SDK item at a time. Each nextPage call takes the
 * next item and adds a file status for a blob or a directory status for a virtual directory. It
 * returns false only when the SDK iterator is exhausted.
 */
package com.i2.dtov2.storage.iterator;

import com.microsoft.azure.storage.blob.BlobProperties;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.util.Iterator;

/**
 * Blobs and virtual directories of an Azure container listing. The SDK iterator fetches the next
 * page by itself, so each of its items is taken as a page here; a blob's properties come with the
 * listing.
 */
public class AzureBlobIterator extends PagedFileIterator {

    private final Iterator<ListBlobItem> items;

    public AzureBlobIterator(Iterator<ListBlobItem> items) {
        this.items = items;
    }

    @Override
    protected boolean nextPage() {
        if (!items.hasNext()) {
            return false;
        }
        ListBlobItem item = items.next();
        // Items of any other kind add nothing but still return true.
        if (item instanceof CloudBlob) {
            CloudBlob blob = (CloudBlob) item;
            BlobProperties properties = blob.getProperties();
            add(I2DtoIterator.getI2DtoFileStatus(blob.getName(), properties.getLastModified(),
                    properties.getLength(), properties.getEtag()));
        } else if (item instanceof CloudBlobDirectory) {
            // The prefix keeps its trailing "/"; getI2DtoDirStatus strips it only for the name.
            add(I2DtoIterator.getI2DtoDirStatus(((CloudBlobDirectory) item).getPrefix()));
        }
        return true;
    }
}
