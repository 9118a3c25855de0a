/*
 * Runs each delete task on its own new thread. That thread borrows one storage operator from the
 * pool, deletes the named files and walks each named subdirectory recursively. While it works it
 * updates a shared StorageDeleteStatus that callers look up by task id. After the walk ends,
 * normally or by an exception, the operator goes back to the pool and the status is marked
 * finished.
 */
package com.i2.dto.sync;

import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.StorageConfig;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.util.I2ExceptionUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Deletes listed objects from a storage in the background. Each directory ("bucket:/path/") names
 * the files in it to delete and the subdirectories to delete with everything under them. The
 * status of a task is kept by its id.
 */
public class StorageDeleteTaskManager
{
    private static final Logger logger = LogManager.getLogger(StorageDeleteTaskManager.class.getName());

    private static final StorageDeleteTaskManager INSTANCE = new StorageDeleteTaskManager();

    private final Map<String, StorageDeleteStatus> tasks = new ConcurrentHashMap<>();

    public static StorageDeleteTaskManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Null for a null id or an id never added, so a task added with a null id runs but cannot be
     * looked up.
     */
    public StorageDeleteStatus getTaskStatusById(String taskId)
    {
        return taskId == null ? null : tasks.get(taskId);
    }

    public int addTask(StorageConfig storConfig, String taskId, List<DtoDir> dirs)
    {
        // The status exists before the thread starts, so a lookup right after addTask finds it
        // with zero counts.
        StorageDeleteStatus status = new StorageDeleteStatus(taskId);
        if (taskId != null)
        {
            tasks.put(taskId, status);
        }
        Thread thread = new Thread(() -> deleteAll(storConfig, dirs, status), "delete-" + taskId);
        thread.start();
        // Always 0; failures inside the task show only in its status and in the log.
        return 0;
    }

    private void deleteAll(StorageConfig storConfig, List<DtoDir> dirs, StorageDeleteStatus status)
    {
        StorageOperator operator = null;
        try
        {
            operator = StorageOperatorPool.getInstance().getStorageOperator(storConfig);
            for (DtoDir dir : dirs)
            {
                String path = dir.getPath();
                // The bucket is everything before the first ':'. A path without ':' makes indexOf
                // return -1 and substring throw, which ends the task.
                String bucket = path.substring(0, path.indexOf(":"));
                String key = DataOperator.splitPath(path)[1];
                // The empty key (the bucket root) gets no slash; any other key gets one so names
                // join as children. For example, a key "a/x" with file "f.txt" deletes
                // "a/x/f.txt", and a subdirectory "s" becomes the prefix "a/x/s/".
                if (!key.isEmpty() && !key.endsWith("/"))
                {
                    key = key + "/";
                }
                if (dir.getFileList() != null)
                {
                    for (DtoFile file : dir.getFileList())
                    {
                        // Counted before the attempt, so once every file call has returned, total
                        // equals deleted plus failed.
                        status.found();
                        delete(operator, bucket, key + file.getFilename(), status);
                    }
                }
                if (dir.getSubDirList() != null)
                {
                    for (String subDir : dir.getSubDirList())
                    {
                        deleteTree(operator, bucket, key + subDir + (subDir.endsWith("/") ? "" : "/"), status);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // An exception that reaches here, such as from getting the operator or from listing a
            // subdirectory, ends the whole task and leaves the remaining directories unvisited.
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, StorageDeleteTaskManager.class.getName()));
        }
        finally
        {
            StorageOperatorPool.getInstance().putStorageOperator(operator);
            status.finish();
        }
    }

    /**
     * Deletes every object under prefix, level by level, then the directory object itself if the
     * storage keeps one.
     */
    private void deleteTree(StorageOperator operator, String bucket, String prefix, StorageDeleteStatus status)
            throws Exception
    {
        I2DtoIterator iterator = operator.listFiles(bucket, prefix, false);
        while (iterator.hasNext())
        {
            I2DtoFileStatus item = iterator.next();
            if (item.isDirectory())
            {
                // Skips an entry equal to the prefix being listed, since recursing into it would
                // list the same prefix again without end.
                if (!item.getPath().equals(prefix))
                {
                    deleteTree(operator, bucket, item.getPath(), status);
                }
                continue;
            }
            status.found();
            delete(operator, bucket, item.getPath(), status);
        }
        // Runs after the contents are gone. A failure here is only logged at debug level and is
        // not counted in the status.
        try
        {
            if (operator.doesObjectExist(bucket, prefix))
            {
                operator.deleteFile(bucket, prefix);
            }
        }
        catch (Exception e)
        {
            logger.debug("directory object not deleted: " + prefix);
        }
    }

    private void delete(StorageOperator operator, String bucket, String key, StorageDeleteStatus status)
    {
        try
        {
            operator.deleteFile(bucket, key);
            status.deleted();
        }
        catch (Exception e)
        {
            // A failed object is counted and logged but does not stop the task.
            status.failed();
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, StorageDeleteTaskManager.class.getName()));
        }
    }
}
