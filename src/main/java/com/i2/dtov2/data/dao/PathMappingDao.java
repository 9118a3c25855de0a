package com.i2.dtov2.data.dao;

import com.i2.dto.model.PathMapping;

/**
 * Directory paths and their mapping ids (table path_mapping).
 */
public interface PathMappingDao {

    /** The mapping id of the path, or 0 when it has none. */
    int getPathMappingIdForSearch(String path);

    /** The mapping with the id, or null. */
    PathMapping getEntityByMappingId(int mappingId);

    /** Sets the mapping id of the mapping's path, adding the path with its sto_uuid when it has none yet. */
    void insertIfAbsent(PathMapping mapping);
}
