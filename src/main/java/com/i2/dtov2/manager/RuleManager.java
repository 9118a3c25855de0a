/*
 * Keeps one insertion-ordered map of rules, and every change goes to it first. The change is then
 * written to the store through persist or saveLocalRules (etcd in a cluster, the local JSON file
 * otherwise) and finally to TaskScheduler. Map access is guarded by the singleton's monitor.
 * startRule locks the rule object instead, and the waits in stopRule and delRule run outside the
 * monitor, so a long stop does not block other calls. The run state lives in each rule's
 * RuleStatus, which start and stop flip and workers poll. EtcdWatchClient calls
 * loadRuleFromEtcdById and delRuleFromCacheOnly to follow changes made on other nodes.
 */
package com.i2.dtov2.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.exception.RuleAlreadyExistsException;
import com.i2.dtov2.common.exception.RuleNotExistsException;
import com.i2.dtov2.common.exception.RuleStatusException;
import com.i2.dtov2.etcd.EtcdUtils;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.DownloadRule;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.scheduler.TaskScheduler;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.Utils;

import io.etcd.jetcd.KeyValue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds every rule of this host (sync and download rules) and runs them through TaskScheduler.
 *
 * Stand-alone, the rules are kept in one JSON file, data/rules.json under the install path
 * ({"<ruleId>": {"kind": "sync"|"download", "rule": {...}}}), rewritten on each change and read by
 * {@link #loadLocalRules()} when the agent starts; the run state is not kept. In a cluster
 * (conf/regdto.conf present) the rules live in etcd under /rule/<ruleId> (name Base64-encoded),
 * and this host caches the rules it claims (/synchost_info/<ruleId>).
 */
public class RuleManager implements DtoConstant {
    private static final Logger logger = LoggerFactory.getLogger(RuleManager.class);
    private static final RuleManager INSTANCE = new RuleManager();
    /**
     * Joined to Utils.getDataPath() with no separator, so that path has to end in one.
     */
    private static final String RULE_FILE = "rules.json";
    /**
     * How long stopRule waits for the run to end.
     */
    private static final long STOP_WAIT_MILLIS = 120_000L;

    /**
     * Keyed by rule id. Insertion order is kept, so status arrays and rules.json list rules in the
     * order they were added or loaded. Guarded by this object's monitor.
     */
    private final Map<String, BaseRule> rules = new LinkedHashMap<>();

    private RuleManager() {
    }

    public static RuleManager getInstance() {
        return INSTANCE;
    }

    public synchronized BaseRule getRule(String ruleId) {
        return ruleId == null ? null : rules.get(ruleId);
    }

    /**
     * Turns a missing rule into RuleNotExistsException; modify, delete, enable, start and stop all
     * rely on that.
     */
    private synchronized BaseRule getExistingRule(String ruleId) {
        BaseRule rule = getRule(ruleId);
        if (rule == null) {
            throw new RuleNotExistsException("The rule {" + ruleId + "} does not exist");
        }
        return rule;
    }

    /**
     * True when this host holds any rule.
     */
    public synchronized boolean getLocalRulesCount() {
        return !rules.isEmpty();
    }

    /**
     * A missing status counts as stopped. Every status other than stop, finish, idle, exception
     * and unknown counts as running, so a new status value counts as running unless it is added to
     * this list.
     */
    public static boolean isRunning(BaseRule rule) {
        int status = rule.getStatus() == null ? RULE_STATUS_STOP : rule.getStatus().getStatus();
        return status != RULE_STATUS_STOP && status != RULE_STATUS_FINISH && status != RULE_STATUS_IDLE
                && status != RULE_STATUS_EXCEPTION && status != RULE_STATUS_UNKNOWN;
    }

    /**
     * Only enabled rules with the periodic or cycle policy get a scheduler entry; manual and any
     * other policies get none.
     */
    private static boolean isScheduled(BaseRule rule) {
        return rule.getEnable() == 1 && (rule.getPolicyType() == SCHEDULER_TYPE_PERIODIC
                || rule.getPolicyType() == SCHEDULER_TYPE_CYCLE);
    }

    public synchronized void addRule(BaseRule rule) throws Exception {
        // In a cluster the etcd check is needed too, because rules this host has not claimed are
        // not in the map.
        if (rules.containsKey(rule.getRuleId())
                || Utils.isCluster() && !EtcdUtils.getKV(ETCD_RULE_PREFIX + rule.getRuleId()).isEmpty()) {
            throw new RuleAlreadyExistsException("The rule id {" + rule.getRuleId() + "} already exists");
        }
        // scheduled before it is kept: a refused schedule (a bad cron or interval) leaves nothing behind
        if (isScheduled(rule)) {
            TaskScheduler.getInstance().addScheduler(rule);
        }
        if (Utils.isCluster()) {
            // the exact id is checked above
            EtcdUtils.putRule(rule, false);
            // policy 0 rules are claimed, and cached, only when they are started
            if (rule.getPolicyType() != SCHEDULER_TYPE_MANUALLY) {
                rules.put(rule.getRuleId(), rule);
                // Counted only when cached, which matches loadRuleFromEtcdById: it counts each
                // rule the first time it caches it.
                EtcdUtils.getRuleCount().incrementAndGet();
            }
        } else {
            rules.put(rule.getRuleId(), rule);
            saveLocalRules();
        }
        logger.info("rule added: {}", rule.getLogPrefix());
    }

    /**
     * Replaces the rule's settings; its run state carries over. A running rule cannot be changed.
     */
    public synchronized void modifyRule(BaseRule rule) throws Exception {
        BaseRule old = getExistingRule(rule.getRuleId());
        if (isRunning(old)) {
            throw new RuleStatusException("The rule {" + rule.getRuleId() + "} already running", STATUS_EXCEPTION_RUNNING);
        }
        // The old RuleStatus object is carried over as it is, not copied, so counters and times
        // survive the change.
        rule.setStatus(old.getStatus());
        // Replacing the value under the same key keeps the rule's place in the map order.
        rules.put(rule.getRuleId(), rule);
        persist(rule);
        // The schedule is always cancelled and then added anew. A changed cron or interval takes
        // effect, and a rule that is no longer scheduled loses its entry.
        TaskScheduler.getInstance().cancelScheduler(rule.getRuleId());
        if (isScheduled(rule)) {
            TaskScheduler.getInstance().addScheduler(rule);
        }
        logger.info("rule modified: {}", rule.getLogPrefix());
    }

    public void delRule(String ruleId) throws Exception {
        // Not synchronized as a whole: stopRule may wait up to two minutes, and holding the
        // monitor meanwhile would block every other call.
        BaseRule rule = getExistingRule(ruleId);
        if (isRunning(rule)) {
            stopRule(ruleId);
        }
        synchronized (this) {
            // Both the recurring schedule and any pending one-time run are cancelled before the
            // rule leaves the map.
            TaskScheduler.getInstance().cancelScheduler(ruleId);
            TaskScheduler.getInstance().cancelOneTimeJob(ruleId);
            rules.remove(ruleId);
            if (Utils.isCluster()) {
                // In a cluster the rule's key is removed, EtcdUtils.unlockRule is called for it,
                // and the rule count drops by one.
                EtcdUtils.deleteKV(ETCD_RULE_PREFIX + ruleId);
                EtcdUtils.unlockRule(ruleId);
                EtcdUtils.getRuleCount().decrementAndGet();
            } else {
                saveLocalRules();
            }
        }
        logger.info("rule deleted: {}", ruleId);
    }

    /**
     * enable 1 turns the rule's schedule on (periodic and cycle rules), 0 turns it off; a run in
     * progress goes on.
     */
    public synchronized void enableOrDisableRule(String ruleId, int enable) throws Exception {
        BaseRule rule = getExistingRule(ruleId);
        // The value is stored exactly as given, but any value other than 1 counts as off when
        // deciding on a schedule.
        rule.setEnable(enable);
        persist(rule);
        if (isScheduled(rule)) {
            TaskScheduler.getInstance().addScheduler(rule);
        } else {
            TaskScheduler.getInstance().cancelScheduler(ruleId);
        }
    }

    /**
     * Starts a run now: startFlag 1 from the beginning, 2 continues a stopped run, 3 re-sends the
     * files that failed.
     */
    public void startRule(String ruleId, int startFlag) throws SchedulerException {
        BaseRule rule = getExistingRule(ruleId);
        // Locks the rule object rather than the manager, so two starts of the same rule run one
        // after the other while other rules stay free.
        synchronized (rule) {
            // Both the status and the scheduler are checked, so a run still winding down after a
            // stop (status already 0) is not started a second time.
            if (isRunning(rule) || TaskScheduler.getInstance().isExecuting(ruleId)) {
                throw new RuleStatusException("The rule {" + ruleId + "} already running", STATUS_EXCEPTION_RUNNING);
            }
            RuleStatus status = rule.getStatus();
            int before = status.getStatus();
            // stopCompletion is cleared so that a later stopRule waits for this run and not for
            // the flag an earlier run left set.
            status.setStopCompletion(false);
            // Set to calc before startNow, so a second start sees the rule as running at once. If
            // startNow fails, the previous value (for example 0) is restored and the exception is
            // rethrown.
            status.setStatus(RULE_STATUS_CALC);
            try {
                TaskScheduler.getInstance().startNow(ruleId, startFlag);
            } catch (SchedulerException | RuntimeException e) {
                status.setStatus(before);
                throw e;
            }
        }
    }

    /**
     * Stops a run: status 0 with stop reason 2, which every worker polls, then waits for the run to
     * end. A stop from one of the rule's own worker threads does not wait.
     */
    public void stopRule(String ruleId) throws SchedulerException {
        BaseRule rule = getExistingRule(ruleId);
        RuleStatus status = rule.getStatus();
        if (!isRunning(rule)) {
            throw new RuleStatusException("The rule {" + ruleId + "} already stopped", STATUS_EXCEPTION_STOPPED);
        }
        TaskScheduler scheduler = TaskScheduler.getInstance();
        // A pending one-time run is cancelled first, so it cannot start after the stop.
        scheduler.cancelOneTimeJob(ruleId);
        // The reason is written before the status, which is the value the workers poll.
        status.setStopReason(STOP_REASON_STOP_BY_USER);
        status.setStatus(RULE_STATUS_STOP);
        logger.info("rule stop: {}", rule.getLogPrefix());
        // The rule's worker threads carry its id in their names. Waiting from one of them would
        // mean waiting on itself, so the method returns at once.
        if (Thread.currentThread().getName().contains(ruleId)) {
            return;
        }
        // Polls every 100 ms until the scheduler no longer runs the job, a worker sets
        // stopCompletion, or the deadline passes.
        long deadline = System.currentTimeMillis() + STOP_WAIT_MILLIS;
        while (System.currentTimeMillis() < deadline && scheduler.isExecuting(ruleId)
                && !rule.getStatus().isStopCompletion()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored, and the method returns without waiting
                // further.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Status of the listed rules (comma-separated ids; unknown ids are left out) as a JSON array.
     */
    public synchronized String getRuleStatusById(String ruleIds) {
        JSONArray array = new JSONArray();
        // Ids are trimmed, so "a, b" finds both a and b; an id listed twice appears twice.
        for (String id : ruleIds.split(",")) {
            BaseRule rule = rules.get(id.trim());
            if (rule != null) {
                array.add(buildStatusJson(rule));
            }
        }
        return array.toJSONString();
    }

    /**
     * Status of every sync rule (kind 0) or every download rule (kind 1) as a JSON array.
     */
    public synchronized String getAllRuleStatusJson(int kind) {
        JSONArray array = new JSONArray();
        for (BaseRule rule : rules.values()) {
            // kind 1 selects the DownloadRule instances; any other value, not only 0, selects all
            // the others.
            if ((kind == 1) == (rule instanceof DownloadRule)) {
                array.add(buildStatusJson(rule));
            }
        }
        return array.toJSONString();
    }

    /**
     * One rule's status: its id, name and enable flag with the fields of its RuleStatus (status,
     * stopReason, progress, times and counters).
     */
    static JSONObject buildStatusJson(BaseRule rule) {
        // Backed by an ordered map, so the fields keep the order in which they are put. The
        // RuleStatus fields come after id, name and enable, and they overwrite any key with the
        // same name.
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        json.put("ruleId", rule.getRuleId());
        json.put("name", rule.getName());
        json.put("enable", rule.getEnable());
        if (rule.getStatus() != null) {
            json.putAll((JSONObject) JSON.toJSON(rule.getStatus()));
        }
        return json;
    }

    /**
     * New credentials for a storage: every rule using it (as source or target) takes them.
     */
    public synchronized void modifyRulesByStorageUuid(StorageConfig storageConfig) throws Exception {
        for (BaseRule rule : rules.values()) {
            boolean changed = updateStorage(rule.getSrcStorage(), storageConfig);
            // |= is used rather than ||, so every matching storage of the rule is updated, not
            // just the first. The rule is persisted once if any of its storages changed.
            changed |= updateStorage(rule.getTargetStorage(), storageConfig);
            if (rule instanceof SyncRule) {
                changed |= updateStorage(((SyncRule) rule).getListingStorage(), storageConfig);
            }
            if (changed) {
                persist(rule);
            }
        }
    }

    /**
     * A storage some rule uses (source, target or listing), by uuid; null when none does.
     */
    public synchronized StorageConfig getStorageByUuid(String stoUuid) {
        for (BaseRule rule : rules.values()) {
            // Returns the first match in map order, and it returns the rule's own StorageConfig
            // object rather than a copy.
            List<StorageConfig> storages = new ArrayList<>();
            storages.add(rule.getSrcStorage());
            storages.add(rule.getTargetStorage());
            if (rule instanceof SyncRule) {
                storages.add(((SyncRule) rule).getListingStorage());
            }
            for (StorageConfig storage : storages) {
                if (storage != null && stoUuid != null && stoUuid.equals(storage.getStoUuid())) {
                    return storage;
                }
            }
        }
        return null;
    }

    private static boolean updateStorage(StorageConfig storage, StorageConfig update) {
        // Nothing changes when the rule has no such storage or the update has no uuid.
        if (storage == null || update.getStoUuid() == null || !update.getStoUuid().equals(storage.getStoUuid())) {
            return false;
        }
        // Only these connection and credential fields are copied; the uuid and any other field
        // keep their values.
        storage.setAccesskey(update.getAccesskey());
        storage.setSecretkey(update.getSecretkey());
        storage.setEndpoint(update.getEndpoint());
        storage.setPartsize(update.getPartsize());
        storage.setSinger(update.getSinger());
        storage.setRegion(update.getRegion());
        storage.setStyle(update.getStyle());
        storage.setSslVerify(update.getSslVerify());
        return true;
    }

    private void persist(BaseRule rule) throws Exception {
        // In a cluster only this rule is written to etcd. Stand-alone, the whole rules file is
        // rewritten, because that file holds every rule.
        if (Utils.isCluster()) {
            EtcdUtils.putRule(rule, false);
        } else {
            saveLocalRules();
        }
    }

    // ------------------------------------------------------------------ stand-alone store

    private static File localRuleFile() {
        return new File(Utils.getDataPath() + RULE_FILE);
    }

    private synchronized void saveLocalRules() {
        JSONObject all = new JSONObject(new LinkedHashMap<>());
        for (BaseRule rule : rules.values()) {
            JSONObject json = (JSONObject) JSON.toJSON(rule);
            // The status and three other fields are dropped before writing, so after a restart
            // every rule is loaded without a run state.
            json.remove("status");
            json.remove("encryptPassTemp");
            json.remove("scanComplete");
            json.remove("tranComplete");
            JSONObject entry = new JSONObject();
            // kind records the class, so loadLocalRules knows which type to rebuild.
            entry.put("kind", rule instanceof DownloadRule ? "download" : "sync");
            entry.put("rule", json);
            all.put(rule.getRuleId(), entry);
        }
        File file = localRuleFile();
        // Written to a .tmp file and then moved atomically over the old file, so a crash mid-write
        // leaves the previous rules.json whole.
        File temp = new File(file.getPath() + ".tmp");
        try {
            Files.write(temp.toPath(), all.toJSONString().getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            logger.error("Failed to save rules");
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, RuleManager.class.getName()));
        }
    }

    /**
     * Loads the rules kept by a stand-alone agent (data/rules.json) and schedules the periodic and
     * cycle ones. Called once at start; does nothing in a cluster, where the rules come from etcd.
     */
    public synchronized void loadLocalRules() {
        if (Utils.isCluster()) {
            return;
        }
        File file = localRuleFile();
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject all = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (String ruleId : all.keySet()) {
                JSONObject entry = all.getJSONObject(ruleId);
                JSONObject json = entry.getJSONObject("rule");
                BaseRule rule = "download".equals(entry.getString("kind"))
                        ? json.toJavaObject(DownloadRule.class) : json.toJavaObject(SyncRule.class);
                // Each rule is put into the map as it is read, so rules read before a later
                // failure stay loaded.
                rules.put(rule.getRuleId(), rule);
                if (isScheduled(rule)) {
                    try {
                        TaskScheduler.getInstance().addScheduler(rule);
                    } catch (Exception e) {
                        // A schedule that cannot be added is logged, and the rule stays loaded
                        // without a schedule.
                        logger.error("Failed to schedule rule {}", ruleId);
                        logger.error(I2ExceptionUtils.filterExceptionMsg(e, RuleManager.class.getName()));
                    }
                }
            }
            logger.info("{} rules loaded", rules.size());
        } catch (Exception e) {
            // A file that cannot be read or parsed is logged; nothing is thrown to the caller.
            logger.error("Failed to load rules");
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, RuleManager.class.getName()));
        }
    }

    // ------------------------------------------------------------------ cluster (etcd)

    /**
     * A rule as stored at /rule/<ruleId>: sync rules carry ruleType; the name is Base64-encoded.
     * A run state left "running" by a host that went away becomes stopped.
     */
    static BaseRule parseEtcdRule(String text) {
        JSONObject json = JSON.parseObject(text);
        // The presence of ruleType, whatever its value, selects SyncRule; without it the rule is a
        // DownloadRule.
        BaseRule rule = json.containsKey("ruleType") ? json.toJavaObject(SyncRule.class) : json.toJavaObject(DownloadRule.class);
        if (rule.getName() != null) {
            // A name that is not valid Base64 makes decode throw IllegalArgumentException, which
            // reaches the caller.
            rule.setName(new String(Base64.getDecoder().decode(rule.getName()), StandardCharsets.UTF_8));
        }
        if (rule.getStatus() == null) {
            rule.setStatus(new RuleStatus());
        } else if (isRunning(rule)) {
            rule.getStatus().setStatus(RULE_STATUS_STOP);
        }
        return rule;
    }

    private static BaseRule readEtcdRule(String ruleId) throws Exception {
        // Only the first key-value returned is used, and an absent key gives null.
        List<KeyValue> kvs = EtcdUtils.getKV(ETCD_RULE_PREFIX + ruleId);
        if (kvs.isEmpty()) {
            return null;
        }
        return parseEtcdRule(kvs.get(0).getValue().toString(StandardCharsets.UTF_8));
    }

    public SyncRule getRuleFromEtcdById(String ruleId) throws Exception {
        BaseRule rule = readEtcdRule(ruleId);
        // A download rule read here gives null, the same as a missing rule.
        return rule instanceof SyncRule ? (SyncRule) rule : null;
    }

    public String getRuleStatusByIdFromEtcd(BaseRule rule) {
        // Built from the rule passed in, not from etcd or the map; a null rule gives an empty
        // array.
        JSONArray array = new JSONArray();
        if (rule != null) {
            array.add(buildStatusJson(rule));
        }
        return array.toJSONString();
    }

    /**
     * Caches (or refreshes) one rule from etcd; a rule cached here already keeps its run state.
     */
    public synchronized void loadRuleFromEtcdById(String ruleId) throws Exception {
        BaseRule rule = readEtcdRule(ruleId);
        if (rule == null) {
            throw new RuleNotExistsException("The rule {" + ruleId + "} does not exist");
        }
        BaseRule old = rules.get(ruleId);
        // Refreshing a cached rule carries its RuleStatus over, so the etcd copy, whose running
        // state was turned into stop, does not overwrite a local run. Only the first time a rule
        // is cached does the count rise.
        if (old != null) {
            rule.setStatus(old.getStatus());
        } else {
            EtcdUtils.getRuleCount().incrementAndGet();
        }
        rules.put(ruleId, rule);
        if (isScheduled(rule)) {
            TaskScheduler.getInstance().addScheduler(rule);
        }
    }

    /**
     * Caches every rule this host has claimed (/synchost_info/<ruleId> holding its synchost id).
     */
    public void loadRuleFromEtcd() throws Exception {
        // A missing etcd config throws NullPointerException here, before any rule is read.
        String me = EtcdUtils.getEtcdConfig().getSynchostId();
        List<String> ids = new ArrayList<>();
        for (KeyValue kv : EtcdUtils.getKVByPrefix(ETCD_RULE_SYNCHOST_INFO)) {
            if (me.equals(kv.getValue().toString(StandardCharsets.UTF_8))) {
                // The id is the key text after the prefix, so /synchost_info/abc gives abc.
                ids.add(StringUtils.substringAfter(kv.getKey().toString(StandardCharsets.UTF_8), ETCD_RULE_SYNCHOST_INFO));
            }
        }
        // Not synchronized as a whole: each loadRuleFromEtcdById call locks on its own, and a
        // failing id is logged without stopping the rest.
        for (String id : ids) {
            try {
                loadRuleFromEtcdById(id);
            } catch (Exception e) {
                logger.error("Failed to load rule {} from etcd", id);
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, RuleManager.class.getName()));
            }
        }
        // The number logged counts the claims found, including any that failed to load.
        logger.info("{} rules loaded from etcd", ids.size());
    }

    /**
     * Drops a rule from this host only (etcd keeps it); cancelScheduler also removes its schedule.
     */
    public synchronized void delRuleFromCacheOnly(String ruleId, boolean cancelScheduler) throws SchedulerException {
        // No etcd call is made, the rule count does not change, and a run in progress is not
        // stopped.
        rules.remove(ruleId);
        if (cancelScheduler) {
            TaskScheduler.getInstance().cancelScheduler(ruleId);
        }
    }

    /**
     * Drops every rule from this host (etcd keeps them): runs are stopped and schedules removed.
     */
    public void delAllRule() {
        List<BaseRule> all;
        // The map is copied and cleared under the monitor. Runs are then signalled and schedules
        // removed outside it, and nothing waits for the runs to end.
        synchronized (this) {
            all = new ArrayList<>(rules.values());
            rules.clear();
        }
        for (BaseRule rule : all) {
            try {
                if (isRunning(rule)) {
                    // The same reason-then-status order as stopRule, so the workers see a user
                    // stop.
                    rule.getStatus().setStopReason(STOP_REASON_STOP_BY_USER);
                    rule.getStatus().setStatus(RULE_STATUS_STOP);
                }
                TaskScheduler.getInstance().cancelScheduler(rule.getRuleId());
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, RuleManager.class.getName()));
            }
        }
        // The count is reset to zero however many rules were cached.
        EtcdUtils.getRuleCount().set(0);
    }
}
