/*
 * Turns a v1 configuration map into a StorageConfig and picks the DataOperator subclass by its
 * storage type; every subclass runs the same DataOperator code.
 */
package com.i2.dto.sync;

import com.i2.dto.model.StorageConfig;
import com.i2.dtov2.storage.operator.StorageOperatorPool;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the v1 storage operator for a storage described by a dtoreg.conf style map (destType,
 * accesskey, secretkey, endpoint, partsize, singer, region, style, sto_uuid). The work itself is
 * done by the v2 storage operators, which take the same storage as a StorageConfig.
 */
public class DataTransferFactory
{
    public static DataOperator getDataOperator(Map<String, String> configMap)
    {
        StorageConfig config = toStorageConfig(configMap);
        String type = StringUtils.defaultString(config.getStorageType());
        // The S3 check comes first and matches by prefix, so every type beginning with the S3
        // prefix gets S3Operator; a blank or unknown type falls through to the plain DataOperator.
        if (type.startsWith(StorageOperatorPool.TYPE_S3_PREFIX))
        {
            return new S3Operator(config);
        }
        if (StorageOperatorPool.TYPE_AZURE_BLOB.equals(type))
        {
            return new AzureBlobOperator(config);
        }
        if (StorageOperatorPool.TYPE_AZURE_FILE.equals(type))
        {
            return new AzureFileOperator(config);
        }
        return new DataOperator(config);
    }

    /**
     * The storage of a v1 map, its secret key still in AES256 form; without a part size, the 10 MiB
     * the v1 calls use.
     */
    public static StorageConfig toStorageConfig(Map<String, String> configMap)
    {
        StorageConfig config = new StorageConfig(configMap);
        // Only a blank part size gets the default; any value that is given, valid or not, is kept
        // as it is.
        if (StringUtils.isBlank(config.getPartsize()))
        {
            config.setPartsize("10");
        }
        return config;
    }
}
