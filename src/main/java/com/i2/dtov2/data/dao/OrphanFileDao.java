/*
 * Interface for storing a rule's orphan-file rows and paging through those of its latest run by
 * offset and limit.
 */
package com.i2.dtov2.data.dao;

import com.i2.dtov2.mode.OrphanFile;

import java.util.List;

/**
 * Files found on a rule's target but not on its source; the rule's last run gives the current list.
 */
public interface OrphanFileDao {

    /** Inserts the rows of a rule in one batch. */
    void insert(String ruleId, List<OrphanFile> orphanFiles);

    Integer countByLastExecId(String ruleId);

    List<OrphanFile> pageSelectByLastExecId(String ruleId, int offset, int limit);

    void deleteByRuleId(String ruleId);
}
