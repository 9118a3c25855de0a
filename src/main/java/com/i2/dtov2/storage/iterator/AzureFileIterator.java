/*
 * Turns an Azure file share listing into statuses one SDK item at a time, like the blob iterator.
 * For a file it first downloads the attributes, since the listing holds only name and length. It
 * then builds the path below the share from the item's URI. A directory gets the same kind of path
 * with "/" appended.
 */
package com.i2.dtov2.storage.iterator;

import com.i2.util.I2ExceptionUtils;
import com.microsoft.azure.storage.file.CloudFile;
import com.microsoft.azure.storage.file.CloudFileDirectory;
import com.microsoft.azure.storage.file.FileProperties;
import com.microsoft.azure.storage.file.ListFileItem;

import java.net.URI;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files and directories of an Azure file share directory listing. A listing carries only the name
 * and length of a file, so its last-modified time and ETag are read with one more request. Each item
 * of the SDK iterator is taken as a page.
 */
public class AzureFileIterator extends PagedFileIterator {
    private static final Logger logger = LoggerFactory.getLogger(AzureFileIterator.class);

    private final Iterator<ListFileItem> items;

    public AzureFileIterator(Iterator<ListFileItem> items) {
        this.items = items;
    }

    @Override
    protected boolean nextPage() {
        if (!items.hasNext()) {
            return false;
        }
        ListFileItem item = items.next();
        if (item instanceof CloudFile) {
            CloudFile file = (CloudFile) item;
            try {
                // One extra request per file. If it fails, the error is logged and the file is
                // still added with whatever properties the listing gave, so a missing
                // last-modified time becomes modify time 0.
                file.downloadAttributes();
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, AzureFileIterator.class.getName()));
            }
            FileProperties properties = file.getProperties();
            add(I2DtoIterator.getI2DtoFileStatus(pathInShare(item, file.getName()),
                    properties.getLastModified(), properties.getLength(), properties.getEtag()));
        } else if (item instanceof CloudFileDirectory) {
            add(I2DtoIterator.getI2DtoDirStatus(pathInShare(item, ((CloudFileDirectory) item).getName()) + "/"));
        }
        return true;
    }

    /**
     * The item's path below its share, read off its URI ("/share/dir/a.txt" or, path style,
     * "/account/share/dir/a.txt").
     */
    private static String pathInShare(ListFileItem item, String name) {
        try {
            // Example: URI path "/acct/data/dir/a.txt" with share "data" finds "/data/" at index 5
            // and returns "dir/a.txt". If the share segment is not found or the URI cannot be
            // read, only the bare name is returned, without its folder.
            String uriPath = item.getUri().getPath();
            String share = "/" + item.getShare().getName() + "/";
            int index = uriPath.indexOf(share);
            if (index >= 0) {
                return uriPath.substring(index + share.length());
            }
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
        }
        return name;
    }
}
