/*
 * Wraps one download rule and drives it through the v2 engine. Every start path first registers
 * the rule again, then asks RuleManager to start it with a flag that chooses a fresh start, a
 * continue or a retry of failed files. The status object holds no copy of the rule: it looks the
 * rule up in RuleManager by the current rule id each time it is asked, so a rule swapped in by
 * setRule is seen at once. The rule field is volatile so that a swap is visible to threads that
 * read it without a lock.
 */
package com.i2.dto.download;

import com.i2.dto.model.DownloadRule;
import com.i2.dto.sync.SyncTask;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.manager.RuleManager;
import com.i2.util.I2ExceptionUtils;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A v1 download (restore) rule and its runs. Like a v1 sync rule, the v1 download rule is a v2 rule
 * as well and is run by the v2 engine, whose RuleStatus is its status.
 */
public class DownloadTask
{
    private static final Logger logger = LogManager.getLogger(DownloadTask.class.getName());

    private volatile DownloadRule rule;

    private final SyncTask.TaskStatus status = SyncTask.newStatus(() -> RuleManager.getInstance().getRule(rule.getRuleId()));

    public DownloadTask(DownloadRule rule)
    {
        this.rule = rule;
    }

    public DownloadRule getRule()
    {
        return rule;
    }

    void setRule(DownloadRule rule)
    {
        this.rule = rule;
    }

    public SyncTask.TaskStatus getStatus()
    {
        return status;
    }

    public boolean isStopped()
    {
        return SyncTask.isStopped(rule.getRuleId());
    }

    /**
     * The licence gate, the same as for sync tasks.
     */
    public boolean tranBytesUpdate(long tranBytes)
    {
        return SyncTask.updateTraffic(tranBytes);
    }

    /**
     * Puts the rule, which is a v2 rule as well, into RuleManager, adding it or replacing the one
     * there. As for a v2 download rule, a rule without a target writes to the local file system.
     */
    void register() throws Exception
    {
        // The defaults are written into the rule object itself, so the rule that DownloadManager
        // saves after a register already carries the local target and the empty map.
        if (rule.getTargetStorage() == null)
        {
            rule.setTargetStorage(SyncTask.localStorage());
        }
        if (rule.getFsMap() == null)
        {
            rule.setFsMap(new HashMap<>());
        }
        // Copied on every register, so a modified rule brings its new restore type into its
        // status.
        if (rule.isRestoreRule())
        {
            rule.getStatus().setRestoreType(rule.getRestoreType());
        }
        SyncTask.putRule(rule);
    }

    public void start()
    {
        // A status marked reset starts the rule from the beginning; any other status starts it
        // with the continue flag.
        run(status.isReset() ? DtoConstant.START_FLAG_START : DtoConstant.START_FLAG_CONTINUE);
    }

    /**
     * Downloads again the files that failed in the last run.
     */
    public void downFailFile()
    {
        run(DtoConstant.START_FLAG_RETRY);
    }

    /**
     * Stops a running rule and waits for its run to end; a rule that is not running is left as it
     * is.
     */
    public void stop()
    {
        SyncTask.stopRule(rule.getRuleId());
    }

    private void run(int startFlag)
    {
        try
        {
            // Registering before each start pushes any change made to the rule object since the
            // last register into the engine.
            register();
            RuleManager.getInstance().startRule(rule.getRuleId(), startFlag);
            // Reset is cleared only after startRule returned without throwing. On failure it stays
            // set and the error is only logged, so callers of start and downFailFile never see an
            // exception.
            status.setReset(false);
        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, DownloadTask.class.getName()));
        }
    }
}
