/*
 * Gives the v1 code one storage operator per StorageConfig. Most methods borrow a pooled v2
 * operator through withOperator, make one call and hand it back, and paths given as 'bucket:/key'
 * are split by splitPath. Reading and setting a whole lifecycle configuration instead build a
 * short-lived OBS client from the same config and close it after each call. Failures either reach
 * the caller as exceptions from the v2 call or, in the int-returning methods that catch them, come
 * back as -1 after logging.
 */
package com.i2.dto.sync;

import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.exception.ObsException;
import com.obs.services.model.AuthTypeEnum;
import com.obs.services.model.LifecycleConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * v1 storage operator. Each call borrows the v2 operator of the storage from StorageOperatorPool
 * and returns it afterwards. Only the lifecycle configuration as a whole, which the v1 calls
 * handle in the OBS SDK's own types, is read and written here with an OBS client of its own.
 * Calls returning int give 0 on success and a negative value on failure.
 */
public class DataOperator
{
    private static final Logger logger = LogManager.getLogger(DataOperator.class.getName());

    protected final StorageConfig storageConfig;

    public DataOperator(StorageConfig storageConfig)
    {
        this.storageConfig = storageConfig;
    }

    protected <T> T withOperator(Function<StorageOperator, T> call)
    {
        // The operator is borrowed per call rather than held by the instance, so keeping a
        // DataOperator ties up no pooled operator; the finally block returns it even when call
        // throws.
        StorageOperator operator = StorageOperatorPool.getInstance().getStorageOperator(storageConfig);
        try
        {
            return call.apply(operator);
        }
        finally
        {
            StorageOperatorPool.getInstance().putStorageOperator(operator);
        }
    }

    /**
     * "bucket:/key" or "bucket:key" into bucket and key (the key without its leading "/").
     */
    static String[] splitPath(String path)
    {
        int index = path.indexOf(":");
        String key = path.substring(index + 1);
        while (key.startsWith("/"))
        {
            key = key.substring(1);
        }
        return new String[] {path.substring(0, index), key};
    }

    public boolean doesSupportUserMeta(String destPath)
    {
        return withOperator(operator -> operator.supportUserMetaData(destPath));
    }

    public boolean doesObjectExist(String path)
    {
        String[] bucketAndKey = splitPath(path);
        return withOperator(operator -> operator.doesObjectExist(bucketAndKey[0], bucketAndKey[1]));
    }

