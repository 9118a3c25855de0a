/*
 * Runs one sync rule as a Quartz job. It first opens a placeholder result row, sets up a fresh
 * status object and an optional bandwidth limit. It then runs a scan thread and a
 * compare-and-transfer thread, which share the rule's status counters and a database insert
 * thread, and polls them once a second to publish progress. When both end it may scan the
 * destination for orphans, settles the final status and saves unsent work if stopped. It then adds
 * the transferred bytes to a running total, under an etcd lock in a cluster, and fills in the
 * result row. Failures are logged and mark the rule as failed, and the finally block flags stop
 * completion and cancels the schedule of a failed periodic or cycle rule.
 */
package com.i2.dtov2.task;

import com.i2.dto.security.RSATools;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.TranBytesUtil;
import com.i2.dtov2.data.clickhouse.ClickHouseMybatisUtils;
import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.data.dao.ScanResultDao;
import com.i2.dtov2.data.meta.MetaUtils;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.etcd.EtcdUtils;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.Bandwidth;
import com.i2.dtov2.mode.ExecResult;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.queue.MemoryQueueManager;
import com.i2.dtov2.scan.ScanObjectListingThread;
import com.i2.dtov2.scan.ScanThread;
import com.i2.dtov2.scheduler.TaskScheduler;
import com.i2.dtov2.tran.ArchiveDbInserter;
import com.i2.dtov2.tran.CompareAndTranThread;
import com.i2.dtov2.tran.RuleDbInsertThread;
import com.i2.dtov2.tran.bandwidth.BandwidthLimiter;
import com.i2.util.EncryptUtils;
import com.i2.util.Utils;

import io.etcd.jetcd.Lock;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz will not start this job while another execution of the same job detail is running, so two
 * runs of one job cannot overlap.
 */
