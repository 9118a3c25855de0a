/*
 * Runs on its own thread. It zips the data directory to a temp file, writes it through a pooled
 * StorageOperator to the bucket and key taken from backupPath, then returns the operator and
 * deletes the temp file whatever happened. backupObjectKey is shared with DataRevertThread, so
 * both agree on the object name. Failures are logged, never thrown.
 */
package com.i2.dto.backup;

import com.i2.dto.sync.DataTransferFactory;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * After a configuration backup (conf/i2dto_&lt;date&gt;.zip) has been fetched, puts the agent's data
 * directory, zipped, on the backup path ("bucket:key") of the registered storage as
 * key/backup_data_i2dto_&lt;date&gt;.zip, the object deleteBakdata removes and DataRevertThread
 * brings back.
 */
public class DataBackupThread implements Runnable
{
    private static final Logger logger = LogManager.getLogger(DataBackupThread.class.getName());

    static final String DATA_PREFIX = "data";

    private final String fileName;

    private final String backupPath;

    public DataBackupThread(String fileName, String backupPath)
    {
        this.fileName = fileName;
        this.backupPath = backupPath;
    }

    /**
     * "bucket:key" and "i2dto_&lt;date&gt;.zip" give key/backup_data_i2dto_&lt;date&gt;.zip.
     */
    static String backupObjectKey(String backupPath, String fileName)
    {
        // Everything after the first colon is the key prefix, with leading slashes stripped:
        // "bk:/a/b" gives "a/b".
        String key = backupPath.substring(backupPath.indexOf(":") + 1);
        while (key.startsWith("/"))
        {
            key = key.substring(1);
        }
        String name = "backup_data_" + fileName;
        // An empty prefix puts the object at the bucket root; otherwise one slash joins the two:
        // "a/b" and "a/b/" both give "a/b/backup_data_i2dto_x.zip".
        return key.isEmpty() ? name : (key.endsWith("/") ? key : key + "/") + name;
    }

    @Override
    public void run()
    {
        File zip = new File(Utils.getTempPath() + "backup_data_" + fileName);
        StorageOperator operator = null;
        try
        {
            Map<String, String> dataPath = new HashMap<>();
            // The data directory goes into the zip under the entry prefix "data", which is what
            // lets the revert unpack it into the install path.
            dataPath.put(Utils.getDataPath(), DATA_PREFIX);
            // When zipping fails, nothing is uploaded; the finally block still deletes any partial
            // file.
            if (!FileUtil.zipCompress(zip.getPath(), dataPath))
            {
                logger.error("data backup not made: " + fileName);
                return;
            }
            StorageConfig storage = DataTransferFactory.toStorageConfig(SyncConfig.getConfigMap());
            operator = StorageOperatorPool.getInstance().getStorageOperator(storage);
            // backupPath must contain a colon. Without one this substring throws, and the run ends
            // in the catch with only a log line.
            String bucket = backupPath.substring(0, backupPath.indexOf(":"));
            String key = backupObjectKey(backupPath, fileName);
            try (InputStream in = Files.newInputStream(zip.toPath()))
            {
                // The zip's length is passed as the content size. The stream is closed before the
                // finally block deletes the file.
                operator.write(in, bucket, key, zip.length(), new RuleStatus());
            }
            logger.info("data backup stored: " + bucket + ":" + key);
        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, DataBackupThread.class.getName()));
        }
        finally
        {
            // operator is still null when the failure came before the pool handed one out, and
            // that null is passed back as well.
            StorageOperatorPool.getInstance().putStorageOperator(operator);
            zip.delete();
        }
    }
}
