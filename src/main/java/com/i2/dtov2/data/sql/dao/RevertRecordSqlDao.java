/*
 * Reads and writes revert records in per-year tables of the main database. Every call builds its
 * parameters through MybatisUtil.yearParam, which rejects any year that is not four digits before
 * it reaches a table name. count and list share searchParam, so both apply the same filters;
 * searches default to the current system year.
 */
package com.i2.dtov2.data.sql.dao;

import com.i2.dto.model.RevertRecord;
import com.i2.dto.param.RevertRecordParam;
import com.i2.dtov2.data.dao.RevertRecordDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.util.TimeUtil;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;

import java.util.List;
import java.util.Map;

/**
 * Revert records in SQL (table revert_&lt;year&gt;); a blank or "0" dataSource means this year.
 */
public class RevertRecordSqlDao implements RevertRecordDao {
    private static final RevertRecordSqlDao INSTANCE = new RevertRecordSqlDao();

    public static RevertRecordSqlDao getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean checkTableExists(String year) {
        // The year is validated there before the table lookup.
        return MybatisUtil.yearTableExists("revert", year);
    }

    @Override
    public void insert(String year, Long archiveId, RevertRecord record) {
        // The year is checked first; archiveId and the record go beside it under "archiveId" and
        // "r".
        Map<String, Object> param = MybatisUtil.yearParam(year);
        param.put("archiveId", archiveId);
        param.put("r", record);
        try (SqlSession session = MybatisUtil.openSession()) {
            session.insert("Revert.insert", param);
        }
    }

    @Override
    public Integer getCountByParam(RevertRecordParam param) {
        try (SqlSession session = MybatisUtil.openSession()) {
            return session.selectOne("Revert.count", searchParam(param));
        }
    }

    @Override
    public List<RevertRecord> getList(RevertRecordParam param) {
        try (SqlSession session = MybatisUtil.openSession()) {
            return session.selectList("Revert.list", searchParam(param));
        }
    }

    private static Map<String, Object> searchParam(RevertRecordParam param) {
        String year = param.getDataSource();
        // A dataSource of "" or "0" searches this year's table; "abcd" throws from yearParam.
        if (StringUtils.isBlank(year) || "0".equals(year)) {
            year = TimeUtil.getSysYear();
        }
        Map<String, Object> map = MybatisUtil.yearParam(year);
        map.put("p", param);
        // srcPath is matched as a prefix and fileName as a substring: srcPath /a gives /a% and
        // fileName x gives %x%.
        map.put("srcPathLike", param.getSrcPath() + "%");
        map.put("fileNameLike", "%" + param.getFileName() + "%");
        return map;
    }
}
