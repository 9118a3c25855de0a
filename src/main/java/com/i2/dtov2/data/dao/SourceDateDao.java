/*
 * Lists the years recorded in source_date with one query on the shared database, in a session
 * opened and closed per call.
 */
package com.i2.dtov2.data.dao;

import com.i2.dto.model.SourceDate;
import com.i2.dtov2.data.sql.MybatisUtil;
import org.apache.ibatis.session.SqlSession;

import java.util.List;

/**
 * The years that have archive or revert tables (table source_date).
 */
public class SourceDateDao {
    private static final SourceDateDao INSTANCE = new SourceDateDao();

    public static SourceDateDao getInstance() {
        return INSTANCE;
    }

    public List<SourceDate> getSourceDate() {
        try (SqlSession session = MybatisUtil.openSession()) {
            return session.selectList("Schema.sourceDates");
        }
    }
}
