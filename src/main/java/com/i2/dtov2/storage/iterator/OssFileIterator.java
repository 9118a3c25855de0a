package com.i2.dtov2.storage.iterator;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;

import java.util.List;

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
        String prefix = request.getPrefix() == null ? "" : request.getPrefix();
        for (String commonPrefix : listing.getCommonPrefixes()) {
            add(I2DtoIterator.getI2DtoDirStatus(commonPrefix));
        }
        for (OSSObjectSummary summary : listing.getObjectSummaries()) {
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
            List<OSSObjectSummary> summaries = listing.getObjectSummaries();
            if (summaries.isEmpty()) {
                return false;
            }
            nextMarker = summaries.get(summaries.size() - 1).getKey();
        }
        request.setMarker(nextMarker);
        addPage(ossClient.listObjects(request));
        return true;
    }
}
