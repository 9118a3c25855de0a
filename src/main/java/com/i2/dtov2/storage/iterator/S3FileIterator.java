/*
 * Turns S3 list-objects pages into directory and file statuses, decoding every key, prefix and
 * common prefix the same way before use. The first page comes from the caller. Later pages come
 * from the client's listNextBatchOfObjects on the last listing, so no request or marker is kept
 * here. Decoding uses the charset named by environmentEncoding.
 */
package com.i2.dtov2.storage.iterator;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files and common prefixes of an S3 listing, page after page. Keys are URL-decoded when the
 * listing was asked for with encoding type "url".
 */
public class S3FileIterator extends PagedFileIterator {
    private static final Logger logger = LoggerFactory.getLogger(S3FileIterator.class);

    private final AmazonS3 s3Client;
    private final String encodingType;
    private final String environmentEncoding;
    private ObjectListing listing;

    public S3FileIterator(AmazonS3 s3Client, ObjectListing listing, String encodingType, String environmentEncoding) {
        this.s3Client = s3Client;
        this.encodingType = encodingType;
        this.environmentEncoding = environmentEncoding;
        addPage(listing);
    }

    private void addPage(ObjectListing listing) {
        this.listing = listing;
        // The prefix is decoded like the keys, so addKey compares decoded strings when it skips
        // the folder object.
        String prefix = listing.getPrefix() == null ? "" : decodeKey(listing.getPrefix());
        // Common prefixes are decoded one by one, which is why addPrefixes is not used.
        for (String commonPrefix : listing.getCommonPrefixes()) {
            add(I2DtoIterator.getI2DtoDirStatus(decodeKey(commonPrefix)));
        }
        for (S3ObjectSummary summary : listing.getObjectSummaries()) {
            addKey(decodeKey(summary.getKey()), prefix, summary.getLastModified(), summary.getSize(), summary.getETag());
        }
    }

    @Override
    protected boolean nextPage() {
        if (!listing.isTruncated()) {
            return false;
        }
        // The client builds the next request from the previous listing, so that listing must stay
        // in the field.
        addPage(s3Client.listNextBatchOfObjects(listing));
        return true;
    }

    private String decodeKey(String key) {
        if ("url".equals(encodingType)) {
            try {
                return URLDecoder.decode(key, environmentEncoding);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name is logged, and the key is then returned undecoded.
                logger.error(e.getMessage(), e);
            }
        }
        return key;
    }
}
