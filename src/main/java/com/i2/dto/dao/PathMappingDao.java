/*
 * Translates between the v1 path form without a trailing slash and the v2 form with one: on the
 * way in for id lookups, and on the way out for the mappings returned.
 */
package com.i2.dto.dao;

import com.i2.dto.model.PathMapping;
import com.i2.dtov2.data.sql.dao.PathMappingSqlDao;

/**
 * Directory paths and their mapping ids (the v2 PathMappingDao). The v2 engine keeps a directory with its
 * trailing "/" ("bucket:/dir/"), v1 callers name and join it without one ("bucket:/dir" + separator + name).
 */
public class PathMappingDao
{
    PathMappingDao()
    {
    }

    /** The mapping id of the directory (given with or without its trailing "/"), 0 when it has none. */
    public int getPathMappingIdForSearch(String path)
    {
        int id = PathMappingSqlDao.getInstance().getPathMappingIdForSearch(path);
        // The path is tried as given first, then with "/" appended: "bucket:/dir" misses and
        // "bucket:/dir/" hits. A path already ending in "/" gets only the one lookup.
        if (id == 0 && !path.endsWith("/"))
        {
            id = PathMappingSqlDao.getInstance().getPathMappingIdForSearch(path + "/");
        }
        return id;
    }

    /** The mapping with this id, its path without the trailing "/" (the root "/" stays), or null. */
    public PathMapping getEntityByMappingId(int mappingId)
    {
        PathMapping mapping = PathMappingSqlDao.getInstance().getEntityByMappingId(mappingId);
        // The length check keeps the root "/" intact, while "bucket:/dir/" becomes "bucket:/dir".
        // The path is set on the object the SQL DAO returned.
        if (mapping != null && mapping.getPath() != null && mapping.getPath().length() > 1
                && mapping.getPath().endsWith("/"))
        {
            mapping.setPath(mapping.getPath().substring(0, mapping.getPath().length() - 1));
        }
        return mapping;
    }
}
