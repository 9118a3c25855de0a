/*
 * Exercises the sync engine in-process through RuleManager. Each test builds a rule from
 * request-style JSON with syncRule and starts it with run. run waits until the scheduler is idle
 * and the rule reports stop completion, then returns the newest ExecResult row. The test checks
 * that row, the files or S3 objects written, and the per-run records. Files live under base, a
 * folder unique to this run inside the install, and every rule id carries System.nanoTime so rules
 * and result tables never collide across tests. Tests that change system.conf or dtoreg.conf put
 * the file back and reload it in finally.
 */
package com.i2.dtov2.manager;

import static com.i2.AgentRpc.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.i2.AgentRpc;
import com.i2.TestInstall;
import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.param.RecordParam;
import com.i2.dto.param.RevertRecordParam;
import com.i2.dto.security.AESTools;
import com.i2.dto.security.CertTools;
import com.i2.dtov2.common.exception.RuleAlreadyExistsException;
import com.i2.dtov2.common.exception.RuleNotExistsException;
import com.i2.dtov2.common.exception.RuleStatusException;
import com.i2.dtov2.data.clickhouse.ClickHouseMybatisUtils;
import com.i2.dtov2.data.dao.ArchiveRecordDao;
import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.data.dao.ScanResultDao;
import com.i2.dtov2.data.sql.dao.OrphanFileSqlDao;
import com.i2.dtov2.data.sql.dao.RevertRecordSqlDao;
import com.i2.dtov2.jsonrpc.server.JsonRpcHandlerImpl;
import com.i2.dtov2.mode.ExecResult;
import com.i2.dtov2.mode.ScanResult;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.DownloadRule;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.scheduler.TaskScheduler;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.dtov2.tran.RevertFileThread;
import com.i2.util.SyncConfig;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;


import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rules added, started and stopped through RuleManager as the RPC handler does, with the local
 * disk and S3 (bash bin/hosts.sh s3) as source and target; the archive test also needs ClickHouse
 * (bash bin/hosts.sh clickhouse).
 */
class SyncEngineTest {
    private static final String BUCKET = "bkt1";
    private static StorageConfig s3;
    private static StorageConfig local;
    private static File base;
    private static final RuleManager RM = RuleManager.getInstance();

    @BeforeAll
    static void setUp() throws Exception {
        TestInstall.init();
        CertTools.initTmpCert(Utils.getSecurityPath(), false);
        base = new File(Utils.getInstallPath(), "engine" + System.nanoTime());
        s3 = new StorageConfig();
        s3.setStorageType("s3");
        s3.setEndpoint("https://127.0.0.1:4568");
        s3.setAccesskey("S3RVER");
        // The secret key is set in encrypted form, and SSL verification is turned off for the
        // HTTPS endpoint on 127.0.0.1.
        s3.setSecretkey(AESTools.encryptAES256("S3RVER"));
        s3.setSslVerify("false");
        s3.setPartsize("5");
        s3.setStoUuid("engine-s3");
        local = new StorageConfig();
        local.setStorageType("localfs");
        local.setPartsize("50");
        local.setStoUuid("engine-local");
    }

