package com.i2.dtov2.storage.iterator;

import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.util.I2ExceptionUtils;
import com.microsoft.azure.storage.file.CloudFile;
import com.microsoft.azure.storage.file.CloudFileDirectory;
import com.microsoft.azure.storage.file.FileProperties;
import com.microsoft.azure.storage.file.ListFileItem;

import java.net.URI;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files and directories of an Azure file share directory listing. A listing carries only the name
 * and length of a file, so its last-modified time and ETag are read with one more request.
 */
public class AzureFileIterator implements I2DtoIterator {
    private static final Logger logger = LoggerFactory.getLogger(AzureFileIterator.class);

    private final Iterator<ListFileItem> items;
    private I2DtoFileStatus nextStatus;

    public AzureFileIterator(Iterator<ListFileItem> items) {
        this.items = items;
    }

    @Override
    public boolean hasNext() {
        while (nextStatus == null && items.hasNext()) {
            ListFileItem item = items.next();
            if (item instanceof CloudFile) {
                CloudFile file = (CloudFile) item;
                try {
                    file.downloadAttributes();
                } catch (Exception e) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, AzureFileIterator.class.getName()));
                }
                FileProperties properties = file.getProperties();
                nextStatus = I2DtoIterator.getI2DtoFileStatus(pathInShare(item, file.getName()),
                        properties.getLastModified(), properties.getLength(), properties.getEtag());
            } else if (item instanceof CloudFileDirectory) {
                nextStatus = I2DtoIterator.getI2DtoDirStatus(pathInShare(item, ((CloudFileDirectory) item).getName()) + "/");
            }
        }
        return nextStatus != null;
    }

    /**
     * The item's path below its share, read off its URI ("/share/dir/a.txt" or, path style,
     * "/account/share/dir/a.txt").
     */
    private static String pathInShare(ListFileItem item, String name) {
        try {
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
