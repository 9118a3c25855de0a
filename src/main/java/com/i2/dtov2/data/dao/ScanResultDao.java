/*
 * Interface for the file rows of a rule's runs; getInstance always returns the SQL-backed
 * implementation. Failed files have their own insert, count and paging methods, while the other
 * types go through the by-type methods.
 */
package com.i2.dtov2.data.dao;

import com.i2.dtov2.data.sql.dao.ScanResultSqlDao;
import com.i2.dtov2.mode.ScanResult;

import java.util.List;

/**
 * The file rows of a rule's runs. A type is named "same", "diff", "miss", "fail" or "dir" (or
 * given as its number); a null execId means the rule's last run.
 */
public interface ScanResultDao {

    /**
     * Always returns ScanResultSqlDao's shared instance; no other implementation is chosen.
     */
    static ScanResultDao getInstance() {
        return ScanResultSqlDao.getInstance();
    }

    /** Inserts the rows of a rule in one batch. */
    void insert(String ruleId, List<ScanResult> scanResults);

    /** Marks the row of the same run, directory and name as failed (type 3), or inserts it so. */
    void insertFailFile(String ruleId, ScanResult scanResult);

    void deleteBeforeExecId(String ruleId, long execId);

    Integer countFailFile(String ruleId, Integer execId);

    Integer countByType(String type, String ruleId, Integer execId);

    List<ScanResult> pageSelectFailFile(Integer offset, Integer limit, String ruleId, Integer execId);

    List<ScanResult> pageSelectByType(String type, Integer offset, Integer limit, String ruleId, Integer execId);

    /**
     * The listing variants take primitive int paging values, so they cannot be passed null.
     */
    List<ScanResult> pageSelectFailListing(int offset, int limit, String ruleId, Integer execId);

    List<ScanResult> pageSelectListingByType(String type, int offset, int limit, String ruleId, Integer execId);
}
