/*
 * Keeps a concurrent map from rule id to DownloadTask in step with two other stores: the v2
 * RuleManager, reached through DownloadTask.register, and the rule files saved under the kind
 * "downrule". addTask, modifyTask and delTask are synchronized on the single instance, so a check
 * and the update that follows it cannot interleave with another change. Each change goes to the
 * engine first and to the map and disk afterwards, so a registration that throws leaves the map
 * and the saved file as they were. loadTask is the start-up path: it fills the map and the engine
 * but writes nothing back to disk.
 */
package com.i2.dto.download;

import com.i2.dto.model.DownloadRule;
import com.i2.dto.sync.SyncMainOptions;
import com.i2.dtov2.common.exception.RuleAlreadyExistsException;
import com.i2.dtov2.manager.RuleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the v1 download tasks by rule id. Each rule is also put into the v2 RuleManager, which runs
 * and schedules it, and is kept on disk so that it is loaded again at the next start.
 */
public class DownloadManager
{
    private static final DownloadManager INSTANCE = new DownloadManager();

    /**
     * Kind key for SyncMainOptions.saveRule and deleteRule, which keeps these rules apart from
     * other saved rule kinds.
     */
    public static final String RULE_KIND = "downrule";

    /**
     * Concurrent, so getTasks and getTask can read it without taking the lock that the changing
     * methods hold.
     */
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();

    public static DownloadManager getInstance()
    {
        return INSTANCE;
    }

    public List<DownloadTask> getTasks()
    {
        // A copy, so callers can iterate it while rules are added or removed.
        return new ArrayList<>(tasks.values());
    }

    public DownloadTask getTask(String ruleId)
    {
        return ruleId == null ? null : tasks.get(ruleId);
    }

    /**
     * Returns 0, or 3332 when a rule with the id exists here or in the v2 engine.
     */
    public synchronized int addTask(DownloadRule rule) throws Exception
    {
        // Both stores are checked because RuleManager can hold rules this map does not, as the
        // loadTask comment notes.
        if (tasks.containsKey(rule.getRuleId()) || RuleManager.getInstance().getRule(rule.getRuleId()) != null)
        {
            return 3332;
        }
        DownloadTask task = new DownloadTask(rule);
        try
        {
            task.register();
        }
        catch (RuleAlreadyExistsException e)
        {
            // A clash that the engine itself reports during register gets the same code as the
            // check above.
            return 3332;
        }
        // The task enters the map and is saved only after the engine accepted it, so an exception
        // from register leaves both untouched.
        tasks.put(rule.getRuleId(), task);
        SyncMainOptions.saveRule(RULE_KIND, rule.getRuleId(), rule);
        return 0;
    }

    /**
     * Returns 0, or 3333 when the rule does not exist.
     */
    public synchronized int modifyTask(DownloadRule rule) throws Exception
    {
        DownloadTask task = tasks.get(rule.getRuleId());
        if (task == null)
        {
            return 3333;
        }
        // The old rule is kept so that a failed register can put it back; the task object stays in
        // the map either way, and the file is rewritten only on success.
        DownloadRule old = task.getRule();
        task.setRule(rule);
        try
        {
            task.register();
        }
        catch (Exception e)
        {
            task.setRule(old);
            throw e;
        }
        SyncMainOptions.saveRule(RULE_KIND, rule.getRuleId(), rule);
        return 0;
    }

    /**
     * Returns 0, or 3333 when the rule does not exist.
     */
    public synchronized int delTask(String ruleId) throws Exception
    {
        if (!tasks.containsKey(ruleId))
        {
            return 3333;
        }
        // The engine entry is removed only when present, so a rule missing from the engine is
        // still dropped from the map and from disk.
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
    public synchronized void loadTask(DownloadRule rule) throws Exception
    {
        // Unlike addTask there is no duplicate check: register adds or replaces the rule in the
        // engine, so the copy read from disk overrides any copy the engine loaded itself, and
        // nothing is saved because the rule came from disk.
        DownloadTask task = new DownloadTask(rule);
        task.register();
        tasks.put(rule.getRuleId(), task);
    }
}
