/*
 * Restores v1 rules from JSON files at start-up and keeps those files in step with the managers
 * through saveRule and deleteRule, which the managers call on add, modify and delete.
 * loadRulesAndStorage reads each kind's directory and parses every file. It resets the run state
 * of rules saved while running and hands each new rule to its manager. It then fetches the storage
 * list, and a failure there is only logged.
 */
package com.i2.dto.sync;

import com.alibaba.fastjson.JSON;
import com.i2.dto.download.DownloadManager;
import com.i2.dto.model.DownloadRule;
import com.i2.dto.model.SyncRule;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SimpleHttpClient;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Start-up work of the v1 service: loading the v1 rules kept on disk into their managers, and the
 * control centre's list of storages. Each v1 rule is kept as its JSON in
 * data/rule_v1/&lt;kind&gt;/&lt;md5 of the rule id&gt;.json.
 */
public class SyncMainOptions
{
    private static final Logger logger = LogManager.getLogger(SyncMainOptions.class.getName());

    private static final SyncMainOptions INSTANCE = new SyncMainOptions();

    public static SyncMainOptions getInstance()
    {
        return INSTANCE;
    }

    /**
     * Loads every kept v1 sync and download rule that its manager does not hold yet, then the
     * storages.
     */
    public void loadRulesAndStorage() throws Exception
    {
        // A file that cannot be read or parsed throws out of this method, so the later rules and
        // the storage load are skipped.
        for (File file : ruleFiles(SyncTaskManager.RULE_KIND))
        {
            SyncRule rule = JSON.parseObject(readFile(file), SyncRule.class);
            // Rules the manager already holds are skipped, so calling this again loads only the
            // rules it lacks.
            if (SyncTaskManager.getInstance().getTask(rule.getRuleId()) == null)
            {
                clearRunState(rule);
                SyncTaskManager.getInstance().loadTask(rule);
            }
        }
        for (File file : ruleFiles(DownloadManager.RULE_KIND))
        {
            DownloadRule rule = JSON.parseObject(readFile(file), DownloadRule.class);
            if (DownloadManager.getInstance().getTask(rule.getRuleId()) == null)
            {
                clearRunState(rule);
                DownloadManager.getInstance().loadTask(rule);
            }
        }
        logger.info("v1 rules loaded: " + SyncTaskManager.getInstance().getTasks().size() + " sync, "
                + DownloadManager.getInstance().getTasks().size() + " download");
        loadAllStorage();
    }

    /**
     * Asks the control centre for the storages of this agent and records them with their buckets.
     */
    public void loadAllStorage()
    {
        try
        {
            String ccAddress = SyncConfig.getInstance().getConfigByKey("cc_address");
            if (StringUtils.isBlank(ccAddress))
            {
                // Without a control centre address no request is made.
                return;
            }
            String host = com.i2.dtov2.common.Utils.processIPV6(ccAddress);
            // Errors from the request are logged below, not thrown.
            SimpleHttpClient.loadAllStorage("https://" + host + ":58086/api/dto/storages");
        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncMainOptions.class.getName()));
        }
    }

    /**
     * A rule kept while it was running (it is kept at add and modify, when it is stopped) is not
     * running after a restart.
     */
    private static void clearRunState(com.i2.dtov2.mode.rule.BaseRule rule)
    {
        // A missing status is filled as well, so no rule leaves here with a null status.
        if (rule.getStatus() == null || RuleManager.isRunning(rule))
        {
            rule.setStatus(new RuleStatus());
        }
    }

    static File ruleDir(String kind)
    {
        // Created on first use, so listing and saving work on a fresh data directory.
        File dir = new File(Utils.getDataPath() + "rule_v1" + File.separator + kind);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        return dir;
    }

    private static File[] ruleFiles(String kind)
    {
        File[] files = ruleDir(kind).listFiles((dir, name) -> name.endsWith(".json"));
        // listFiles gives null when the directory cannot be read, which is treated as no rules.
        return files == null ? new File[0] : files;
    }

    private static String readFile(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void saveRule(String kind, String ruleId, Object rule) throws IOException
    {
        // The md5 of the id gives a fixed-length file name whatever characters the id holds.
        // Saving the same id again overwrites the same file.
        File file = new File(ruleDir(kind), Utils.md5(ruleId) + ".json");
        Files.write(file.toPath(), JSON.toJSONString(rule).getBytes(StandardCharsets.UTF_8));
        Utils.setConfFilePermission(file);
    }

    public static void deleteRule(String kind, String ruleId) throws IOException
    {
        // No error when the file is already gone.
        Files.deleteIfExists(new File(ruleDir(kind), Utils.md5(ruleId) + ".json").toPath());
    }
}
