/*
 * Reads and writes storage rows keyed by uuid. Each method opens its own session, and insert and
 * update pass the config under the key "sc". updateStorage runs the update in one session and then
 * reads the id by uuid in a second one.
 */
package com.i2.dtov2.data.dao;

import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.mode.rule.StorageConfig;
import org.apache.ibatis.session.SqlSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Storages known to the agent (table sto_message), keyed by sto_uuid; the secret key is stored as
 * given (AES at rest).
 */
public class StorageMessageDao {
    private static final StorageMessageDao INSTANCE = new StorageMessageDao();

    public static StorageMessageDao getInstance() {
        return INSTANCE;
    }

    /** The storage with the uuid, or null. */
    public StorageConfig getStorageByUuid(String stoUuid) {
        try (SqlSession session = MybatisUtil.openSession()) {
            return session.selectOne("Storage.getByUuid", uuidParam(stoUuid));
        }
    }

    /** Inserts the storage and returns its id. */
    public int insertStorage(StorageConfig storageConfig) {
        Map<String, Object> param = new HashMap<>();
        param.put("sc", storageConfig);
        try (SqlSession session = MybatisUtil.openSession()) {
            session.insert("Storage.insert", param);
            // The insert writes the generated key back into the map under "id"; reading it as a
            // Number accepts either an Integer or a Long.
            return ((Number) param.get("id")).intValue();
        }
    }

    /** Updates the storage with the same uuid and returns its id. */
    public int updateStorage(StorageConfig storageConfig) {
        Map<String, Object> param = new HashMap<>();
        param.put("sc", storageConfig);
        try (SqlSession session = MybatisUtil.openSession()) {
            session.update("Storage.update", param);
        }
        // The update returns no id, so it is looked up by uuid afterwards.
        return getStorageId(storageConfig);
    }

    /** The id of the storage with the same uuid. */
    public int getStorageId(StorageConfig storageConfig) {
        try (SqlSession session = MybatisUtil.openSession()) {
            // If no row has the uuid, selectOne returns null and unboxing to int throws
            // NullPointerException.
            return session.<Integer>selectOne("Storage.getId", uuidParam(storageConfig.getStoUuid()));
        }
    }

    private static Map<String, Object> uuidParam(String stoUuid) {
        Map<String, Object> param = new HashMap<>();
        param.put("stoUuid", stoUuid);
        return param;
    }
}
