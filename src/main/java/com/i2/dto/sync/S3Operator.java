/*
 * Adds no behaviour: DataTransferFactory returns it for storage types with the S3 prefix, and
 * every call runs in DataOperator.
 */
package com.i2.dto.sync;

import com.i2.dtov2.mode.rule.StorageConfig;

/**
 * v1 operator for S3-compatible storages (storage types starting with "s3"). Its calls go through the v2 S3OStorageOperator, borrowed from the pool by
 * DataOperator; the v2 operators log their failures under this name.
 */
public class S3Operator extends DataOperator
{
    public S3Operator(StorageConfig storageConfig)
    {
        super(storageConfig);
    }
}
