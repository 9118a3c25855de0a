/*
 * Rebuilds the backup object name from the timestamp, checks that the object exists in storage,
 * downloads it to a temp file, resets the database layer and unzips the file over the install
 * path. The key is made by DataBackupThread.backupObjectKey, so a revert finds what a backup of
 * the same date wrote. The pooled operator is returned and the temp file deleted in the finally
 * block. Errors are only logged.
 */
package com.i2.dto.backup;

import com.i2.dto.sync.DataTransferFactory;
import com.i2.dtov2.data.sql.MybatisUtil;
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
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * After a configuration backup has been uploaded and unpacked, brings back the data backup of the
 * same date (key/backup_data_i2dto_&lt;yyyy-MM-dd_HH-mm-ss&gt;.zip on the backup path of the
 * registered storage) into the agent's data directory.
 */
public class DataRevertThread implements Runnable
{
    private static final Logger logger = LogManager.getLogger(DataRevertThread.class.getName());

    /**
     * Used only in the warning when no backup is found.
     */
    private final String fileName;

    private final long timestamp;

    private final String backupPath;

    public DataRevertThread(String fileName, long timestamp, String backupPath)
    {
        this.fileName = fileName;
        this.timestamp = timestamp;
        this.backupPath = backupPath;
    }

    @Override
    public void run()
    {
        // The timestamp is formatted in this JVM's default time zone, to the second. It must give
        // exactly the date in the backup's name, or the object is not found.
        String name = "i2dto_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(timestamp)) + ".zip";
        File zip = new File(Utils.getTempPath() + "backup_data_" + name);
        StorageOperator operator = null;
        try
        {
            StorageConfig storage = DataTransferFactory.toStorageConfig(SyncConfig.getConfigMap());
            operator = StorageOperatorPool.getInstance().getStorageOperator(storage);
            String bucket = backupPath.substring(0, backupPath.indexOf(":"));
            String key = DataBackupThread.backupObjectKey(backupPath, name);
            // A missing object is only a warning, and the data directory is left untouched.
            if (!operator.doesObjectExist(bucket, key))
            {
                logger.warn("no data backup for " + fileName + ": " + bucket + ":" + key);
                return;
            }
            try (InputStream in = operator.open(bucket, key).getInputStream())
            {
                // REPLACE_EXISTING overwrites a temp file left over from an earlier run.
                Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The zip holds the data directory under "data", so it unpacks into the install path;
            // the databases there are opened again on their next use.
            MybatisUtil.reset();
            FileUtil.zipDecompress(zip, Utils.getInstallPath());
            logger.info("data backup restored: " + bucket + ":" + key);
        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, DataRevertThread.class.getName()));
        }
        finally
        {
            StorageOperatorPool.getInstance().putStorageOperator(operator);
            zip.delete();
        }
    }
}
