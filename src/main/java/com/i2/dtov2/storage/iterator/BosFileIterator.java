/*
 * Lists a BOS prefix page by page. The constructor loads the first response the caller already
 * fetched. Each nextPage call sends the same request object with its marker moved forward. Common
 * prefixes become directory statuses and object summaries become file statuses.
 */
package com.i2.dtov2.storage.iterator;

import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.model.BosObjectSummary;
import com.baidubce.services.bos.model.ListObjectsRequest;
import com.baidubce.services.bos.model.ListObjectsResponse;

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
        addPrefixes(listing.getCommonPrefixes());
        for (BosObjectSummary summary : listing.getContents()) {
            addKey(summary.getKey(), prefix, summary.getLastModified(), summary.getSize(), summary.getETag());
        }
    }

    @Override
    protected boolean nextPage() {
        if (!listing.isTruncated()) {
            return false;
        }
        // Without NextMarker, the last key of this page is the marker. An empty truncated page has
        // neither, which ends the listing.
        String nextMarker = listing.getNextMarker() != null ? listing.getNextMarker()
                : lastKey(listing.getContents(), BosObjectSummary::getKey);
        if (nextMarker == null) {
            return false;
        }
        // The request is changed in place, so it belongs to this iterator once passed in.
        request.setMarker(nextMarker);
        addPage(bosClient.listObjects(request));
        return true;
    }
}
