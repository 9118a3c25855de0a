/*
 * Keeps a rule's per-run file comparison rows in the rule's database through MybatisUtil rule
 * sessions. Every statement gets a map from param(): ruleId, type and execId, with null meaning
 * unset, plus per-call extras. The public count and page methods turn a type name into its compare
 * code with typeOf, then share count() and page(). The fail and listing variants run the same
 * queries under other names.
 */
package com.i2.dtov2.data.sql.dao;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.data.dao.ScanResultDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.mode.ScanResult;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;

import java.util.List;
import java.util.Map;

/**
 * The file rows of a rule's runs in SQL (table scan_result).
 */
public class ScanResultSqlDao implements ScanResultDao {
    private static final ScanResultSqlDao INSTANCE = new ScanResultSqlDao();

    public static ScanResultSqlDao getInstance() {
        return INSTANCE;
    }

    @Override
    public void insert(String ruleId, List<ScanResult> scanResults) {
        // One batch session with a single commit for the whole list; nothing is written if it
        // fails before commit.
        try (SqlSession session = MybatisUtil.openRuleBatchSession(ruleId)) {
            for (ScanResult scanResult : scanResults) {
                Map<String, Object> param = param(ruleId, null, null);
                param.put("sr", scanResult);
                session.insert("ScanResult.insert", param);
            }
            session.commit();
        }
    }

    @Override
    public void insertFailFile(String ruleId, ScanResult scanResult) {
        // Failed files are stored with the unknown compare type, and the caller's object is set to
        // that type as well.
        scanResult.setType(DtoConstant.COMPARE_RESULT_UNKNOWN);
        Map<String, Object> param = param(ruleId, null, null);
        param.put("sr", scanResult);
        try (SqlSession session = MybatisUtil.openRuleSession(ruleId)) {
            // Update first and insert only when no row matched, so a file already recorded is
            // retyped rather than added again.
            if (session.update("ScanResult.updateType", param) == 0) {
                session.insert("ScanResult.insert", param);
            }
        }
    }

    @Override
    public void deleteBeforeExecId(String ruleId, long execId) {
        Map<String, Object> param = param(ruleId, null, null);
        // type stays null in the map; only execId bounds the delete.
        param.put("execId", execId);
        try (SqlSession session = MybatisUtil.openRuleSession(ruleId)) {
            session.delete("ScanResult.deleteBeforeExecId", param);
        }
    }

    @Override
    public Integer countFailFile(String ruleId, Integer execId) {
        // Fail files are those stored as COMPARE_RESULT_UNKNOWN, as insertFailFile does.
        return count(ruleId, DtoConstant.COMPARE_RESULT_UNKNOWN, execId);
    }

    @Override
    public Integer countByType(String type, String ruleId, Integer execId) {
        // typeOf throws for an unknown name before any session is opened.
        return count(ruleId, typeOf(type), execId);
    }

    @Override
    public List<ScanResult> pageSelectFailFile(Integer offset, Integer limit, String ruleId, Integer execId) {
        return page(ruleId, DtoConstant.COMPARE_RESULT_UNKNOWN, execId, offset, limit);
    }

    @Override
    public List<ScanResult> pageSelectByType(String type, Integer offset, Integer limit, String ruleId, Integer execId) {
        return page(ruleId, typeOf(type), execId, offset, limit);
    }

    @Override
    public List<ScanResult> pageSelectFailListing(int offset, int limit, String ruleId, Integer execId) {
        // Same query as pageSelectFailFile; int paging arguments are boxed to Integer.
        return pageSelectFailFile(offset, limit, ruleId, execId);
    }

    @Override
    public List<ScanResult> pageSelectListingByType(String type, int offset, int limit, String ruleId, Integer execId) {
        // Same query as pageSelectByType.
        return pageSelectByType(type, offset, limit, ruleId, execId);
    }

    private Integer count(String ruleId, int type, Integer execId) {
        try (SqlSession session = MybatisUtil.openRuleSession(ruleId)) {
            return session.selectOne("ScanResult.count", param(ruleId, type, execId));
        }
    }

    private List<ScanResult> page(String ruleId, int type, Integer execId, Integer offset, Integer limit) {
        Map<String, Object> param = param(ruleId, type, execId);
        param.put("offset", offset);
        // offset and limit are passed as given, null included.
        param.put("limit", limit);
        try (SqlSession session = MybatisUtil.openRuleSession(ruleId)) {
            return session.selectList("ScanResult.page", param);
        }
    }

    /** The type number of a type name ("same", "diff", "miss", "fail", "dir") or number. */
    private static int typeOf(String type) {
        // A switch on a String throws NullPointerException for a null type.
        switch (type) {
            case "same":
                return DtoConstant.COMPARE_RESULT_SAME;
            case "diff":
                return DtoConstant.COMPARE_RESULT_DIFF;
            case "miss":
                return DtoConstant.COMPARE_RESULT_NOT_EXISTS;
            case "fail":
                return DtoConstant.COMPARE_RESULT_UNKNOWN;
            case "dir":
                return DtoConstant.COMPARE_RESULT_EMPTY_DIR;
            default:
                // Digits only: "3" gives 3 directly, so codes without a name can be asked for.
                // isNumeric rejects "", signs and decimals, so "-1" throws below, and parseInt
                // throws for a value beyond int range.
                if (StringUtils.isNumeric(type)) {
                    return Integer.parseInt(type);
                }
                throw new IllegalArgumentException("unknown file list: " + type);
        }
    }

    private static Map<String, Object> param(String ruleId, Integer type, Integer execId) {
        Map<String, Object> param = MybatisUtil.ruleParam(ruleId);
        // type and execId are always present as keys, null when not filtering.
        param.put("type", type);
        param.put("execId", execId);
        return param;
    }
}
