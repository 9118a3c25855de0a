/*
 * Looks up and adds path mappings in the main database, with 0 meaning no mapping found.
 * insertIfAbsent searches first and inserts only on a miss. It is synchronized on the shared
 * instance, so two threads in this process cannot insert the same path at once.
 */
package com.i2.dtov2.data.sql.dao;

import com.i2.dto.model.PathMapping;
import com.i2.dtov2.data.dao.PathMappingDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import org.apache.ibatis.session.SqlSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Path mappings in SQL (table path_mapping; the mapping id is the row id).
 */
public class PathMappingSqlDao implements PathMappingDao {
    private static final PathMappingSqlDao INSTANCE = new PathMappingSqlDao();

    public static PathMappingSqlDao getInstance() {
        return INSTANCE;
    }

    @Override
    public int getPathMappingIdForSearch(String path) {
        Map<String, Object> param = new HashMap<>();
        param.put("path", path);
        try (SqlSession session = MybatisUtil.openSession()) {
            Integer id = session.selectOne("Storage.mappingIdByPath", param);
            // No row gives 0, which callers read as not found.
            return id == null ? 0 : id;
        }
    }

    @Override
    public PathMapping getEntityByMappingId(int mappingId) {
        Map<String, Object> param = new HashMap<>();
        param.put("id", mappingId);
        try (SqlSession session = MybatisUtil.openSession()) {
            return session.selectOne("Storage.mappingById", param);
        }
    }

    @Override
    public synchronized void insertIfAbsent(PathMapping mapping) {
        int id = getPathMappingIdForSearch(mapping.getPath());
        // Found: the existing id is set on the caller's mapping.
        if (id != 0) {
            mapping.setMappingId(id);
            return;
        }
        try (SqlSession session = MybatisUtil.openSession()) {
            // Auto-commit, so the row is committed before the lock is released.
            session.insert("Storage.insertMapping", mapping);
        }
    }
}
