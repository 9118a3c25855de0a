/*
 * Holds one shared instance with no state or queries of its own.
 */
package com.i2.dtov2.data.sql.dao;

/**
 * Directory view of the file rows. The file rows carry their directory themselves (scan_result.src_dir,
 * orphan_file.dir), so nothing is kept here beyond the instance its callers take.
 */
public class DirSqlDao {
    /**
     * Created eagerly; getInstance always returns this object.
     */
    private static final DirSqlDao INSTANCE = new DirSqlDao();

    public static DirSqlDao getInstance() {
        return INSTANCE;
    }
}
