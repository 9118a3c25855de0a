/*
 * Accesses a rule's run records through the rule-specific session and parameter map from
 * MybatisUtil, so each rule's rows are kept apart. Every method opens and closes its own session,
 * and the methods that write a run pass it under the key "er".
 */
package com.i2.dtov2.data.dao;

import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.mode.ExecResult;
import org.apache.ibatis.session.SqlSession;

import java.util.List;
import java.util.Map;

/**
 * The runs of a rule (table exec_result); a run's id is its execId.
 */
public class ExecResultDao {
    private static final ExecResultDao INSTANCE = new ExecResultDao();

    public static ExecResultDao getInstance() {
        return INSTANCE;
    }

    /** True once the rule has a results table (in SQLite mode: once its database was created). */
    public boolean checkTableExists(String ruleId) {
        return MybatisUtil.ruleTableExists(ruleId, "exec_result");
    }

    public List<ExecResult> getListById(String resultId, String ruleId) {
        Map<String, Object> param = MybatisUtil.ruleParam(ruleId);
        // resultId must be a decimal string; a non-numeric value throws NumberFormatException
        // before any session is opened.
        param.put("id", Long.valueOf(resultId));
        try (SqlSession session = MybatisUtil.openRuleSession(ruleId)) {
            return session.selectList("ExecResult.listById", param);
        }
    }

    public List<ExecResult> getListByRuleId(String ruleId) {
        try (SqlSession session = MybatisUtil.openRuleSession(ruleId)) {
            return session.selectList("ExecResult.listByRuleId", MybatisUtil.ruleParam(ruleId));
        }
    }

    /** The bucket log scan time of the rule's latest run that has one, or null. */
    public Long getLastBucketLogScanTime(String ruleId) {
        // Checks for the table first, so a rule that has never run returns null instead of
        // querying a missing table.
        if (!checkTableExists(ruleId)) {
            return null;
        }
        try (SqlSession session = MybatisUtil.openRuleSession(ruleId)) {
            return session.selectOne("ExecResult.lastBucketLogScanTime", MybatisUtil.ruleParam(ruleId));
        }
    }

    /** Inserts the run and sets its generated id on it. */
    public void insert(ExecResult execResult, String ruleId) {
        Map<String, Object> param = MybatisUtil.ruleParam(ruleId);
        param.put("er", execResult);
        try (SqlSession session = MybatisUtil.openRuleSession(ruleId)) {
            session.insert("ExecResult.insert", param);
        }
    }

    /** Deletes the rule's runs with an id below the given one. */
    public void deleteBeforeId(String ruleId, long id) {
        // Runs with the given id or newer are kept, so passing the latest id trims all older
        // history.
        Map<String, Object> param = MybatisUtil.ruleParam(ruleId);
        param.put("id", id);
        try (SqlSession session = MybatisUtil.openRuleSession(ruleId)) {
            session.delete("ExecResult.deleteBeforeId", param);
        }
    }

    /** Writes every field of the run over the row with its id. */
    public void updateById(ExecResult execResult, String ruleId) {
        Map<String, Object> param = MybatisUtil.ruleParam(ruleId);
        param.put("er", execResult);
        try (SqlSession session = MybatisUtil.openRuleSession(ruleId)) {
            session.update("ExecResult.updateById", param);
        }
    }

    /** The scanned file count of the rule's last finished run (0 if none). */
    public Long getTotalCount(String ruleId) {
        try (SqlSession session = MybatisUtil.openRuleSession(ruleId)) {
            Long count = session.selectOne("ExecResult.lastScanCount", MybatisUtil.ruleParam(ruleId));
            // A null result becomes 0, so callers can unbox it without a null check.
            return count == null ? 0L : count;
        }
    }
}
