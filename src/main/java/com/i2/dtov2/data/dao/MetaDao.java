/*
 * Stores one Base64 value per rule and meta type in the shared database. Reads and deletes each
 * run one statement in their own session. saveValue pairs a delete and an insert in a session it
 * commits itself, so the two changes take effect together.
 */
package com.i2.dtov2.data.dao;

import com.i2.dtov2.data.sql.MybatisUtil;
import org.apache.ibatis.session.SqlSession;

import java.util.List;
import java.util.Map;

/**
 * Copies of a rule's meta files (table meta): type 1 scan.dat, 2 tran.dat, 3 the retry files, as
 * Base64 text, one row per rule and type.
 */
public class MetaDao {
    private static final MetaDao INSTANCE = new MetaDao();

    public static MetaDao getInstance() {
        return INSTANCE;
    }

    /** The types stored for the rule, in order. */
    public List<Integer> checkValueExist(String ruleId) {
        try (SqlSession session = MybatisUtil.openSession()) {
            return session.selectList("Meta.types", MybatisUtil.ruleParam(ruleId));
        }
    }

    /** The Base64 value of the type, or null. */
    public String selectValueByType(String ruleId, Integer type) {
        try (SqlSession session = MybatisUtil.openSession()) {
            return session.selectOne("Meta.value", typeParam(ruleId, type));
        }
    }

    /** Replaces the value of the type. */
    public void saveValue(String ruleId, int type, String value) {
        Map<String, Object> param = typeParam(ruleId, type);
        param.put("value", value);
        try (SqlSession session = MybatisUtil.openSession(false)) {
            // The delete first turns the insert into a replacement; a failure before commit leaves
            // the old value in place when the session closes.
            session.delete("Meta.delete", param);
            session.insert("Meta.insert", param);
            session.commit();
        }
    }

    public void deleteValue(String ruleId, int type) {
        try (SqlSession session = MybatisUtil.openSession()) {
            session.delete("Meta.delete", typeParam(ruleId, type));
        }
    }

    /**
     * Starts from the rule's parameters and adds the type; read, save and delete all use it.
     */
    private static Map<String, Object> typeParam(String ruleId, Integer type) {
        Map<String, Object> param = MybatisUtil.ruleParam(ruleId);
        param.put("type", type);
        return param;
    }
}
