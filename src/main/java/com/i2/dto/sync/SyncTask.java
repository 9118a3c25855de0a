/*
 * Wraps one v1 sync rule so that the v2 engine does its runs. Before each start the rule is filled
 * with default storages and put into RuleManager; RuleManager then starts it with a flag chosen
 * from the reset state. No run status is stored here: TaskStatus looks the rule up in RuleManager
 * on each read, so it follows whatever the engine currently holds. The static helpers are shared
 * with download tasks, and updateTraffic is a synchronized check of the encrypted counter in the
 * system configuration.
 */
package com.i2.dto.sync;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.model.SyncRule;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.TranBytesUtil;
import com.i2.dtov2.jsonrpc.server.JsonRpcHandlerImpl;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.scheduler.TaskScheduler;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SyncConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.SchedulerException;

/**
 * A v1 sync rule and its runs. The v1 rule is a v2 rule as well: it is kept in the v2 RuleManager,
 * and every start, stop and retry goes through the v2 engine, whose RuleStatus is this task's
 * status.
 */
public class SyncTask
{
    private static final Logger logger = LogManager.getLogger(SyncTask.class.getName());

    /**
     * Volatile so that a rule swapped by setRule is seen by threads that later start or read the
     * task.
     */
    private volatile SyncRule rule;

    /**
     * The supplier reads the rule field at each call, so after setRule the status follows the new
     * rule's id.
     */
    private final TaskStatus status = newStatus(() -> RuleManager.getInstance().getRule(rule.getRuleId()));

    public SyncTask(SyncRule rule)
    {
        this.rule = rule;
    }

    public SyncRule getRule()
    {
        return rule;
    }

    void setRule(SyncRule rule)
    {
        this.rule = rule;
    }

    public TaskStatus getStatus()
    {
        return status;
    }

    public static TaskStatus newStatus(Supplier<BaseRule> v2Rule)
    {
        return new TaskStatus(v2Rule);
    }

    public boolean isStopped()
    {
        return isStopped(rule.getRuleId());
    }

