/*
 * Turns OSS list-objects pages into directory and file statuses. It starts from a first page the
 * caller already fetched and gets later pages by moving the request's marker. Unlike the OBS
 * iterator it counts no requests, and any client exception goes straight out of hasNext or next.
 */
package com.i2.dtov2.storage.iterator;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;

/**
 * Files and common prefixes of an OSS listing, page after page.
 */
public class OssFileIterator extends PagedFileIterator {

    private final OSS ossClient;
    private final ListObjectsRequest request;
    private ObjectListing listing;

    public OssFileIterator(OSS ossClient, ObjectListing listing, ListObjectsRequest request) {
        this.ossClient = ossClient;
        this.request = request;
        addPage(listing);
    }

    private void addPage(ObjectListing listing) {
        this.listing = listing;
        // With no prefix, addKey compares keys against "" instead of null.
        String prefix = request.getPrefix() == null ? "" : request.getPrefix();
        addPrefixes(listing.getCommonPrefixes());
        for (OSSObjectSummary summary : listing.getObjectSummaries()) {
            addKey(summary.getKey(), prefix, summary.getLastModified(), summary.getSize(), summary.getETag());
        }
    }

    @Override
    protected boolean nextPage() {
        if (!listing.isTruncated()) {
            return false;
        }
        // A missing NextMarker falls back to the last key of the page; when the page has no
        // objects either, listing ends.
        String nextMarker = listing.getNextMarker() != null ? listing.getNextMarker()
                : lastKey(listing.getObjectSummaries(), OSSObjectSummary::getKey);
        if (nextMarker == null) {
            return false;
        }
        request.setMarker(nextMarker);
        addPage(ossClient.listObjects(request));
        return true;
    }
}
