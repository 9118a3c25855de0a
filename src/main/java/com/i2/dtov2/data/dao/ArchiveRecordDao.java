/*
 * Reads and writes year-partitioned archive tables. Each method builds its parameters from
 * MybatisUtil.yearParam so the mapper can name the year's table, adds its own entries, and runs
 * one statement in a session it opens and closes. Counts and lists share searchParam, so they
 * apply the same filters.
 */
package com.i2.dtov2.data.dao;

import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.param.RecordParam;
import com.i2.dtov2.data.sql.MybatisUtil;
import org.apache.ibatis.session.SqlSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Archive records of a year (table archive_&lt;year&gt;), searched by source directory (prefix),
 * mapping id and file name (part).
 */
public class ArchiveRecordDao {
    private static final ArchiveRecordDao INSTANCE = new ArchiveRecordDao();

    public static ArchiveRecordDao getInstance() {
        return INSTANCE;
    }

    public boolean checkTableExists(String year) {
        return MybatisUtil.yearTableExists("archive", year);
    }

    /** Inserts the record into the year's table and sets its id. */
    public void insert(String year, ArchiveRecord record) {
        Map<String, Object> param = MybatisUtil.yearParam(year);
        param.put("r", record);
        try (SqlSession session = MybatisUtil.openSession()) {
            session.insert("Archive.insert", param);
        }
    }

    /** The records of the year with these ids. */
    public List<ArchiveRecord> listByIds(String year, List<Long> ids) {
        // An empty id list returns a new empty list without touching the database.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        Map<String, Object> param = MybatisUtil.yearParam(year);
        param.put("ids", ids);
        try (SqlSession session = MybatisUtil.openSession()) {
            return session.selectList("Archive.listByIds", param);
        }
    }

    /** Counts the matching records; all of them when all is 1, else those of the param's page. */
    public int selectCountByParam(String year, RecordParam param, int all) {
        // With all == 1 the database counts every match; otherwise the page is fetched and its
        // size returned, so the result never exceeds one page.
        if (all == 1) {
            try (SqlSession session = MybatisUtil.openSession()) {
                return session.<Integer>selectOne("Archive.count", searchParam(year, param, false));
            }
        }
        return listByParam(year, param, all).size();
    }

    /** The matching records; all of them when all is 1, else the param's page. */
    public List<ArchiveRecord> listByParam(String year, RecordParam param, int all) {
        try (SqlSession session = MybatisUtil.openSession()) {
            // paged is true for every value of all other than 1, e.g., 0 or 2.
            return session.selectList("Archive.list", searchParam(year, param, all != 1));
        }
    }

    private static Map<String, Object> searchParam(String year, RecordParam param, boolean paged) {
        Map<String, Object> map = MybatisUtil.yearParam(year);
        map.put("p", param);
        map.put("paged", paged);
        // The source path becomes a prefix pattern and the file name a substring pattern; e.g.,
        // "/data" becomes "/data%" and "log" becomes "%log%".
        map.put("srcPathLike", param.getSrcPath() + "%");
        map.put("fileNameLike", "%" + param.getFileName() + "%");
        return map;
    }
}