    /**
     * Not running, and the engine's job for the rule has ended, so it can be started again.
     */
    public static boolean isStopped(String ruleId)
    {
        try
        {
            BaseRule v2Rule = RuleManager.getInstance().getRule(ruleId);
            // A rule counts as stopped only when its status is not running and the scheduler has
            // no executing job for the id. A rule absent from RuleManager counts as not running.
            return (v2Rule == null || !RuleManager.isRunning(v2Rule))
                    && !TaskScheduler.getInstance().isExecuting(ruleId);
        }
        catch (SchedulerException e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncTask.class.getName()));
            // A scheduler error reports the rule as not stopped, so stopRule still asks
            // RuleManager to stop it.
            return false;
        }
    }

    /**
     * Puts the rule, which is a v2 rule as well, into RuleManager, adding it or replacing the one
     * there. As for a v2 rule, an upload rule (type 1) reads local files into the registered
     * storage; otherwise a rule without a source storage reads local files, and one without a
     * target storage writes to the registered storage.
     */
    void register() throws Exception
    {
        if (rule.getRuleType() == DtoConstant.RULE_TYPE_UPLOAD)
        {
            // An upload rule always has both storages replaced, with a new local storage on each
            // call. Other types keep the storages they were given.
            rule.setSrcStorage(localStorage());
            rule.setTargetStorage(FileUtil.getStorageConfigFromSyncConfig());
        }
        else
        {
            if (rule.getSrcStorage() == null)
            {
                rule.setSrcStorage(localStorage());
            }
            if (rule.getTargetStorage() == null)
            {
                rule.setTargetStorage(FileUtil.getStorageConfigFromSyncConfig());
            }
        }
        putRule(rule);
    }

    /**
     * Puts a v1 rule, which is a v2 rule as well, into RuleManager, adding it or replacing the one there.
     */
    public static void putRule(BaseRule rule) throws Exception
    {
        // The v1 service sets the exclusions only when there are some.
        if (rule.getExList() == null)
        {
            rule.setExList(new ArrayList<>());
        }
        // Choosing by presence lets register be called before every start, for a new rule or a
        // known one.
        if (RuleManager.getInstance().getRule(rule.getRuleId()) == null)
        {
            RuleManager.getInstance().addRule(rule);
        }
        else
        {
            RuleManager.getInstance().modifyRule(rule);
        }
    }

    /**
     * Starts from the beginning when the statistics were reset, otherwise continues the last run.
     */
    public void start()
    {
        // For example, after reset() the next start uses START_FLAG_START. run then clears the
        // flag, so the start after that continues.
        run(status.isReset() ? DtoConstant.START_FLAG_START : DtoConstant.START_FLAG_CONTINUE);
    }

    /**
     * Transfers again the files that failed in the last run.
     */
    public void tranFailFile()
    {
        run(DtoConstant.START_FLAG_RETRY);
    }

    /**
     * Stops a running rule and waits for its run to end; a rule that is not running is left as it
     * is.
     */
    public void stop()
    {
        stopRule(rule.getRuleId());
    }

    /**
     * Stops a running rule and waits for its run to end; a rule that is not running is left as it
     * is.
     */
    public static void stopRule(String ruleId)
    {
        if (isStopped(ruleId))
        {
            return;
        }
        try
        {
            RuleManager.getInstance().stopRule(ruleId);
        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncTask.class.getName()));
        }
    }

    /**
     * Deletes from the target the orphans (target files without a source) that the last run
     * recorded, as the v2 orphan deletion does.
     */
    public void startOrphanProcessing()
    {
        // Runs on its own thread so the caller does not wait for the deletion; errors are only
        // logged.
        new Thread(() -> {
            try
            {
                JSONObject params = new JSONObject();
                // The host and control centre ids come from this agent's configuration, sent along
                // with the rule's id.
                params.put("synchost_uuid", SyncConfig.getInstance().getConfigByKey("synchost_uuid"));
                params.put("cc_uuid", SyncConfig.getInstance().getConfigByKey("cc_uuid"));
                params.put("ruleId", rule.getRuleId());
                new JsonRpcHandlerImpl().syncrule_orphan_del(params);
            }
            catch (Exception e)
            {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncTask.class.getName()));
            }
        }, "orphan-" + rule.getRuleId()).start();
    }

    private void run(int startFlag)
    {
        try
        {
            // register runs first so the engine starts the current rule with its storages filled
            // in.
            register();
            RuleManager.getInstance().startRule(rule.getRuleId(), startFlag);
            // Cleared only after startRule returns, so a failed start keeps the reset and the next
            // start again begins from the beginning.
            status.setReset(false);
        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncTask.class.getName()));
        }
    }

    /**
     * The licence gate: checks that the traffic counter the licence meters is there and is one
     * this agent wrote. tranBytes is not added here (callers pass 0); the v2 job counts the traffic.
     */
    public boolean tranBytesUpdate(long tranBytes)
    {
        return updateTraffic(tranBytes);
    }

    /**
     * Synchronized, so concurrent callers check the counter one at a time; any exception is
     * reported as false.
     */
    public static synchronized boolean updateTraffic(long tranBytes)
    {
        try
        {
            return verifyTraffic();
        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncTask.class.getName()));
            return false;
        }
    }

    /**
     * The counter (sys_config info2key1) is {"total": bytes}, AES-GCM encrypted with this agent's
     * key; anything else, or none, does not verify.
     */
    private static boolean verifyTraffic()
    {
        String counter = TranBytesUtil.getConfig("info2key1");
        if (StringUtils.isBlank(counter))
        {
            return false;
        }
        byte[] plain = AESTools.decryptAES256(counter);
        // Decryption that returns no bytes is treated as failure.
        if (plain.length == 0)
        {
            return false;
        }
        try
        {
            Long total = JSON.parseObject(new String(plain, StandardCharsets.UTF_8)).getLong("total");
            // A counter that parses but lacks total, or holds a negative total, does not verify.
            // Text that is not JSON throws and returns false below.
            return total != null && total >= 0;
        }
        catch (RuntimeException e)
        {
            return false;
        }
        finally
        {
            // The decrypted bytes are zeroed on every exit path, including the returns above.
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * A local file system storage, as the v2 service makes one for a rule without a storage.
     */
    public static com.i2.dtov2.mode.rule.StorageConfig localStorage()
    {
        com.i2.dtov2.mode.rule.StorageConfig local = new com.i2.dtov2.mode.rule.StorageConfig();
        local.setStorageType(DtoConstant.STORAGE_TYPE_LOCAL);
        local.setPartsize("50");
        // A random storage id, so each call gives a distinct storage.
        local.setStoUuid(UUID.randomUUID().toString());
        return local;
    }

    /**
     * Live view of a v1 task's run, read from the RuleStatus of its v2 rule. Shared by sync and
     * download tasks.
     */
    public static class TaskStatus
    {
        private final Supplier<BaseRule> v2Rule;

        private volatile boolean reset = false;

        /**
         * Starts true, so a task that never ran reports its traffic as handed on.
         */
        private volatile boolean trafficDone = true;

        private TaskStatus(Supplier<BaseRule> v2Rule)
        {
            this.v2Rule = v2Rule;
        }

        /**
         * Clears the statistics of the last run; the next start begins from the start instead of
         * continuing.
         */
        public void reset()
        {
            reset = true;
            BaseRule rule = v2Rule.get();
            // The flag is set even while the rule runs, but the counters are cleared only when it
            // is not running, so a running job keeps its status.
            if (rule != null && !RuleManager.isRunning(rule))
            {
                rule.setStatus(new RuleStatus());
            }
        }

        public boolean isReset()
        {
            return reset;
        }

        public void setReset(boolean reset)
        {
            this.reset = reset;
        }

        /**
         * Whether the traffic of the current run has been handed to the control centre; the v2
         * job hands it on while it runs and when it ends.
         */
        public void setTrafficDone(boolean trafficDone)
        {
            this.trafficDone = trafficDone;
        }

        private RuleStatus ruleStatus()
        {
            BaseRule rule = v2Rule.get();
            // An empty RuleStatus is returned when the rule is gone or has no status, so callers
            // never get null.
            return rule == null || rule.getStatus() == null ? new RuleStatus() : rule.getStatus();
        }

        /**
         * The v2 stop reason, except that a run that ended with failed files gives 4, after which
         * a retry start transfers those files again.
         */
        public int getStopReason()
        {
            RuleStatus ruleStatus = ruleStatus();
            // For example, stop reason STOP_BECAUSE_OF_EXCEPTION with 3 failed files gives
            // STOP_REASON_IGNORE. With 0 failed files the exception reason is kept.
            if (ruleStatus.getStopReason() == DtoConstant.STOP_REASON_STOP_BECAUSE_OF_EXCEPTION
                    && ruleStatus.getFailCount().get() > 0)
            {
                return DtoConstant.STOP_REASON_IGNORE;
            }
            return ruleStatus.getStopReason();
        }

        /**
         * The rule's id, name and enable flag with the counters and state of its current or last
         * run.
         */
        public String getStatusJsonString(BaseRule rule)
        {
            RuleStatus ruleStatus = ruleStatus();
            // The RuleStatus fields are copied first, then the stopReason key is overwritten with
            // the adjusted value from getStopReason.
            JSONObject json = (JSONObject) JSON.toJSON(ruleStatus);
            // Id, name and enable come from the rule passed in, not from the v2 rule the counters
            // come from.
            json.put("ruleId", rule.getRuleId());
            json.put("name", rule.getName());
            json.put("enable", rule.getEnable());
            json.put("stopReason", getStopReason());
            json.put("trafficDone", trafficDone);
            return json.toJSONString();
        }
    }
}
