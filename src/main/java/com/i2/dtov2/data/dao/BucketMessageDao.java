/*
 * Looks up and records which storage row a bucket belongs to. Both methods share a map of bucket
 * and storage uuid, and each runs one statement in its own session.
 */
package com.i2.dtov2.data.dao;

import com.i2.dtov2.data.sql.MybatisUtil;
import org.apache.ibatis.session.SqlSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Buckets of the storages (table bucket_message); pid is the id of the storage row.
 */
public class BucketMessageDao {
    private static final BucketMessageDao INSTANCE = new BucketMessageDao();

    public static BucketMessageDao getInstance() {
        return INSTANCE;
    }

    /** The storage id recorded for the bucket of that storage, or null. */
    public Integer getPidByBucketAndUuid(String bucket, String stoUuid) {
        try (SqlSession session = MybatisUtil.openSession()) {
            return session.selectOne("Storage.bucketPid", param(bucket, stoUuid));
        }
    }

    /**
     * Inserts without first checking for an existing row of the same bucket and storage.
     */
    public void insertMessage(String bucket, int storageId, String stoUuid) {
        Map<String, Object> param = param(bucket, stoUuid);
        param.put("pid", storageId);
        try (SqlSession session = MybatisUtil.openSession()) {
            session.insert("Storage.insertBucket", param);
        }
    }

    private static Map<String, Object> param(String bucket, String stoUuid) {
        Map<String, Object> param = new HashMap<>();
        param.put("bucket", bucket);
        param.put("stoUuid", stoUuid);
        return param;
    }
}
