/*
 * Creates a fresh v1 DAO on every call; none is cached, and the per-year and per-rule DAOs capture
 * their key at construction. The package-private constructor leaves DtoDaoProvider as the way to
 * reach the shared instance.
 */
package com.i2.dto.dao;

/**
 * The v1 DAOs. Each is a face on the v2 data layer (com.i2.dtov2.data), which keeps the tables.
 */
public class DaoFactory
{
    DaoFactory()
    {
    }

    public FileMappingDao getFileMappingDao(String synchostUuid)
    {
        return new FileMappingDao(synchostUuid);
    }

    /**
     * @param tableName which files of the rule's last run: "miss", "diff", "fail" or "orphan"
     * @return null for any other name
     */
    public Dao getDaoByType(String tableName, String ruleId)
    {
        // ("fail", "r1") gives a Dao, while ("fail", null) or ("other", "r1") gives null, so
        // callers must check the result.
        return Dao.TYPES.contains(tableName) && ruleId != null ? new Dao(tableName, ruleId) : null;
    }

    public CompareDao getCompareDao()
    {
        return new CompareDao();
    }

    public SourceDateDao getSourceDateDao()
    {
        return new SourceDateDao();
    }

    public RevertRecordDao getRevertRecordDao(String year)
    {
        return new RevertRecordDao(year);
    }

    public PathMappingDao getPathMappingDao()
    {
        return new PathMappingDao();
    }

    public ArchiveDao getArchiveDao(String year)
    {
        return new ArchiveDao(year);
    }

    public SysConfigDao getSysConfigDao()
    {
        return new SysConfigDao();
    }
}
