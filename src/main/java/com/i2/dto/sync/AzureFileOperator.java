/*
 * Adds no behaviour of its own: the constructor only passes the storage config to DataOperator,
 * whose borrowed-operator calls do all the work.
 */
package com.i2.dto.sync;

import com.i2.dtov2.mode.rule.StorageConfig;

/**
 * v1 operator for Azure File storages. Its calls go through the v2 AzureFileStorageOperator, borrowed from the pool by
 * DataOperator; the v2 operators log their failures under this name.
 */
public class AzureFileOperator extends DataOperator
{
    public AzureFileOperator(StorageConfig storageConfig)
    {
        super(storageConfig);
    }
}
