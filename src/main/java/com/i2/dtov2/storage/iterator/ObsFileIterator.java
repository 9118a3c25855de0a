/*
 * Turns OBS list-objects pages into a queue of directory and file statuses that PagedFileIterator
 * hands out. The constructor takes a first page the caller has already fetched. Each later page
 * comes from nextPage, which moves the shared request's marker forward and counts requests and
 * failures on the operator. The bucket's direct cold access setting is asked of the operator at
 * most once per iterator, and only when a cold or deep-archive file turns up.
 */
package com.i2.dtov2.storage.iterator;

import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.storage.operator.ObsStorageOperator;
import com.obs.services.ObsClient;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsObject;
import com.obs.services.model.StorageClassEnum;

/**
 * Files and common prefixes of an OBS listing, page after page. Cold and deep-archive objects in a
 * bucket without direct cold access are marked not thawed, as ObsStorageOperator.listFiles does for
 * a single object.
 */
public class ObsFileIterator extends PagedFileIterator {

    private final ObsClient obsClient;
    private final ListObjectsRequest request;
    private final ObsStorageOperator operator;
    private ObjectListing listing;
    /**
     * Null until first needed, then holds the bucket's answer for every later page.
     */
    private Boolean directColdAccess;

    public ObsFileIterator(ObsClient obsClient, ObjectListing listing, ListObjectsRequest request, ObsStorageOperator operator) {
        this.obsClient = obsClient;
        this.request = request;
        this.operator = operator;
        addPage(listing);
    }

    private void addPage(ObjectListing listing) {
        this.listing = listing;
        // With no prefix, addKey compares keys against "" instead of null.
        String prefix = request.getPrefix() == null ? "" : request.getPrefix();
        addPrefixes(listing.getCommonPrefixes());
        for (ObsObject object : listing.getObjects()) {
            ObjectMetadata metadata = object.getMetadata();
            // A missing content length counts as size 0.
            Long length = metadata.getContentLength();
            I2DtoFileStatus fileStatus = addKey(object.getObjectKey(), prefix, metadata.getLastModified(),
                    length == null ? 0 : length, metadata.getEtag());
            StorageClassEnum storageClass = metadata.getObjectStorageClass();
            // addKey gives null for skipped keys and directories, so only files are marked.
            // Because the bucket check is the last condition, the bucket is queried only once a
            // cold file is found.
            if (fileStatus != null
                    && (StorageClassEnum.COLD.equals(storageClass) || StorageClassEnum.DEEP_ARCHIVE.equals(storageClass))
                    && !isDirectColdAccess()) {
                fileStatus.setThaw(false);
            }
        }
    }

    private boolean isDirectColdAccess() {
        if (directColdAccess == null) {
            directColdAccess = operator.getBucketDirectColdAccess(request.getBucketName());
        }
        return directColdAccess;
    }

    @Override
    protected boolean nextPage() {
        if (!listing.isTruncated()) {
            return false;
        }
        // Without a delimiter the service may leave NextMarker out: go on after the last key.
        String nextMarker = listing.getNextMarker() != null ? listing.getNextMarker()
                : lastKey(listing.getObjects(), ObsObject::getObjectKey);
        // A truncated page with neither objects nor NextMarker gives no position to go on from, so
        // listing ends here instead of asking for the same page again.
        if (nextMarker == null) {
            return false;
        }
        // The same request object is reused, so the marker stays set for every later page.
        request.setMarker(nextMarker);
        try {
            // Every page request counts once. A failing request also counts as a failure, and its
            // exception reaches the caller of hasNext or next.
            operator.increaseQuestCount();
            addPage(obsClient.listObjects(request));
        } catch (RuntimeException e) {
            operator.increaseQuestFailCount();
            throw e;
        }
        return true;
    }
}