    public int deleteBackupData(String key, String bucket)
    {
        return withOperator(operator -> {
            try
            {
                // Passed on as bucket, key, the reverse of this method's parameter order; any
                // exception is logged and turned into -1.
                operator.deleteFile(bucket, key);
                return 0;
            }
            catch (Exception e)
            {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, DataOperator.class.getName()));
                return -1;
            }
        });
    }

    public List<LifecycleConfiguration.Rule> getBucketlifecycleRules(String bucket)
    {
        LifecycleConfiguration config = getLifecycleConfig(bucket);
        // A bucket without a lifecycle configuration yields an empty, modifiable list rather than
        // null.
        return config == null ? new ArrayList<>() : config.getRules();
    }

    public int deleteLifecycleRule(String bucket, Map<String, String> ruleIds)
    {
        return withOperator(operator -> {
            // Only the map's keys are used as rule ids and its values are ignored; exceptions from
            // the v2 call are not caught and reach the caller.
            operator.deleteLifecycleRule(bucket, new ArrayList<>(ruleIds.keySet()));
            return 0;
        });
    }

    /**
     * The bucket's lifecycle configuration, or null when it has none.
     */
    public LifecycleConfiguration getLifecycleConfig(String bucket)
    {
        // try-with-resources closes the client after its one request; close can throw an
        // IOException, which is handled below.
        try (ObsClient client = obsClient())
        {
            return client.getBucketLifecycle(bucket);
        }
        catch (ObsException e)
        {
            // 404 means no configuration is set and maps to null; any other OBS error is rethrown
            // unchanged.
            if (e.getResponseCode() == 404)
            {
                return null;
            }
            throw e;
        }
        catch (java.io.IOException e)
        {
            // This IOException comes from closing the client; it is wrapped because the method
            // declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    public int setBucketLifecycleConfiguration(String bucket, LifecycleConfiguration config)
    {
        try (ObsClient client = obsClient())
        {
            client.setBucketLifecycle(bucket, config);
            return 0;
        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, DataOperator.class.getName()));
            return -1;
        }
    }

    /**
     * Sets the storage class of one object, or of the whole bucket when key is null.
     */
    public int modifyStorageType(String bucket, String key, String storageClass)
    {
        return withOperator(operator -> {
            operator.setStorageClass(bucket, key, storageClass);
            return 0;
        });
    }

    /**
     * Restores the archived object "bucket:/key": 0 when the restore is requested (the v2 result 1)
     * or already done (0), -1 when it is not an archived object.
     */
    public int restoreObject(String path, Integer restoreType, Integer days)
    {
        String[] bucketAndKey = splitPath(path);
        return withOperator(operator -> {
            try
            {
                // Math.min folds the v2 results: 1 (restore requested) gives 0, 0 (already
                // restored) gives 0, and a negative result passes through unchanged.
                return Math.min(operator.restoreObject(bucketAndKey[0], bucketAndKey[1], restoreType, days), 0);
            }
            catch (java.io.IOException e)
            {
                // Only IOException is caught here; any other exception reaches the caller.
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, DataOperator.class.getName()));
                return -1;
            }
        });
    }

    public boolean getBucketDirectColdAccess(String bucket)
    {
        return withOperator(operator -> operator.getBucketDirectColdAccess(bucket));
    }

    public int setDirectColdAccess(String bucket, String status)
    {
        return withOperator(operator -> {
            // Any status other than 'Enabled', in any case and including null, turns direct cold
            // access off.
            operator.setBucketDirectColdAccess(bucket, "Enabled".equalsIgnoreCase(status));
            return 0;
        });
    }

    /**
     * An OBS client for the storage, set up as the v2 OBS operator sets up its own.
     */
    private ObsClient obsClient()
    {
        ObsConfiguration config = new ObsConfiguration();
        config.setEndPoint(storageConfig.getEndpoint());
        // The storage's own sslVerify setting wins; a blank one falls back to the system-wide
        // ssl_verify setting.
        String sslVerify = StringUtils.isNotBlank(storageConfig.getSslVerify()) ? storageConfig.getSslVerify()
                : SystemConfig.getInstance().getConfigByKey("ssl_verify");
        // Certificates are validated when the setting is empty or 'true' in any case; any other
        // text turns validation off.
        config.setValidateCertificate(sslVerify.isEmpty() || Boolean.parseBoolean(sslVerify));
        // Signer 'v4' or 'v2' selects that signature and skips response content-type checks;
        // anything else, null included, uses the OBS signature.
        if ("v4".equals(storageConfig.getSinger()))
        {
            config.setAuthType(AuthTypeEnum.V4);
            config.setVerifyResponseContentType(false);
        }
        else if ("v2".equals(storageConfig.getSinger()))
        {
            config.setAuthType(AuthTypeEnum.V2);
            config.setVerifyResponseContentType(false);
        }
        else
        {
            config.setAuthType(AuthTypeEnum.OBS);
        }
        // A blank style leaves the SDK's default addressing; 'Path' in any case selects path
        // style, and any other value selects virtual-host style.
        if (StringUtils.isNotBlank(storageConfig.getStyle()))
        {
            config.setPathStyle("Path".equalsIgnoreCase(storageConfig.getStyle()));
        }
        // The client gets the value of getDecryptedSecretkey, not the stored getSecretkey value.
        return new ObsClient(storageConfig.getAccesskey(), storageConfig.getDecryptedSecretkey(), config);
    }
}
