package com.i2.dto.sync;

import com.i2.dto.model.StorageConfig;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the v1 storage operator for a storage described by a dtoreg.conf style map (destType,
 * accesskey, secretkey, endpoint, partsize, singer, region, style, sto_uuid). The work itself is
 * done by the v2 storage operators; the map is turned into their StorageConfig here.
 */
public class DataTransferFactory
{
    public static DataOperator getDataOperator(Map<String, String> configMap)
    {
        StorageConfig config = toStorageConfig(configMap);
        String type = StringUtils.defaultString(config.getStorageType()).toLowerCase();
        if (type.startsWith("s3"))
        {
            return new S3Operator(config);
        }
        if (type.contains("azure") && type.contains("blob"))
        {
            return new AzureBlobOperator(config);
        }
        if (type.contains("azure") && type.contains("file"))
        {
            return new AzureFileOperator(config);
        }
        return new DataOperator(config);
    }

    /**
     * The v2 form of a v1 storage map. The secret key stays in its AES256 form. A map without
     * sto_uuid gets one derived from the storage's own settings, so the same storage always maps
     * to the same pooled operators.
     */
    public static StorageConfig toStorageConfig(Map<String, String> configMap)
    {
        StorageConfig config = new StorageConfig(configMap);
        if (StringUtils.isBlank(config.getPartsize()))
        {
            config.setPartsize("10");
        }
        if (StringUtils.isBlank(config.getStoUuid()))
        {
            String key = configMap.get("destType") + "|" + configMap.get("endpoint") + "|"
                    + configMap.get("accesskey") + "|" + configMap.get("secretkey");
            config.setStoUuid(UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
        }
        return config;
    }
}
