/*
 * Lists a COS prefix page by page, starting from the listing the caller fetched. Bucket, prefix,
 * delimiter and page size are all read from the current listing, so no request object is kept.
 */
package com.i2.dtov2.storage.iterator;

import com.qcloud.cos.COSClient;
import com.qcloud.cos.model.COSObjectSummary;
import com.qcloud.cos.model.ListObjectsRequest;
import com.qcloud.cos.model.ObjectListing;

/**
 * Files and common prefixes of a COS listing, page after page.
 */
public class CosFileIterator extends PagedFileIterator {

    private final COSClient cosClient;
    private ObjectListing listing;

    public CosFileIterator(COSClient cosClient, ObjectListing listing) {
        this.cosClient = cosClient;
        addPage(listing);
    }

    private void addPage(ObjectListing listing) {
        this.listing = listing;
        // Each key is passed with the listing's own prefix, or an empty string when it has none.
        String prefix = listing.getPrefix() == null ? "" : listing.getPrefix();
        addPrefixes(listing.getCommonPrefixes());
        for (COSObjectSummary summary : listing.getObjectSummaries()) {
            addKey(summary.getKey(), prefix, summary.getLastModified(), summary.getSize(), summary.getETag());
        }
    }

    @Override
    protected boolean nextPage() {
        if (!listing.isTruncated()) {
            return false;
        }
        if (listing.getNextMarker() != null) {
            // The SDK builds the next request from this listing's NextMarker.
            addPage(cosClient.listNextBatchOfObjects(listing));
            return true;
        }
        // Without NextMarker the next page starts after the last key of this one.
        String lastKey = lastKey(listing.getObjectSummaries(), COSObjectSummary::getKey);
        // An empty page has no last key, which ends the listing even though it is marked
        // truncated.
        if (lastKey == null) {
            return false;
        }
        addPage(cosClient.listObjects(new ListObjectsRequest(listing.getBucketName(), listing.getPrefix(),
                lastKey, listing.getDelimiter(), listing.getMaxKeys())));
        return true;
    }
}
