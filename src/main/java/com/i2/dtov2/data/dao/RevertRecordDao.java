/*
 * Interface for year-partitioned revert records: a table check, an insert tied to an archive row,
 * and a count and list driven by one param so they can page together.
 */
package com.i2.dtov2.data.dao;

import com.i2.dto.model.RevertRecord;
import com.i2.dto.param.RevertRecordParam;

import java.util.List;

/**
 * Revert records of a year (table revert_&lt;year&gt;; the year is the param's dataSource).
 */
public interface RevertRecordDao {

    boolean checkTableExists(String year);

    /** Records the revert of the archive row archiveId; sets the record's id. */
    void insert(String year, Long archiveId, RevertRecord record);

    Integer getCountByParam(RevertRecordParam param);

    List<RevertRecord> getList(RevertRecordParam param);
}
