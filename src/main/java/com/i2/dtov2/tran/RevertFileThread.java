/*
 * For each requested id, run() looks up the archive record in the year's archive table and has
 * revert() copy the archived file back to its original place. Only when that copy reports success
 * does run() add a revert record to the year's revert table. revert() splits both recorded paths
 * with splitPath(), borrows storage operators from StorageOperatorPool and hands them back in
 * finally blocks. A failure on one record is logged and the loop goes on with the next; a missing
 * archive table ends the run with a warning.
 */
package com.i2.dtov2.tran;

import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.model.RevertRecord;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.data.dao.ArchiveRecordDao;
import com.i2.dtov2.data.dao.RevertRecordDao;
import com.i2.dtov2.data.dao.StorageMessageDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.dao.RevertRecordSqlDao;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings archived files back (RPC revertFile): each archive record of the year with one of the ids
 * is copied from where it was archived (destPath + afterName) to where it came from (srcPath +
 * fileName), and a revert record is written for it. Paths are "bucket:/dir/" on object storage
 * and plain directories on the local disk; storages are found by uuid among the rules, then in the
 * storage table.
 */
public class RevertFileThread implements Runnable, DtoConstant {
    private static final Logger logger = LoggerFactory.getLogger(RevertFileThread.class);

    /**
     * Year suffix that selects both the archive table read and the revert table written.
     */
    private final String year;
    private final List<Long> ids;

    public RevertFileThread(String year, List<Long> ids) {
        this.year = year;
        this.ids = ids;
    }

    @Override
    public void run() {
        try {
            ArchiveRecordDao archiveRecordDao = ArchiveRecordDao.getInstance();
            // Without an archive table for the year there is nothing to revert, so no revert table
            // is created either.
            if (!archiveRecordDao.checkTableExists(year)) {
                logger.warn("no archive records for {}", year);
                return;
            }
            RevertRecordDao revertRecordDao = RevertRecordSqlDao.getInstance();
            if (!revertRecordDao.checkTableExists(year)) {
                // The revert table is created on demand, so the first revert of a year can still
                // be recorded.
                MybatisUtil.initRevertDB(year);
            }
            for (ArchiveRecord record : archiveRecordDao.listByIds(year, ids)) {
                // Each record has its own try, so an unknown storage or a failed copy skips only
                // that record and writes no revert record for it.
                try {
                    if (revert(record)) {
                        RevertRecord revertRecord = new RevertRecord();
                        // Paths and mapping ids are copied as the archive record holds them, so
                        // the revert record names the same source and destination as the archive
                        // did.
                        revertRecord.setSrcPath(record.getSrcPath());
                        revertRecord.setDestPath(record.getDestPath());
                        revertRecord.setSrcPathId(record.getMappingId());
                        revertRecord.setDestPathId(record.getDestMappingId());
                        revertRecord.setFileName(record.getFileName());
                        revertRecord.setAfterName(record.getAfterName());
                        revertRecord.setRevertTime(System.currentTimeMillis());
                        // The archive record's id is passed alongside the revert record, tying the
                        // two rows together.
                        revertRecordDao.insert(year, record.getId(), revertRecord);
                    }
                } catch (Exception e) {
                    logger.error("Failed to revert archive record {}", record.getId());
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, RevertFileThread.class.getName()));
                }
            }
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, RevertFileThread.class.getName()));
        }
    }

    /**
     * "bucket:/dir/" gives {bucket, "dir/"}; a local directory (also "LOCAL_BUCKET:/dir/") gives
     * {null, dir}.
     */
    static String[] splitPath(String path) {
        // A separator found at position 0 or 1, or not found at all, marks a local path, as does
        // the LOCAL_BUCKET prefix. A local path with a separator keeps one character more than a
        // storage path does, so "LOCAL_BUCKET:/dir/" keeps "/dir/" while "bucket:/dir/" keeps
        // "dir/".
        int i = path.indexOf(FILE_PATH_SPLICE);
        if (i <= 1 || path.substring(0, i).equals(LOCAL_BUCKET)) {
            return new String[]{null, i > 1 ? path.substring(i + 1) : path};
        }
        return new String[]{path.substring(0, i), path.substring(i + 2)};
    }

    private static StorageConfig findStorage(String stoUuid) {
        // A storage held by a loaded rule is found first; the storage table is asked only when no
        // rule has the uuid.
        StorageConfig storage = RuleManager.getInstance().getStorageByUuid(stoUuid);
        return storage != null ? storage : StorageMessageDao.getInstance().getStorageByUuid(stoUuid);
    }

    private boolean revert(ArchiveRecord record) throws Exception {
        String[] archived = splitPath(record.getDestPath());
        String[] origin = splitPath(record.getSrcPath());
        // The archived copy is named afterName and the original fileName, so a renamed archive is
        // restored under its first name.
        String archivedPath = archived[1] + record.getAfterName();
        String originPath = origin[1] + record.getFileName();
        // Stays null when the original place is a local directory, which makes the local-archive
        // branch write with FileUtil.writeToLocal.
        StorageOperator originOperator = null;
        if (origin[0] != null) {
            StorageConfig originStorage = findStorage(record.getSrcStoUuid());
            if (originStorage == null) {
                // Thrown before any operator is borrowed, so nothing needs returning; run() logs
                // it and records no revert.
                throw new IllegalStateException("unknown storage " + record.getSrcStoUuid());
            }
            originOperator = StorageOperatorPool.getInstance().getStorageOperator(originStorage);
        }
        try {
            if (archived[0] == null) {
                // archived on the local disk: the local operator's revertFile copies nothing
                try (InputStream in = java.nio.file.Files.newInputStream(new File(archivedPath).toPath())) {
                    // The length is taken from the archived file itself and passed to the writer
                    // as the number of bytes to expect.
                    long length = new File(archivedPath).length();
                    if (originOperator == null) {
                        FileUtil.writeToLocal(in, originPath, length, null);
                    } else {
                        // A freshly made RuleStatus and WriteParams are used because this write
                        // belongs to no rule run.
                        originOperator.write(in, origin[0], originPath, length, null, new RuleStatus(), new WriteParams());
                    }
                }
                return true;
            }
            StorageConfig archiveStorage = findStorage(record.getDestStoUuid());
            if (archiveStorage == null) {
                throw new IllegalStateException("unknown storage " + record.getDestStoUuid());
            }
            StorageOperator archiveOperator = StorageOperatorPool.getInstance().getStorageOperator(archiveStorage);
            try {
                // The archive storage's operator does the copy, given the origin bucket, path and
                // operator. A return of 0 means success; any other code is logged and counted as a
                // failure.
                int ret = archiveOperator.revertFile(origin[0], originPath, archived[0], archivedPath, originOperator);
                if (ret != 0) {
                    logger.error("Failed to revert {}, error {}", archivedPath, ret);
                }
                return ret == 0;
            } finally {
                StorageOperatorPool.getInstance().putStorageOperator(archiveOperator);
            }
        } finally {
            // The origin operator is returned last, after the archive operator, whichever branch
            // ran or threw.
            if (originOperator != null) {
                StorageOperatorPool.getInstance().putStorageOperator(originOperator);
            }
        }
    }
}
