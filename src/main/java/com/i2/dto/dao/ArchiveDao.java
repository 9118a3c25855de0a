/*
 * Wraps the v2 ArchiveRecordDao for one year. Before each count or list it checks that the year's
 * table exists, so a missing year gives 0 or an empty list without querying.
 */
package com.i2.dto.dao;

import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.param.RecordParam;
import com.i2.dtov2.data.dao.ArchiveRecordDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The archive records of one year (the v2 ArchiveRecordDao); a year without a table has none.
 */
public class ArchiveDao
{
    /**
     * Selects the table. It comes from DaoFactory.getArchiveDao and is fixed for this object.
     */
    private final String year;

    ArchiveDao(String year)
    {
        this.year = year;
    }

    public long getCountByParam(RecordParam param)
    {
        if (!ArchiveRecordDao.getInstance().checkTableExists(year))
        {
            return 0;
        }
        return ArchiveRecordDao.getInstance().selectCountByParam(year, param, 1);
    }

    public List<ArchiveRecord> getList(RecordParam param)
    {
        if (!ArchiveRecordDao.getInstance().checkTableExists(year))
        {
            return new ArrayList<>();
        }
        return ArchiveRecordDao.getInstance().listByParam(year, param, 0);
    }
}
