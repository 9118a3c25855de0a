package com.i2.dtov2.storage.iterator;

import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.model.BosObjectSummary;
import com.baidubce.services.bos.model.ListObjectsRequest;
import com.baidubce.services.bos.model.ListObjectsResponse;

import java.util.List;

/**
 * Files and common prefixes of a BOS listing, page after page.
 */
public class BosFileIterator extends PagedFileIterator {

    private final BosClient bosClient;
    private final ListObjectsRequest request;
    private ListObjectsResponse listing;

    public BosFileIterator(BosClient bosClient, ListObjectsResponse listing, ListObjectsRequest request) {
        this.bosClient = bosClient;
        this.request = request;
        addPage(listing);
    }

    private void addPage(ListObjectsResponse listing) {
        this.listing = listing;
        String prefix = request.getPrefix() == null ? "" : request.getPrefix();
        if (listing.getCommonPrefixes() != null) {
            for (String commonPrefix : listing.getCommonPrefixes()) {
                add(I2DtoIterator.getI2DtoDirStatus(commonPrefix));
            }
        }
        for (BosObjectSummary summary : listing.getContents()) {
            String key = summary.getKey();
            if (key.equals(prefix)) {
                continue;
            }
            add(key.endsWith("/") ? I2DtoIterator.getI2DtoDirStatus(key)
                    : I2DtoIterator.getI2DtoFileStatus(key, summary.getLastModified(), summary.getSize(), summary.getETag()));
        }
    }

    @Override
    protected boolean nextPage() {
        if (!listing.isTruncated()) {
            return false;
        }
        String nextMarker = listing.getNextMarker();
        if (nextMarker == null) {
            List<BosObjectSummary> contents = listing.getContents();
            if (contents.isEmpty()) {
                return false;
            }
            nextMarker = contents.get(contents.size() - 1).getKey();
        }
        request.setMarker(nextMarker);
        addPage(bosClient.listObjects(request));
        return true;
    }
}