@DisallowConcurrentExecution
public class SyncTask implements Job, DtoConstant {
    private static final Logger logger = LoggerFactory.getLogger(SyncTask.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Declared outside the try so the catch and finally blocks can reset its status; it stays
        // null if anything fails before the rule is fetched, and then those blocks do nothing.
        BaseRule rule = null;
        try {
            String ruleId = context.getJobDetail().getJobDataMap().getString("ruleId");
            int startFlag = context.getJobDetail().getJobDataMap().getInt("startFlag");
            // A requested fresh start is replaced by the flag stored in the rule's metadata, which
            // may turn it into a resume; retry files are cleared only if the result is still a
            // fresh start.
            if (startFlag == START_FLAG_START) {
                startFlag = MetaUtils.getStartFlag(ruleId);
            }
            if (startFlag == START_FLAG_START) {
                MetaUtils.cleanupAllRetryFile(ruleId);
            }
            // Taken from the previous result rows; it is carried into the new status further down
            // only when it is non-null and positive.
            Long lastBucketLogScanTime = ExecResultDao.getInstance().getLastBucketLogScanTime(ruleId);
            logger.info("last bucket log scan time = {}", lastBucketLogScanTime);
            // With SQLite the rule's database is initialised here, before the first result row is
            // written for this rule.
            if (MybatisUtil.getDatabaseType().equals("sqlite")) {
                MybatisUtil.initRuleDatabase(ruleId);
            }

            ExecResult initExecResult = new ExecResult();
            initExecResult.setRuleId(ruleId);
            initExecResult.setStopReason(STOP_REASON_IGNORE);
            // Inserting the placeholder first gives the run its id, which the scan, transfer and
            // orphan threads receive as the exec id and which the final update at the end reuses.
            // Until then the row holds the ignore stop reason.
            ExecResultDao.getInstance().insert(initExecResult, ruleId);

            rule = RuleManager.getInstance().getRule(ruleId);
            // A download rule runs here too; it has none of the sync-only settings read below.
            SyncRule syncRule = rule instanceof SyncRule ? (SyncRule) rule : new SyncRule();
            // If the archive database cannot be initialised, the wrapping exception is caught by
            // the outer catch below, so the run is marked failed and logged rather than rethrown
            // to Quartz.
            if (syncRule.getArchiveFlag() > 0) {
                try {
                    ClickHouseMybatisUtils.initArchiveDatabase();
                } catch (Exception e) {
                    throw new JobExecutionException(e);
                }
            }

            if (StringUtils.isNotBlank(rule.getEncryptPass())) {
                // The decrypted password lives only in the temporary field for this run; it is
                // blanked before the rule is written to etcd and set to null in the finally block.
                rule.setEncryptPassTemp(new String(RSATools.rsaDecrypt(rule.getEncryptPass())));
            }
            // The previous run's status decides the last start time: its start, unless it was
            // stopped (0) or failed (67), which keep the start before it.
            RuleStatus lastStatus = rule.getStatus();
            RuleStatus ruleStatus = new RuleStatus();
            // The new status object is installed before any worker thread starts, so all counters
            // read below belong to this run, while lastStatus still holds the previous run's
            // values.
            rule.setStatus(ruleStatus);
            rule.getStatus().setStatus(RULE_STATUS_CALC);
            ruleStatus.setStartTime(System.currentTimeMillis());

            if (lastStatus.getStatus() != RULE_STATUS_STOP && lastStatus.getStatus() != RULE_STATUS_EXCEPTION) {
                // For example, a previous run that finished after starting at T gives this run a
                // last start time of T; a stopped one passes on its own last start time instead.
                ruleStatus.setLastStartTime(lastStatus.getStartTime());
            } else {
                ruleStatus.setLastStartTime(lastStatus.getLastStartTime());
            }

            logger.info("last bucket log scan time = {}, last start time = {}", lastBucketLogScanTime, rule.getStatus().getLastStartTime());
            if (rule.getFileRecord() == 0) {
                logger.info("delete record");
                // Keeps only the newest results: with a new id of 50 and a keep count of 10, rows
                // before id 40 are deleted from both tables.
                ExecResultDao.getInstance().deleteBeforeId(ruleId, initExecResult.getId() - rule.getKeepCmpResultNum());
                ScanResultDao.getInstance().deleteBeforeExecId(ruleId, initExecResult.getId() - rule.getKeepCmpResultNum());
            }

            logger.info("Sync task start {}, id: {}", rule.getName(), ruleId);
            // One insert thread is shared by the scan, transfer and orphan threads and is told to
            // write its result after the final update.
            RuleDbInsertThread ruleDbInserter = new RuleDbInsertThread(rule);
            Thread dbInserterThread = new Thread(ruleDbInserter);
            dbInserterThread.start();

            if (lastBucketLogScanTime != null && lastBucketLogScanTime > 0) {
                ruleStatus.setBucketLogScanTime(lastBucketLogScanTime);
            }

            long limit = -1;
            Bandwidth bw = null;
            // The limiter is registered under the rule id with the initial rate; the polling loop
            // re-reads the bandwidth setting each second and pushes any change, and the limiter is
            // removed after the result is saved.
            if (StringUtils.isNotBlank(rule.getBw())) {
                bw = new Bandwidth(rule.getBw());
                limit = bw.getBandwidth();
                BandwidthLimiter.addLimiter(ruleId, limit);
            }

            int timeCount = 0;
            ruleStatus.setStatus(RULE_STATUS_CALC);
            // For example, snapshot "pool/data@s1" on rule "r1" clones to "pool/r1", and a source
            // "pool/data/x" is rewritten in place to "pool/r1/x". The scanners and the stored
            // directory map then see the cloned paths.
            if (StringUtils.isNotBlank(syncRule.getSnapshotPoint())) {
                logger.info("clone snapshot");
                // The snapshot point must contain "@" for the prefix below.
                String cloneDir = cloneDir(syncRule.getSnapshotPoint(), ruleId);
                String cloneCmd[] = new String[]{"zfs", "clone", syncRule.getSnapshotPoint(), cloneDir};
                Utils.execCmd(cloneCmd);
                String prefix = syncRule.getSnapshotPoint().substring(0, syncRule.getSnapshotPoint().indexOf("@"));
                List<String> snapshotSource = rule.getSource();
                for (int i = 0; i < snapshotSource.size(); i++) {
                    snapshotSource.set(i, snapshotSource.get(i).replace(prefix, cloneDir));
                }
            }


            // 进入扫描比较主流程
            rule.setScanComplete(false);
            List<String> source = rule.getSource();
            List<String> dest = rule.getDest();
            Thread scanThread;
            // Only a listing rule whose source storage type starts with "cos" uses the object
            // listing scanner; every other rule scans the source side (true flag) with the shared
            // inserter.
            if (syncRule.getRuleType() == RULE_TYPE_LISTING &&
                    rule.getSrcStorage().getStorageType().startsWith("cos")) {
                scanThread = new Thread(new ScanObjectListingThread(rule, startFlag), "scan-" + rule.getRuleId());
            } else {
                scanThread = new Thread(new ScanThread(rule, true, initExecResult.getId(),
                        startFlag, ruleDbInserter), "scan-" + rule.getRuleId());
            }
            // The transfer thread gets the same exec id, start flag and inserter as the scanner,
            // so both report into one result.
            Thread tranThread = new Thread(new CompareAndTranThread(rule, initExecResult.getId(),
                    startFlag, ruleDbInserter), "tran-" + rule.getRuleId());
            scanThread.start();
            tranThread.start();

            Thread orphanFileScanThread = null;
            // Polls until both workers have exited; each pass sleeps one second, so timeCount
            // counts roughly seconds.
            while (scanThread.isAlive() || tranThread.isAlive()) {
                try {
                    Thread.sleep(1000);
                    double degree;
                    // Compare-only rules measure progress by files: 30 skipped, 10 different and
                    // 10 missing out of 200 scanned gives 25. Others measure bytes: 400
                    // transferred plus 100 skipped out of 1000 gives 50. A zero denominator gives
                    // 0.
                    if (syncRule.getRuleType() == RULE_TYPE_COMPARE_ONLY) {
                        if (ruleStatus.getScanFileCount().doubleValue() == 0) {
                            degree = 0;
                        } else {
                            degree = (ruleStatus.getSkipFileCount().doubleValue() + ruleStatus.getDiffFileCount().doubleValue() +
                                    ruleStatus.getMissFileCount().doubleValue()) * 100 / ruleStatus.getScanFileCount().doubleValue();
                        }
                    } else {
                        if (ruleStatus.getTotalBytes().get() == 0) {
                            degree = 0;
                        } else {
                            degree = (ruleStatus.getTranBytes().get() + ruleStatus.getSkipBytes().get()) * 100.0 / ruleStatus.getTotalBytes().doubleValue();
                        }
                    }
                    // Capped so the reported progress never exceeds 100.
                    if (degree > 100) {
                        degree = 100;
                    }
                    ruleStatus.setProgress(degree);
                    if (bw != null) {
                        long bandwidth = bw.getBandwidth();
                        if (bandwidth != limit) {
                            limit = bandwidth;
                            BandwidthLimiter.updateLimiter(ruleId, bandwidth);
                        }
                    }
                    // Traffic is sent on ticks 10, 20 and so on. At tick 300 the status is logged
                    // and the counter reset to 0, and the finally step makes it 1, so the cycle
                    // repeats every 300 ticks.
                    if (timeCount > 0 && timeCount % 10 == 0) {
                        com.i2.dtov2.common.Utils.sendTraffic(com.i2.dtov2.common.Utils.buildTrafficStr(rule));
                    }
                    if (timeCount >= 300) {
                        logger.info(rule.getRuleId() + rule.getStatus().toString());
                        timeCount = 0;
                    }
                } catch (InterruptedException e) {
                    // An interrupt becomes a RuntimeException that the outer catch turns into a
                    // failed run; the worker threads themselves are not stopped here.
                    throw new RuntimeException(e);
                } finally {
                    timeCount++;
                }
            }
            logger.info(rule.getRuleId() + rule.getStatus().toString());

            if (StringUtils.isNotBlank(syncRule.getSnapshotPoint())) {
                // The same name as at clone time, so it destroys exactly the clone created above.
                String cloneDir = cloneDir(syncRule.getSnapshotPoint(), ruleId);
                String cloneCmd[] = new String[]{"zfs", "destroy", cloneDir};
                Utils.execCmd(cloneCmd);
            }

            //扫描目的仓库
            if (syncRule.getOrphan() == RULE_ORPHAN_DELETE_CONFIRM || syncRule.getOrphan() == RULE_ORPHAN_DELETE_DIRECT) {
                // Orphan scanning runs only after the main threads end, scans the destination side
                // (false flag) and always uses a fresh start flag. The loop waits for it, and
                // errors from sleeping are logged without leaving the loop.
                orphanFileScanThread = new Thread(new ScanThread(rule, false, initExecResult.getId(),
                        START_FLAG_START, ruleDbInserter), "orphanScan-" + rule.getRuleId());
                orphanFileScanThread.start();
            }
            while (orphanFileScanThread != null && orphanFileScanThread.isAlive()) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            // The encryption cache entry is keyed by password, mode and type together, and it is
            // dropped only when either side is encrypted.
            if (rule.getSrcEncrypt() > 0 || rule.getTargetEncrypt() > 0) {
                WriteParams writeParams = Utils.createWriteParams(rule, "", "", "");
                EncryptUtils.removeCache(rule.getEncryptPass() + writeParams.getEncryptMode() + writeParams.getEncryptType());
            }
            MetaUtils.cleanupTranMetaFile(rule.getRuleId());
            // A run that was not stopped finishes as done for a manual rule or idle for a
            // scheduled one, unless its stop reason is the exception reason, which makes it
            // failed.
            if (ruleStatus.getStatus() != RULE_STATUS_STOP) {
                if (ruleStatus.getStopReason() != STOP_REASON_STOP_BECAUSE_OF_EXCEPTION) {
                    if (rule.getPolicyType() == SCHEDULER_TYPE_MANUALLY) {
                        ruleStatus.setStatus(RULE_STATUS_FINISH);
                    } else {
                        ruleStatus.setStatus(RULE_STATUS_IDLE);
                    }
                    ruleStatus.setStopReason(STOP_REASON_FINISH);
                    logger.info("Sync task finish {}, id: {}", rule.getName(), ruleId);
                } else {
                    ruleStatus.setStatus(RULE_STATUS_EXCEPTION);
                    logger.warn("Sync task finish with errors {}, id: {}", rule.getName(), ruleId);
                }
            } else {
                logger.info("Sync task stop {}, id: {}", rule.getName(), ruleId);
                // A stopped run saves the source items still queued, so a later resume can pick
                // them up; a failed save is only logged.
                Collection<I2DtoFileStatus> srcQueue = MemoryQueueManager.getInstance().getSrcQueue(rule.getRuleId());
                if (srcQueue != null) {
                    try {
                       MetaUtils.writeNeedTranFile(rule.getRuleId(), srcQueue);
                    } catch (IOException e) {
                        logger.error("failed to save cache");
                        logger.error(e.getLocalizedMessage(), e);
                    }
                }
            }
            // Both queues are cleared in every branch above, after any save, so the next run
            // starts with empty queues.
            MemoryQueueManager.getInstance().clearSrc(rule.getRuleId());
            MemoryQueueManager.getInstance().clearDst(rule.getRuleId());
            long tranBytes = ruleStatus.getTranBytes().get();
            if (Utils.isCluster()) {
                AbstractMap.SimpleEntry<Lock, String> lock = null;
                try {
                    // The etcd lock serialises updates of the running total across nodes; if
                    // taking the lock throws, this run's bytes are not added and only the error is
                    // logged.
                    lock = EtcdUtils.getDistributedLock(ETCD_LOCK_TRAN_BYTES);
                    TranBytesUtil.addTranBytes(tranBytes);
                } catch (Exception e) {
                    logger.error("failed to add tran bytes");
                    logger.error(e.getLocalizedMessage(), e);
                } finally {
                    if (lock != null) {
                        EtcdUtils.unlockDistributedLock(lock, ETCD_LOCK_TRAN_BYTES);
                    }
                }
            } else {
                TranBytesUtil.addTranBytes(tranBytes);
            }
            logger.info("add bytes to license: {}", tranBytes);
            ExecResult execResult = new ExecResult(ruleStatus.getDiffFileCount().get(), ruleStatus.getMissFileCount().get(),
                    ruleStatus.getSkipFileCount().get(), ruleStatus.getScanFileCount().get());
            execResult.setTranCount(ruleStatus.getTranFileCount().get());
            execResult.setFailCount(ruleStatus.getFailCount().get());
            execResult.setTotalBytes(ruleStatus.getTotalBytes().get());
            execResult.setTranBytes(ruleStatus.getTranBytes().get());
            execResult.setSkipBytes(ruleStatus.getSkipBytes().get());
            // Start and finish times are stored in seconds, while the status keeps milliseconds.
            execResult.setStartTime(ruleStatus.getStartTime() / 1000);
            execResult.setFinishTime(System.currentTimeMillis() / 1000);
            execResult.setStopReason(ruleStatus.getStopReason());
            execResult.setRuleId(rule.getRuleId());
            execResult.setDetailUuid(rule.getRuleId());
            execResult.setBucketLogScanTime(rule.getStatus().getBucketLogScanTime());
            execResult.setLastStartTime(rule.getStatus().getLastStartTime());
            // For sources [a, b] and destinations [x, y] this builds "{a=x;b=y}"; the last ";" is
            // dropped before the brace. Destinations need at least as many entries as sources.
            StringBuilder dirMap = new StringBuilder("{");
            execResult.setId(initExecResult.getId());
            for (int i = 0; i < source.size(); i++) {
                dirMap.append(source.get(i)).append("=").append(dest.get(i)).append(";");
            }
            dirMap.deleteCharAt(dirMap.length() - 1);
            dirMap.append("}");
            execResult.setDirMap(dirMap.toString());
            // Each pair of backslashes in the exclusion list's text becomes a single backslash.
            execResult.setExDir(rule.getExList().toString().replace("\\\\", "\\"));

            // Overwrites the placeholder row inserted at the start, since the id was copied into
            // this result.
            ExecResultDao.getInstance().updateById(execResult, ruleId);
            ruleDbInserter.insertResult();
            com.i2.dtov2.common.Utils.sendTraffic(com.i2.dtov2.common.Utils.buildTrafficStr(rule));
            com.i2.dtov2.common.Utils.sendStatistics(com.i2.dtov2.common.Utils.buildStatisticsStr(rule));
            BandwidthLimiter.removeLimiter(ruleId);

            // No archive inserter is returned for some rules, and then nothing is archived at the
            // end.
            ArchiveDbInserter archiveInserter = ArchiveDbInserter.getInstance(rule);
            if (archiveInserter != null) {
                archiveInserter.archiveFinish(rule);
            }

            if (Utils.isCluster()) {
                rule.setEncryptPassTemp("");
                // A failed write of the finished rule is logged; it does not fail the run.
                try {
                    EtcdUtils.putRule(rule, false);
                } catch (Exception e) {
                    logger.error("failed to put the rule to etcd");
                }
                // Manual or failed rules, but never stopped ones, are unlocked, removed from the
                // local cache and subtract one from the rule count. The cache flag is re-read from
                // the rule manager's copy of the status.
                if ((rule.getPolicyType() == SCHEDULER_TYPE_MANUALLY ||
                        rule.getStatus().getStatus() == RULE_STATUS_EXCEPTION) && rule.getStatus().getStatus() != RULE_STATUS_STOP) {
                    try {
                        EtcdUtils.unlockRule(ruleId);
                        RuleManager.getInstance().delRuleFromCacheOnly(ruleId,
                                RuleManager.getInstance().getRule(ruleId).getStatus().getStatus() == RULE_STATUS_EXCEPTION);
                        EtcdUtils.getRuleCount().decrementAndGet();
                    } catch (Exception e) {
                        logger.error("failed to unlock rule");
                        logger.error(e.getLocalizedMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure clears this rule's queues, records 67 as both status and stop reason and
            // destroys a snapshot clone. The exception is logged, not rethrown.
            if (rule != null) {
                MemoryQueueManager.getInstance().clearSrc(rule.getRuleId());
                MemoryQueueManager.getInstance().clearDst(rule.getRuleId());
                if (rule.getStatus() != null) {
                    rule.getStatus().setStatus(RULE_STATUS_EXCEPTION);
                    rule.getStatus().setStopReason(STOP_REASON_STOP_BECAUSE_OF_EXCEPTION);
                }
                if (rule instanceof SyncRule && StringUtils.isNotBlank(((SyncRule) rule).getSnapshotPoint())) {
                    // A failed run destroys its snapshot clone too, named as at clone time.
                    Utils.execCmd(new String[]{"zfs", "destroy", cloneDir(((SyncRule) rule).getSnapshotPoint(), rule.getRuleId())});
                }
            }
            // The error is logged here and not rethrown, so Quartz sees the job end normally.
            logger.error(e.getMessage(), e);
        } finally {
            // Runs after success and failure alike: it marks the stop as complete, drops the
            // decrypted password and, for a periodic or cycle rule that failed, cancels its
            // scheduler entry.
            if (rule != null) {
                if (rule.getStatus() != null) {
                    rule.getStatus().setStopCompletion(true);
                }
                rule.setEncryptPassTemp(null);
                if ((rule.getPolicyType() == SCHEDULER_TYPE_PERIODIC ||
                        rule.getPolicyType() == SCHEDULER_TYPE_CYCLE) &&
                        rule.getStatus() != null && rule.getStatus().getStopReason() == STOP_REASON_STOP_BECAUSE_OF_EXCEPTION) {
                    try {
                        TaskScheduler.getInstance().cancelScheduler(rule.getRuleId());
                    } catch (SchedulerException e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * The clone's name: the snapshot point up to and including its first "/", plus the rule id.
     * For example, "pool/data@s1" with rule "r1" gives "pool/r1".
     */
    private static String cloneDir(String snapshotPoint, String ruleId) {
        // When the snapshot point has no "/", indexOf gives -1 and the clone name is just the rule
        // id.
        return snapshotPoint.substring(0, snapshotPoint.indexOf("/") + 1) + ruleId;
    }
}
