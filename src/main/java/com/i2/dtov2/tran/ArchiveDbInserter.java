/*
 * Collects one catalogue record per archived file and writes them to ClickHouse in batches, with
 * one inserter per rule id shared by the threads of a run. insert builds the record and adds it
 * under a lock on the record list. The thread whose record fills a batch copies the list and
 * writes the copy outside the lock. archiveFinish writes what remains and removes the inserter
 * from the map, so the rule's next run gets a new one. Write failures are logged and the batch is
 * not retried.
 */
package com.i2.dtov2.tran;

import com.i2.dto.model.ArchiveRecord;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.data.clickhouse.ClickHouseMybatisUtils;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.util.I2ExceptionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a run's archived files to the ClickHouse archive catalogue, in batches. There is one per
 * archiving rule while ClickHouse is configured (dtoreg.conf archive_db_host); otherwise
 * getInstance gives null. archiveFinish writes what is left and ends it.
 */
public class ArchiveDbInserter implements DtoConstant {
    private static final Logger logger = LoggerFactory.getLogger(ArchiveDbInserter.class);
    private static final int BATCH_SIZE = 1000;
    /**
     * Keyed by rule id; an entry lives from the first getInstance of a run until archiveFinish.
     */
    private static final Map<String, ArchiveDbInserter> INSTANCES = new ConcurrentHashMap<>();

    private final BaseRule rule;
    private final List<ArchiveRecord> records = new ArrayList<>();

    private ArchiveDbInserter(BaseRule rule) {
        this.rule = rule;
    }

    public static ArchiveDbInserter getInstance(BaseRule rule) {
        // Only sync rules with a positive archive flag are catalogued.
        if (!(rule instanceof SyncRule) || ((SyncRule) rule).getArchiveFlag() <= 0) {
            return null;
        }
        if (!ClickHouseMybatisUtils.isEnabled()) {
            return null;
        }
        // computeIfAbsent makes concurrent first calls for one rule share a single inserter.
        return INSTANCES.computeIfAbsent(rule.getRuleId(), k -> new ArchiveDbInserter(rule));
    }

    private static String dir(String path) {
        // "a/b/c.txt" gives "a/b/", and a path with no "/" gives "".
        return path.substring(0, path.lastIndexOf("/") + 1);
    }

    /**
     * One archived file: where it was (dir and name), where it went (dir and name), its times, and
     * when it was archived and deleted (null when the source is kept).
     */
    public void insert(I2DtoFileStatus fileStatus, String targetPath, long archiveTime, Long deleteTime) {
        SyncPathMapper mapper = fileStatus.getPathMapper();
        ArchiveRecord record = new ArchiveRecord();
        // Backslashes become "/" so that dir can split paths written with either separator.
        String srcPath = fileStatus.getPath().replace("\\", "/");
        // For a non-local source, the bucket is put in front of the path with FILE_PATH_SPLICE and
        // the source storage uuid is recorded. A local source keeps the bare path and records no
        // source uuid.
        if (!STORAGE_TYPE_LOCAL.equals(mapper.getSrcStorage().getStorageType())) {
            srcPath = mapper.getSrcBucket() + FILE_PATH_SPLICE + srcPath;
            record.setSrcStoUuid(mapper.getSrcStorage().getStoUuid());
        }
        String destPath = targetPath;
        if (!STORAGE_TYPE_LOCAL.equals(mapper.getTargetStorage().getStorageType())) {
            destPath = mapper.getTargetBucket() + FILE_PATH_SPLICE + targetPath;
        }
        // The target uuid is recorded for every target type.
        record.setDestStoUuid(mapper.getTargetStorage().getStoUuid());
        record.setSrcPath(dir(srcPath));
        record.setDestPath(dir(destPath));
        record.setFileName(fileStatus.getName());
        // The name after archiving is the last "/" segment of the target path: "x/y/f.txt" gives
        // "f.txt".
        record.setAfterName(targetPath.substring(targetPath.lastIndexOf("/") + 1));
        // A create time of 0 means unknown, so the modify time is used instead.
        record.setFileCreateTime(fileStatus.getCreateTime() == 0 ? fileStatus.getModifyTime() : fileStatus.getCreateTime());
        record.setFileModifyTime(fileStatus.getModifyTime());
        record.setFileDeleteTime(deleteTime);
        // batch stays null unless this record filled the list; the 1000th record makes a batch of
        // all 1000.
        List<ArchiveRecord> batch = null;
        synchronized (records) {
            records.add(record);
            if (records.size() >= BATCH_SIZE) {
                batch = new ArrayList<>(records);
                records.clear();
            }
        }
        if (batch != null) {
            // Written outside the lock so other threads can keep adding records in the meantime.
            write(batch);
        }
    }

    public void archiveFinish(BaseRule finishedRule) {
        List<ArchiveRecord> batch;
        synchronized (records) {
            batch = new ArrayList<>(records);
            records.clear();
        }
        // The remainder is written even when it is empty.
        write(batch);
        // The two-argument remove drops the entry only while it still maps to this inserter, so an
        // inserter made later for the same rule id is kept.
        INSTANCES.remove(finishedRule.getRuleId(), this);
        logger.info("{}archive catalogue written", rule.getLogPrefix());
    }

    private void write(List<ArchiveRecord> batch) {
        try {
            ClickHouseMybatisUtils.insertArchiveRecords(batch);
        } catch (Exception e) {
            // After a failure the batch is not kept.
            logger.error("{}failed to write the archive catalogue", rule.getLogPrefix());
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, ArchiveDbInserter.class.getName()));
        }
    }
}
