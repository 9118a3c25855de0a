/*
 * Keeps the metered transfer total in one encrypted sys_config row. Each mutator opens its own
 * session without auto-commit, reads the row, decrypts and parses it, writes the new total and
 * commits. save picks update or insert by whether the row existed. Both mutators are synchronized
 * on the class, so two read-modify-write cycles in this process cannot lose an addition.
 */
package com.i2.dtov2.common;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.data.sql.MybatisUtil;
import org.apache.ibatis.session.SqlSession;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The transferred-bytes counter that the licence meters: sys_config key info2key1, holding
 * {"total":bytes} AES-encrypted with the local key. It only grows: runs add to it and a total
 * reported from elsewhere replaces it only when larger.
 */
public class TranBytesUtil {
    private static final String TRAFFIC_KEY = "info2key1";

    private TranBytesUtil() {
    }

    /** Adds the bytes of a run to the counter. */
    public static synchronized void addTranBytes(long bytes) {
        try (SqlSession session = MybatisUtil.openSession(false)) {
            String stored = session.selectOne("SysConfig.get", param(TRAFFIC_KEY, null));
            // A missing row counts as zero, so the first run inserts the row instead of updating
            // it.
            long total = stored == null ? 0L : decode(stored);
            save(session, stored != null, total + bytes);
            session.commit();
        }
    }

    /** Takes a total reported from elsewhere when it is larger than the local one. */
    public static synchronized void syncTraffic(long remoteTotal) {
        try (SqlSession session = MybatisUtil.openSession(false)) {
            String stored = session.selectOne("SysConfig.get", param(TRAFFIC_KEY, null));
            // An equal or smaller remote total is ignored and nothing is committed; e.g., local
            // 500 and remote 400 leaves 500.
            if (stored == null || remoteTotal > decode(stored)) {
                save(session, stored != null, remoteTotal);
                session.commit();
            }
        }
    }

    /** The stored value of the sys_config key, or null. */
    public static String getConfig(String key) {
        try (SqlSession session = MybatisUtil.openSession()) {
            return session.selectOne("SysConfig.get", param(key, null));
        }
    }

    private static long decode(String stored) {
        byte[] plain = AESTools.decryptAES256(stored);
        // An empty decryption result throws rather than being parsed, so a counter that cannot be
        // read is never overwritten with a fresh total.
        if (plain.length == 0) {
            throw new IllegalStateException("traffic counter unreadable");
        }
        // getLongValue yields 0 when the JSON has no "total" field.
        return JSONObject.parseObject(new String(plain, StandardCharsets.UTF_8)).getLongValue("total");
    }

    private static void save(SqlSession session, boolean exists, long total) {
        JSONObject value = new JSONObject();
        value.put("total", total);
        // Only the encrypted JSON text is written to the row.
        Map<String, Object> param = param(TRAFFIC_KEY, AESTools.encryptAES256(value.toJSONString()));
        if (exists) {
            session.update("SysConfig.update", param);
        } else {
            session.insert("SysConfig.insert", param);
        }
    }

    private static Map<String, Object> param(String key, String value) {
        Map<String, Object> param = new HashMap<>();
        param.put("key", key);
        param.put("value", value);
        return param;
    }
}