    private static File write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return file;
    }

    /** A rule built from request-style JSON, as syncrule_add does with params.toJavaObject. */
    private static SyncRule syncRule(String id, String src, String dest, StorageConfig from, StorageConfig to, String extra) {
        JSONObject p = JSON.parseObject("{\"enable\":1,\"ruleType\":0,\"exList\":[],\"compareType\":2,\"orphan\":0,"
                + "\"attrsync\":0,\"tranThreadNum\":2,\"filterType\":0,\"appDBUpEnable\":0,\"policyType\":0,\"policyStr\":\"\"}");
        // Keys in extra override the defaults. The id, name, paths and storages are set
        // afterwards, so extra cannot change them.
        p.putAll(JSON.parseObject(extra));
        p.put("ruleId", id);
        p.put("name", "n-" + id);
        p.put("source", List.of(src));
        p.put("dest", List.of(dest));
        // JSON.toJSON turns each StorageConfig into JSON so that toJavaObject can read the whole
        // rule back in one pass.
        p.put("srcStorage", JSON.toJSON(from));
        p.put("targetStorage", JSON.toJSON(to));
        return p.toJavaObject(SyncRule.class);
    }

    /** Starts the rule and waits for the run to end; returns the run's result row. */
    private static ExecResult run(String id, int startFlag) throws Exception {
        RM.startRule(id, startFlag);
        awaitEnd(id);
        return lastResult(id);
    }

    private static void awaitEnd(String id) throws Exception {
        // Both conditions must hold: the scheduler no longer executing the rule and the rule's
        // status reporting stop completion.
        waitFor("run of " + id + " ended", 120,
                () -> !TaskScheduler.getInstance().isExecuting(id) && RM.getRule(id).getStatus().isStopCompletion());
    }

    private static ExecResult lastResult(String id) {
        // The highest id is the newest run, and a rule with no rows throws instead of returning
        // null.
        return ExecResultDao.getInstance().getListByRuleId(id).stream().max(Comparator.comparing(ExecResult::getId)).orElseThrow();
    }

    private static String s3Text(String key) throws Exception {
        StorageOperator op = StorageOperatorPool.getInstance().getStorageOperator(s3);
        // The stream is closed by the try block, and the operator goes back to the pool in
        // finally, even when the read fails.
        try (InputStream in = op.open(BUCKET, key).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(op);
        }
    }

    private static boolean s3Exists(String key) {
        StorageOperator op = StorageOperatorPool.getInstance().getStorageOperator(s3);
        try {
            return op.doesObjectExist(BUCKET, key);
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(op);
        }
    }

    @Test
    void copiesTreeWithFiltersAndSkipsUnchangedUnderEachCompareType() throws Exception {
        File src = new File(base, "tree");
        write(new File(src, "a.txt"), "alpha");
        write(new File(src, "b.log"), "bravo bravo");
        write(new File(src, "sub/c.txt"), "charlie");
        write(new File(src, "skip/d.txt"), "excluded folder");
        write(new File(src, "e.tmp"), "excluded suffix");
        new File(src, "empty").mkdirs();
        File old = write(new File(src, "old.txt"), "too old");
        // A fixed old modification time; the test expects the date filter to leave old.txt out.
        Files.setLastModifiedTime(old.toPath(), FileTime.fromMillis(946684800000L));
        String prefix = "tree" + System.nanoTime();
        String id = "copy" + System.nanoTime();
        // The test expects exList to keep skip/ out, filterType 2 with tmp to keep e.tmp out, and
        // the date filter to keep old.txt out.
        RM.addRule(syncRule(id, src.getPath(), BUCKET + ":/" + prefix, local, s3,
                "{\"exList\":[\"" + new File(src, "skip").getPath() + "\"],\"filterType\":2,\"filterStr\":\"tmp\","
                        + "\"dateFilterType\":1,\"dateFilterStr\":\"2020-01-01 00:00:00\"}"));

        ExecResult first = run(id, 1);
        assertEquals("alpha", s3Text(prefix + "/a.txt"));
        assertEquals("bravo bravo", s3Text(prefix + "/b.log"));
        assertEquals("charlie", s3Text(prefix + "/sub/c.txt"));
        assertFalse(s3Exists(prefix + "/skip/d.txt"));
        assertFalse(s3Exists(prefix + "/e.tmp"));
        assertFalse(s3Exists(prefix + "/old.txt"));
        assertTrue(s3Exists(prefix + "/empty/"), "an empty folder lands as a folder key");
        assertEquals(0, first.getStopReason());
        // Three files remain: a.txt, b.log and sub/c.txt. Their sizes, 5 + 11 + 7, give the 23
        // bytes sent, and the empty folder is not part of the scan count.
        assertEquals(3, first.getScanCount());
        assertEquals(3, first.getMissCount());
        assertEquals(3, first.getTranCount());
        assertEquals(23, first.getTranBytes());
        assertEquals(3, ScanResultDao.getInstance().countByType("miss", id, first.getId().intValue()));
        // 64 is the status expected after a clean manual run.
        assertEquals(64, RM.getRule(id).getStatus().getStatus());

        // The first run used compareType 2 from the defaults. Each of types 1 to 4 must now skip
        // all three unchanged files.
        for (int compareType = 1; compareType <= 4; compareType++) {
            SyncRule rule = (SyncRule) RM.getRule(id);
            rule.setCompareType(compareType);
            RM.modifyRule(rule);
            long lastStart = rule.getStatus().getStartTime();
            ExecResult again = run(id, 1);
            // The new run's lastStartTime must equal the start time read before it, so each run
            // passes its start time on.
            assertEquals(lastStart, RM.getRule(id).getStatus().getLastStartTime(), "the previous run's start");
            assertEquals(0, again.getTranCount(), "compareType " + compareType);
            assertEquals(3, again.getSkipCount(), "compareType " + compareType);
        }
        // a changed file is sent again
        SyncRule rule = (SyncRule) RM.getRule(id);
        rule.setCompareType(1);
        RM.modifyRule(rule);
        write(new File(src, "a.txt"), "alpha two");
        // With compareType 1, only the rewritten a.txt is sent again, giving one transfer.
        assertEquals(1, run(id, 1).getTranCount());
        assertEquals("alpha two", s3Text(prefix + "/a.txt"));
    }

    @Test
    void namesRepeatingTheRootOrTheFileNameKeepTheirFolders() throws Exception {
        // a file named as its folder, sent to the key p/p/p under the source root p/
        String p = "n" + System.nanoTime();
        File src = new File(base, "rep");
        // With p = n42, the file is rep/n42/n42 and its key becomes n42/n42/n42 in the bucket.
        write(new File(src, p + "/" + p), "nested");
        String up = "up" + p;
        RM.addRule(syncRule(up, src.getPath(), BUCKET + ":/" + p, local, s3, "{}"));
        ExecResult sent = run(up, 1);
        ScanResult upRecord = ScanResultDao.getInstance().pageSelectByType("miss", 0, 10, up, sent.getId().intValue()).get(0);
        // The record keeps only the folder part: the source root plus p, and the destination
        // prefix plus p. Neither drops a p that repeats the root or the file name.
        assertEquals(new File(src, p).getPath() + "/", upRecord.getSrcDir());
        assertEquals(BUCKET + ":/" + p + "/" + p + "/", upRecord.getDestDir());

        File target = new File(base, "rep-t");
        String down = "down" + p;
        RM.addRule(syncRule(down, BUCKET + ":/" + p, target.getPath(), s3, local, "{}"));
        ExecResult back = run(down, 1);
        // The download reverses the path and writes rep-t/p/p with the same text.
        assertEquals("nested", FileUtils.readFileToString(new File(target, p + "/" + p), StandardCharsets.UTF_8));
        ScanResult downRecord = ScanResultDao.getInstance().pageSelectByType("miss", 0, 10, down, back.getId().intValue()).get(0);
        assertEquals(BUCKET + ":/" + p + "/" + p + "/", downRecord.getSrcDir());
        assertEquals(new File(target, p).getPath() + "/", downRecord.getDestDir());
    }

    @Test
    void md5CheckKeepsPlainCopiesAndFailsBytesThatDifferFromTheListedChecksum() throws Exception {
        File conf = new File(Utils.getConfPath(), "system.conf");
        String saved = conf.exists() ? Files.readString(conf.toPath()) : null;
        // check_md5=1 is appended to whatever system.conf held and then loaded; finally puts the
        // old file back and reloads it.
        Files.writeString(conf.toPath(), (saved == null ? "" : saved + "\n") + "check_md5=1\n");
        SystemConfig.loadSystemProperty();
        try {
            // a local source has no listed checksum, so its copy stands
            File src = new File(base, "md5");
            write(new File(src, "sub/f.txt"), "first");
            String id = "md5" + System.nanoTime();
            RM.addRule(syncRule(id, src.getPath(), new File(base, "md5-l").getPath(), local, local, "{\"fileRecord\":1}"));
            ExecResult copied = run(id, 1);
            assertEquals(0, copied.getStopReason());
            assertEquals(1, copied.getTranCount());

            // the object changes after a failed run listed it; its retry reads bytes of another MD5
            String up = "up" + id;
            RM.addRule(syncRule(up, src.getPath(), BUCKET + ":/" + id, local, s3, "{}"));
            run(up, 1);
            File target = new File(base, "md5-t");
            // A plain file named sub, where the download needs a folder, makes the first download
            // fail with 67.
            write(new File(target, "sub"), "in the way");
            String down = "down" + id;
            RM.addRule(syncRule(down, BUCKET + ":/" + id, target.getPath(), s3, local, "{\"fileRecord\":1,\"tranThreadNum\":1}"));
            assertEquals(67, run(down, 1).getStopReason());
            // The source changes and is uploaded again, so the object's bytes no longer match the
            // checksum listed by the failed run.
            write(new File(src, "sub/f.txt"), "second");
            run(up, 1);
            FileUtils.forceDelete(new File(target, "sub"));
            // Start flag 3 retries the failed file. Nothing is written, one failure is counted and
            // the stop reason is 67 again.
            ExecResult retried = run(down, 3);
            assertFalse(new File(target, "sub/f.txt").exists());
            assertEquals(0, retried.getTranCount());
            assertEquals(67, retried.getStopReason());
            assertEquals(1, retried.getFailCount());
        } finally {
            if (saved == null) {
                Files.deleteIfExists(conf.toPath());
            } else {
                Files.writeString(conf.toPath(), saved);
            }
            SystemConfig.loadSystemProperty();
        }
    }

    @Test
    void stopThenContinueFinishesAndBandwidthLimitSlows() throws Exception {
        File src = new File(base, "slow");
        // Twelve copies of the same 64 KiB random block; seed 1 makes the bytes repeatable.
        byte[] data = new byte[64 * 1024];
        new Random(1).nextBytes(data);
        for (int i = 0; i < 12; i++) {
            FileUtils.writeByteArrayToFile(new File(src, "f" + i + ".bin"), data);
        }
        File fast = new File(base, "fast-t");
        String fastId = "fast" + System.nanoTime();
        RM.addRule(syncRule(fastId, src.getPath(), fast.getPath(), local, local, "{}"));
        long t0 = System.currentTimeMillis();
        run(fastId, 1);
        // The unlimited local copy of the same files gives the baseline time.
        long unlimited = System.currentTimeMillis() - t0;

        // 768 KiB at 128 KiB/s take about 6 s, stop and continue included
        File target = new File(base, "slow-t");
        String id = "slow" + System.nanoTime();
        // The bandwidth limit of 128 applies with a single transfer thread.
        RM.addRule(syncRule(id, src.getPath(), target.getPath(), local, local, "{\"bw\":\"128\",\"tranThreadNum\":1}"));
        t0 = System.currentTimeMillis();
        RM.startRule(id, 1);
        // A second start while the rule is running is refused.
        assertThrows(RuleStatusException.class, () -> RM.startRule(id, 1));
        long deadline = System.currentTimeMillis() + 30_000;
        // Waits for three transferred files, with a 30-second limit, so the stop lands mid-run.
        while (RM.getRule(id).getStatus().getTranFileCount().get() < 3) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        RM.stopRule(id);
        long limited = System.currentTimeMillis() - t0;
        assertTrue(RM.getRule(id).getStatus().isStopCompletion());
        // Once stopRule returns, stop completion is set and the status is 0; another stop is
        // refused with exception type 1.
        assertEquals(0, RM.getRule(id).getStatus().getStatus());
        RuleStatusException stopped = assertThrows(RuleStatusException.class, () -> RM.stopRule(id));
        assertEquals(1, stopped.getType());
        int done = target.list().length;
        assertTrue(done < 12, "stopped after " + done + " files");

        t0 = System.currentTimeMillis();
        // Start flag 2 continues the stopped run, and the time spent here is added to the limited
        // total.
        ExecResult rest = run(id, 2);
        limited += System.currentTimeMillis() - t0;
        for (int i = 0; i < 12; i++) {
            assertArrayEquals(data, Files.readAllBytes(new File(target, "f" + i + ".bin").toPath()), "f" + i);
        }
        assertEquals(0, rest.getStopReason());
        assertEquals(12, rest.getScanCount());
        // Files finished before the stop may be skipped rather than sent, so only the sum must
        // reach 12.
        assertEquals(12, rest.getTranCount() + rest.getSkipCount());
        // The limited total covers both phases, and it must exceed twice the unlimited baseline.
        assertTrue(limited > 2 * unlimited, "limited " + limited + " ms, unlimited " + unlimited + " ms");
    }

    @Test
    void failedFilesAreRecordedAndRetrySendsThem() throws Exception {
        File src = new File(base, "retry");
        write(new File(src, "ok.txt"), "fine");
        write(new File(src, "sub/blocked.txt"), "later");
        File target = new File(base, "retry-t");
        // a plain file where the folder must go makes the write fail
        write(new File(target, "sub"), "in the way");
        String id = "retry" + System.nanoTime();
        RM.addRule(syncRule(id, src.getPath(), target.getPath(), local, local, "{\"tranThreadNum\":1}"));
        ExecResult failed = run(id, 1);
        // 67 is expected both as the run's stop reason and as the rule's status after one failed
        // file.
        assertEquals(67, failed.getStopReason());
        assertEquals(1, failed.getFailCount());
        assertEquals(67, RM.getRule(id).getStatus().getStatus());
        assertEquals(1, ScanResultDao.getInstance().countFailFile(id, failed.getId().intValue()));

        FileUtils.forceDelete(new File(target, "sub"));
        // Flag 3 retries only the recorded failure: one transfer, no failures and stop reason 0,
        // and ok.txt is not sent again.
        ExecResult retried = run(id, 3);
        assertEquals("later", FileUtils.readFileToString(new File(target, "sub/blocked.txt"), StandardCharsets.UTF_8));
        assertEquals(1, retried.getTranCount());
        assertEquals(0, retried.getFailCount());
        assertEquals(0, retried.getStopReason());
    }

    @Test
    void orphanScanRecordsOrphansAndMode2DeletesThem() throws Exception {
        File src = new File(base, "orph");
        write(new File(src, "keep.txt"), "keep");
        File target = new File(base, "orph-t");
        File orphan = write(new File(target, "gone/orphan.txt"), "no source");
        String id = "orphan" + System.nanoTime();
        // With orphan 1, target files that have no source are recorded but kept.
        RM.addRule(syncRule(id, src.getPath(), target.getPath(), local, local, "{\"orphan\":1}"));
        run(id, 1);
        // The orphan is recorded for the run, with its file name.
        assertEquals(1, OrphanFileSqlDao.getInstance().countByLastExecId(id));
        assertEquals("orphan.txt", OrphanFileSqlDao.getInstance().pageSelectByLastExecId(id, 0, 10).get(0).getFileName());
        assertTrue(orphan.exists());
        // syncrule_orphan_del deletes the recorded orphans from the local target
        new JsonRpcHandlerImpl().syncrule_orphan_del(new JSONObject().fluentPut("ruleId", id)
                .fluentPut("synchost_uuid", SyncConfig.getConfigMap().get("synchost_uuid")).fluentPut("cc_uuid", SyncConfig.getConfigMap().get("cc_uuid")));
        assertFalse(orphan.exists());
        write(orphan, "no source");

        SyncRule rule = (SyncRule) RM.getRule(id);
        // With orphan 2 the run deletes the orphan itself; keep.txt stays, and one orphan is still
        // recorded for the last run.
        rule.setOrphan(2);
        RM.modifyRule(rule);
        run(id, 1);
        assertFalse(orphan.exists());
        assertTrue(new File(target, "keep.txt").exists());
        assertEquals(1, OrphanFileSqlDao.getInstance().countByLastExecId(id));
    }

    @Test
    void archiveMovesFilesRecordsRowsAndRevertBringsThemBack() throws Exception {
        File conf = new File(Utils.getConfPath(), "dtoreg.conf");
        // settings another test left stay; the archive database is added for this test only
        String saved = conf.exists() ? Files.readString(conf.toPath()) : null;
        // The archive database settings are appended to dtoreg.conf, and SyncConfig and the
        // ClickHouse layer are reloaded both here and in finally.
        Files.writeString(conf.toPath(), (saved == null ? "" : saved + "\n")
                + "archive_db_host=127.0.0.1\narchive_db_port=8123\narchive_db_name=engine_test\n");
        SyncConfig.getInstance().reinit();
        ClickHouseMybatisUtils.reset();
        try {
            File src = new File(base, "arch");
            File a = write(new File(src, "a.txt"), "archive me");
            String prefix = "arch" + System.nanoTime();
            String id = "archive" + System.nanoTime();
            // With archiveFlag 1 and archiveDays 0, the test expects a.txt to be archived on this
            // very run: present in S3 and gone from the source.
            RM.addRule(syncRule(id, src.getPath(), BUCKET + ":/" + prefix, local, s3,
                    "{\"archiveFlag\":1,\"archiveDays\":0,\"archiveType\":0,\"timeType\":4}"));
            ExecResult result = run(id, 1);
            assertEquals(1, result.getTranCount());
            assertFalse(a.exists());
            assertEquals("archive me", s3Text(prefix + "/a.txt"));

            String year = String.valueOf(LocalDateTime.now().getYear());
            RecordParam param = new RecordParam();
            param.setFileName("a.txt");
            param.setSrcPath(src.getPath() + "/");
            // Archive rows are looked up with the current year as the data source, and the source
            // folder ends in a slash.
            List<ArchiveRecord> rows = ArchiveRecordDao.getInstance().listByParam(year, param, 1);
            assertEquals(1, rows.size());
            assertEquals(BUCKET + ":/" + prefix + "/", rows.get(0).getDestPath());
            // A direct ClickHouse HTTP query confirms one row with this dest_path in
            // engine_test.archive_record.
            String sql = "SELECT count() FROM engine_test.archive_record WHERE dest_path = '" + BUCKET + ":/" + prefix + "/'";
            try (InputStream in = new URL("http://127.0.0.1:8123/?query=" + URLEncoder.encode(sql, StandardCharsets.UTF_8)).openStream()) {
                assertEquals("1", new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            }

            List<Long> ids = new ArrayList<>(List.of(rows.get(0).getId()));
            // run() is called directly, so the revert finishes on this thread before the checks.
            new RevertFileThread(year, ids).run();
            assertEquals("archive me", FileUtils.readFileToString(a, StandardCharsets.UTF_8));
            RevertRecordParam revertParam = new RevertRecordParam();
            revertParam.setDataSource(year);
            revertParam.setFileName("a.txt");
            revertParam.setSrcPath(src.getPath() + "/");
            // The revert is recorded too, and is found by year, file name and source folder.
            assertEquals(1, RevertRecordSqlDao.getInstance().getCountByParam(revertParam));
        } finally {
            if (saved == null) {
                Files.deleteIfExists(conf.toPath());
            } else {
                Files.writeString(conf.toPath(), saved);
            }
            SyncConfig.getInstance().reinit();
            ClickHouseMybatisUtils.reset();
        }
    }

    private static String rsaWrap(String secret) throws Exception {
        // The client is used only to wrap a secret with the keys in the local security folder, so
        // port 0 is passed and no call is made.
        return new AgentRpc(0, Utils.getSecurityPath()).rsa(secret);
    }

    @Test
    void encryptedAndCompressedUploadsComeBackThroughDownloadRules() throws Exception {
        File src = new File(base, "zip");
        write(new File(src, "doc.txt"), "zip me ".repeat(100));
        write(new File(src, "sub/note.txt"), "note");
        for (String mode : new String[]{"compress", "encrypt"}) {
            String prefix = mode + System.nanoTime();
            // compress sets targetCompress. encrypt sets targetEncrypt with a password that
            // rsaWrap wraps and that is unique per prefix.
            String extra = mode.equals("compress") ? "{\"targetCompress\":1}"
                    : "{\"targetEncrypt\":1,\"encryptPass\":\"" + rsaWrap("pass-" + prefix) + "\"}";
            String up = "up" + prefix;
            RM.addRule(syncRule(up, src.getPath(), BUCKET + ":/" + prefix, local, s3, extra));
            assertEquals(2, run(up, 1).getTranCount());
            // In both modes doc.txt is expected in the bucket as doc.txt.dr.zip.
            assertTrue(s3Exists(prefix + "/doc.txt.dr.zip"));

            // The download rule starts from a SyncRule serialized to JSON. It gains srcCompress in
            // both modes, and srcEncrypt plus the same wrapped password for encrypt, before being
            // read as a DownloadRule.
            JSONObject p = JSON.parseObject(JSON.toJSONString(syncRule("down" + prefix, BUCKET + ":/" + prefix,
                    new File(base, "back-" + mode).getPath(), s3, local, "{}")));
            p.put("srcCompress", "1");
            if (mode.equals("encrypt")) {
                p.put("srcEncrypt", 1);
                p.put("encryptPass", rsaWrap("pass-" + prefix));
            }
            DownloadRule down = p.toJavaObject(DownloadRule.class);
            RM.addRule(down);
            ExecResult back = run(down.getRuleId(), 1);
            assertEquals(2, back.getTranCount(), mode);
            // Both files come back with their original names and text.
            assertEquals("zip me ".repeat(100), FileUtils.readFileToString(new File(base, "back-" + mode + "/doc.txt"), StandardCharsets.UTF_8));
            assertEquals("note", FileUtils.readFileToString(new File(base, "back-" + mode + "/sub/note.txt"), StandardCharsets.UTF_8));
        }
        // The compress download rule must appear in the status list for argument 1 but not for 0.
        assertTrue(RM.getAllRuleStatusJson(1).contains("downcompress"));
        assertFalse(RM.getAllRuleStatusJson(0).contains("downcompress"));
    }

    @Test
    void periodicRuleFiresThroughQuartzAndRulesSurviveARestart() throws Exception {
        File src = new File(base, "cron");
        write(new File(src, "tick.txt"), "tick");
        File target = new File(base, "cron-t");
        String id = "cron" + System.nanoTime();
        // a refused schedule keeps no rule
        assertThrows(RuntimeException.class, () -> RM.addRule(syncRule(id, src.getPath(), target.getPath(), local, local,
                "{\"policyType\":1,\"policyStr\":\"not a cron\"}")));
        assertNull(RM.getRule(id));
        // In Quartz's seconds-first cron format, 0/2 * * * * ? fires every two seconds.
        RM.addRule(syncRule(id, src.getPath(), target.getPath(), local, local,
                "{\"policyType\":1,\"policyStr\":\"0/2 * * * * ?\"}"));
        // Adding the same id again throws, whatever paths the new rule has.
        assertThrows(RuleAlreadyExistsException.class, () -> RM.addRule(syncRule(id, "x", "y", local, local, "{}")));
        // The first row in the rule's exec table shows that a scheduled run has begun.
        waitFor("periodic rule fired", 20,
                () -> ExecResultDao.getInstance().checkTableExists(id) && !ExecResultDao.getInstance().getListByRuleId(id).isEmpty());
        awaitEnd(id);
        assertTrue(new File(target, "tick.txt").exists());
        // 65 is the status expected after a scheduled run, unlike 64 after a manual one.
        assertEquals(65, RM.getRule(id).getStatus().getStatus());
        // Disabling before the restart lets the reload show that enable 0 was saved.
        RM.enableOrDisableRule(id, 0);

        // a restart: the cache is emptied and the rules are read back from data/rules.json
        RM.delAllRule();
        assertNull(RM.getRule(id));
        RM.loadLocalRules();
        BaseRule loaded = RM.getRule(id);
        assertNotNull(loaded);
        assertEquals("0/2 * * * * ?", loaded.getPolicyStr());
        assertEquals(0, loaded.getEnable());
        RM.delRule(id);
        // delRule removes the rule from the cache, and the second reload shows it is gone from the
        // saved rules as well.
        assertThrows(RuleNotExistsException.class, () -> RM.startRule(id, 1));
        RM.delAllRule();
        RM.loadLocalRules();
        assertNull(RM.getRule(id));
    }

    @Test
    void snapshotRuleCopiesTheSnapshotThroughAZfsClone() throws Exception {
        // the zfs stand-in (bash bin/hosts.sh zfs) keeps datasets as folders under this root
        String root = System.getenv("ZFS_STUB_ROOT") != null ? System.getenv("ZFS_STUB_ROOT")
                : (System.getenv("HOSTS_DIR") != null ? System.getenv("HOSTS_DIR") : "/tmp/i2dto-hosts") + "/zfs";
        // Without ZFS_STUB_ROOT, the root is HOSTS_DIR/zfs or, if neither is set,
        // /tmp/i2dto-hosts/zfs; each run uses a new pool name.
        String pool = "p" + System.nanoTime();
        File data = new File(root, pool + "/data");
        write(new File(data, "f.txt"), "live");
        // The snapshot copy holds different text from the live file, so the target's content shows
        // which one was read.
        write(new File(data, ".zfs/snapshot/s1/f.txt"), "snap");
        File target = new File(base, "snap-t");
        String id = "snap" + System.nanoTime();
        // snapshotPoint names dataset pool/data and snapshot s1.
        RM.addRule(syncRule(id, data.getPath(), target.getPath(), local, local,
                "{\"snapshotPoint\":\"" + pool + "/data@s1\"}"));
        assertEquals(1, run(id, 1).getTranCount());
        assertEquals("snap", FileUtils.readFileToString(new File(target, "f.txt"), StandardCharsets.UTF_8));
        // No dataset folder named after the rule id may remain under the pool after the run.
        assertFalse(new File(root, pool + "/" + id).exists());
    }
}
