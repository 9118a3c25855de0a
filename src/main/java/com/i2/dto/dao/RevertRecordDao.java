/*
 * Wraps RevertRecordSqlDao for one year. Each call first checks that year's table and, when it
 * exists, writes the year into the caller's param as its data source before querying.
 */
package com.i2.dto.dao;

import com.i2.dto.model.RevertRecord;
import com.i2.dto.param.RevertRecordParam;
import com.i2.dtov2.data.sql.dao.RevertRecordSqlDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The revert records of one year (the v2 RevertRecordDao); a year without a table has none.
 */
public class RevertRecordDao
{
    private final String year;

    RevertRecordDao(String year)
    {
        this.year = year;
    }

    public long getCountByParam(RevertRecordParam param)
    {
        if (!RevertRecordSqlDao.getInstance().checkTableExists(year))
        {
            return 0;
        }
        // This changes the caller's param, so a param reused with a DAO for another year takes
        // that year instead.
        param.setDataSource(year);
        return RevertRecordSqlDao.getInstance().getCountByParam(param);
    }

    public List<RevertRecord> getList(RevertRecordParam param)
    {
        if (!RevertRecordSqlDao.getInstance().checkTableExists(year))
        {
            return new ArrayList<>();
        }
        param.setDataSource(year);
        return RevertRecordSqlDao.getInstance().getList(param);
    }
}
