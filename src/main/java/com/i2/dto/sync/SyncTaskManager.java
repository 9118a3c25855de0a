/*
 * Keeps the v1 sync tasks in a concurrent map and keeps three stores in step on each change: the
 * map, the v2 RuleManager and the rule file. Add, modify and delete are synchronized on the
 * manager, so they run one at a time, while lookups read the map without locking.
 */
package com.i2.dto.sync;

import com.i2.dto.model.SyncRule;
import com.i2.dtov2.common.exception.RuleAlreadyExistsException;
import com.i2.dtov2.manager.RuleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the v1 sync tasks by rule id. Each rule is also put into the v2 RuleManager, which runs
 * and schedules it, and is kept on disk so that it is loaded again at the next start.
 */
public class SyncTaskManager
{
    private static final SyncTaskManager INSTANCE = new SyncTaskManager();

    public static final String RULE_KIND = "syncrule";

    private final Map<String, SyncTask> tasks = new ConcurrentHashMap<>();

    public static SyncTaskManager getInstance()
    {
        return INSTANCE;
    }

    public List<SyncTask> getTasks()
    {
        // A copy, so callers can iterate while tasks are added or removed.
        return new ArrayList<>(tasks.values());
    }

    public SyncTask getTask(String ruleId)
    {
        return ruleId == null ? null : tasks.get(ruleId);
    }

    public SyncTask getTaskByRuleName(String ruleName)
    {
        // When names repeat, which task is returned depends on map order, which is unspecified. A
        // null ruleName matches nothing.
        for (SyncTask task : tasks.values())
        {
            if (task.getRule().getName() != null && task.getRule().getName().equals(ruleName))
            {
                return task;
            }
        }
        return null;
    }

    /**
     * Returns 0, or 3322 when a rule with the id exists here or in the v2 engine.
     */
    public synchronized int addTask(SyncRule rule) throws Exception
    {
        if (tasks.containsKey(rule.getRuleId()) || RuleManager.getInstance().getRule(rule.getRuleId()) != null)
        {
            return 3322;
        }
        SyncTask task = new SyncTask(rule);
        try
        {
            // register runs before the map and the file are written, so a rule the engine rejects
            // leaves nothing behind here.
            task.register();
        }
        catch (RuleAlreadyExistsException e)
        {
            return 3322;
        }
        tasks.put(rule.getRuleId(), task);
        SyncMainOptions.saveRule(RULE_KIND, rule.getRuleId(), rule);
        return 0;
    }

    /**
     * Returns 0, or 3323 when the rule does not exist.
     */
    public synchronized int modifyTask(SyncRule rule) throws Exception
    {
        SyncTask task = tasks.get(rule.getRuleId());
        if (task == null)
        {
            return 3323;
        }
        SyncRule old = task.getRule();
        task.setRule(rule);
        try
        {
            task.register();
        }
        catch (Exception e)
        {
            // The previous rule is put back in the task, and the file is not rewritten before the
            // exception goes on to the caller.
            task.setRule(old);
            throw e;
        }
        SyncMainOptions.saveRule(RULE_KIND, rule.getRuleId(), rule);
        return 0;
    }

    /**
     * Returns 0, or 3323 when the rule does not exist.
     */
    public synchronized int delTask(String ruleId) throws Exception
    {
        if (!tasks.containsKey(ruleId))
        {
            return 3323;
        }
        // The engine copy is removed first; if that throws, the task and its file stay.
        if (RuleManager.getInstance().getRule(ruleId) != null)
        {
            RuleManager.getInstance().delRule(ruleId);
        }
        tasks.remove(ruleId);
        SyncMainOptions.deleteRule(RULE_KIND, ruleId);
        return 0;
    }

    /**
     * Takes a rule loaded from disk; the v2 engine may hold it already from its own store.
     */
    synchronized void loadTask(SyncRule rule) throws Exception
    {
        // There is no duplicate check: a task for the same id is replaced, and register modifies a
        // rule the engine already holds.
        SyncTask task = new SyncTask(rule);
        task.register();
        tasks.put(rule.getRuleId(), task);
    }
}
