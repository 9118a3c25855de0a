/*
 * deleteCollection only writes an info log naming the host and touches no storage, so calling it
 * any number of times has the same effect.
 */
package com.i2.dto.dao;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The record of which files of a sync host were put where on its default destination, dropped when the
 * host leaves or its destination changes. The data layer keeps no such per-host record (each rule keeps its
 * own run results), so there is nothing to drop.
 */
public class FileMappingDao
{
    private static final Logger logger = LogManager.getLogger(FileMappingDao.class.getName());

    /**
     * Kept only to name the host in that log line.
     */
    private final String synchostUuid;

    FileMappingDao(String synchostUuid)
    {
        this.synchostUuid = synchostUuid;
    }

    public void deleteCollection()
    {
        logger.info("file mapping of synchost " + synchostUuid + " dropped");
    }
}
