/*
 * Stores and reads a rule's orphan-file rows through MybatisUtil's rule sessions. These reach the
 * rule's own SQLite file or the shared MySQL database. Inserts use one batch session with a single
 * commit; the other methods use auto-commit sessions.
 */
package com.i2.dtov2.data.sql.dao;

import com.i2.dtov2.data.dao.OrphanFileDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.mode.OrphanFile;
import org.apache.ibatis.session.SqlSession;

import java.util.List;
import java.util.Map;

/**
 * Orphan files in SQL (table orphan_file).
 */
public class OrphanFileSqlDao implements OrphanFileDao {
    private static final OrphanFileSqlDao INSTANCE = new OrphanFileSqlDao();

    public static OrphanFileSqlDao getInstance() {
        return INSTANCE;
    }

    @Override
    public void insert(String ruleId, List<OrphanFile> orphanFiles) {
        // All rows go in one batch with one commit; an exception before commit leaves none
        // written, since closing rolls back.
        try (SqlSession session = MybatisUtil.openRuleBatchSession(ruleId)) {
            for (OrphanFile orphanFile : orphanFiles) {
                Map<String, Object> param = MybatisUtil.ruleParam(ruleId);
                // Each row's map holds ruleId and the orphan file under "of".
                param.put("of", orphanFile);
                session.insert("OrphanFile.insert", param);
            }
            session.commit();
        }
    }

    @Override
    public Integer countByLastExecId(String ruleId) {
        try (SqlSession session = MybatisUtil.openRuleSession(ruleId)) {
            return session.selectOne("OrphanFile.countLast", MybatisUtil.ruleParam(ruleId));
        }
    }

    @Override
    public List<OrphanFile> pageSelectByLastExecId(String ruleId, int offset, int limit) {
        // offset and limit are passed unchecked, as given by the caller.
        Map<String, Object> param = MybatisUtil.ruleParam(ruleId);
        param.put("offset", offset);
        param.put("limit", limit);
        try (SqlSession session = MybatisUtil.openRuleSession(ruleId)) {
            return session.selectList("OrphanFile.pageLast", param);
        }
    }

    @Override
    public void deleteByRuleId(String ruleId) {
        try (SqlSession session = MybatisUtil.openRuleSession(ruleId)) {
            session.delete("OrphanFile.deleteByRuleId", MybatisUtil.ruleParam(ruleId));
        }
    }
}
