/*
 * Drives v1 sync and download rules through SyncServiceImpl calls and checks their effect on local
 * files, on s3rver objects and on the managers' held rules. init writes a registration file and
 * resets SyncConfig so that the registered storage, inS3 and archiving all use the same endpoint.
 * The tests run in @Order and share state: the service, the work folder, the rules held by
 * SyncTaskManager and DownloadManager, and the rule "v1up" from test 2, which test 5 copies. Every
 * test that starts a rule first restores the traffic counter. A rule is started, awaited until
 * stopped, and then read through the status call.
 */
package com.i2.dto.sync;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.i2.AgentRpc;
import com.i2.TestInstall;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.download.DownloadManager;
import com.i2.dto.download.DownloadTask;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.i2.dto.jsonrpc.SyncServiceImpl;
import com.i2.dto.model.StorageConfig;
import com.i2.dto.model.SyncRule;
import com.i2.dto.security.AESTools;
import com.i2.dto.security.CertTools;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.manager.RuleManager;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;


import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.i2.AgentRpc.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * v1 sync and download rules through the v1 service and its managers, run by the v2 engine against
 * s3rver (bash bin/hosts.sh s3). Every start passes the licence gate, whose counter is set up the
 * way registration sets it up.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class V1RuleTest
{
    /**
     * Sent as synchost_uuid in every call and in the registration file; the service checks it
     * against the registration.
     */
    private static final String SYNCHOST = "v1-host";

    /**
     * Sent as cc_uuid; test 7 shows that a different or missing value is refused.
     */
    private static final String CC = "v1-cc";

    /** Keeps each run's objects apart on the long-lived s3rver. */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    /**
     * One instance for all tests, so rules added in one test are still held in the next.
     */
    private static final SyncServiceImpl service = new SyncServiceImpl();

    private static File work;

    @BeforeAll
    static void init() throws Exception
    {
        // The install must exist before the registration file is written into its conf path.
        TestInstall.init();
        // The v1 calls send no sslVerify, and the s3 host's certificate is self-signed.
        System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
        // Creates the keys that wrap encrypts to and that AESTools uses for the secret stored in
        // the registration file.
        CertTools.initTmpCert(Utils.getSecurityPath(), false);
        Map<String, String> reg = new HashMap<>();
        reg.put("synchost_uuid", SYNCHOST);
        reg.put("cc_uuid", CC);
        reg.put("destType", "s3");
        reg.put("accesskey", "S3RVER");
        // Stored AES-encrypted, as at rest, unlike the RSA-wrapped secret sent in calls.
        reg.put("secretkey", AESTools.encryptAES256("S3RVER"));
        reg.put("endpoint", "https://127.0.0.1:4568");
        reg.put("partsize", "10");
        reg.put("sto_uuid", "v1-s3");
        // The file is written first; reinit and resetMap then make SyncConfig read it, and without
        // them getConfigMap would still hold the earlier settings.
        Utils.saveConf(Utils.getConfPath() + "dtoreg.conf", reg);
        SyncConfig.getInstance().reinit();
        SyncConfig.resetMap();
        work = new File("v1rule");
        // Cleared on every run, so files left by a previous run cannot change the file counts
        // checked below.
        FileUtils.deleteDirectory(work);
        work.mkdirs();
    }

    /** Later test classes in the same JVM find no rules left. */
    @AfterAll
    static void removeRules() throws Exception
    {
        // Stops and deletes every held rule by id, both sync and download, so later classes start
        // with none.
        for (SyncTask task : SyncTaskManager.getInstance().getTasks())
        {
            SyncTaskManager.getInstance().delTask(task.getRule().getRuleId());
        }
        for (DownloadTask task : DownloadManager.getInstance().getTasks())
        {
            DownloadManager.getInstance().delTask(task.getRule().getRuleId());
        }
    }

    /** The counter as registration leaves it on a fresh install. */
    private static void registeredCounter()
    {
        MybatisUtil.initSysConfigDB();
        // zeroBytes puts the counter back to its registered state; test 1 shows that
        // updateTraffic(0) returns true only after this.
        DtoDaoProvider.getInstnace().getSysConfigDao().zeroBytes();
    }

    private static String wrap(String secret) throws Exception
    {
        return new AgentRpc(0, Utils.getSecurityPath()).rsa(secret);
    }

    private static JSONObject params(Object... kv)
    {
        // Both uuids are set first, so pairs in kv can overwrite or, after the call, be removed.
        JSONObject json = new JSONObject();
        json.put("synchost_uuid", SYNCHOST);
        json.put("cc_uuid", CC);
        // kv must hold key-value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // reading the last value.
        for (int i = 0; i < kv.length; i += 2)
        {
            json.put((String) kv[i], kv[i + 1]);
        }
        return json;
    }

    private static JSONObject s3Storage() throws Exception
    {
        // The secret is wrapped afresh on each call, as the control centre sends it.
        return params("storageType", "s3", "accesskey", "S3RVER", "secretkey", wrap("S3RVER"),
                "endpoint", "https://127.0.0.1:4568", "partsize", "10", "sto_uuid", "v1-s3");
    }

    private static JSONObject syncRule(String ruleId, File src, String dest, Object... extra) throws Exception
    {
        // The defaults make a one-way upload rule; the source path ends in a separator and the
        // target is written as bucket:/prefix/.
        JSONObject rule = params("ruleId", ruleId, "enable", "1", "name", ruleId, "ruleType", "0",
                "source", List.of(src.getAbsolutePath() + File.separator), "dest", List.of(dest), "exList", List.of(),
                "compareType", "2", "orphan", "0", "attrsync", "0", "tranThreadNum", "2", "filterType", "0",
                "appDBUpEnable", "0", "policyType", "0", "policyStr", "", "targetStorage", s3Storage());
        // Extra pairs replace defaults, so for example "tranThreadNum", "1" overrides the default
        // "2".
        for (int i = 0; i < extra.length; i += 2)
        {
            rule.put((String) extra[i], extra[i + 1]);
        }
        return rule;
    }

    private static int error(Object reply)
    {
        // getIntValue gives 0 when the reply has no error field, so a missing field counts as
        // success.
        return ((JSONObject) reply).getIntValue("error");
    }

    /** The rule's status JSON from the status call, once its run has ended. */
    private static JSONObject waitStopped(Function<JSONObject, Object> getStatus, String ruleId) throws Exception
    {
        // Download rules are also awaited through SyncTask.isStopped, keyed by rule id.
        waitFor("rule " + ruleId + " stopped", 60, () -> SyncTask.isStopped(ruleId));
        JSONObject reply = (JSONObject) getStatus.apply(params("ruleIds", ruleId));
        // msg holds a JSON array as text, one entry per requested rule; only one id is asked for,
        // so entry 0 is that rule.
        return JSON.parseArray(reply.getString("msg")).getJSONObject(0);
    }

    private static boolean inS3(String path)
    {
        // Always checks the registered storage from dtoreg.conf, whatever storage the rule names.
        return DataTransferFactory.getDataOperator(SyncConfig.getConfigMap()).doesObjectExist(path);
    }

    private static File files(String name, int count, int size) throws Exception
    {
        File dir = new File(work, name);
        new File(dir, "sub").mkdirs();
        for (int i = 0; i < count; i++)
        {
            // size must be at least 1 when count is above 0, since data[0] is written.
            byte[] data = new byte[size];
            // The first byte holds the index (wrapping past 127), so files differ in content.
            data[0] = (byte) i;
            // Even indexes go to sub/ and odd ones to the top; with count 4 that gives sub/f0, f1,
            // sub/f2, f3, which matches the paths asserted in test 2.
            Files.write(new File(dir, (i % 2 == 0 ? "sub/" : "") + "f" + i + ".bin").toPath(), data);
        }
        return dir;
    }

    @Test
    @Order(1)
    void startIsRefusedUntilTheTrafficCounterVerifies() throws Exception
    {
        File src = files("gate", 1, 10);
        assertEquals(0, error(service.syncrule_add_v1(syncRule("v1gate", src, "bkt1:/v1gate" + RUN + "/"))));
        // A fresh install before registration: no counter yet.
        MybatisUtil.reset();
        Files.deleteIfExists(new File(Utils.getDataDbPath() + "sysconfig").toPath());
        MybatisUtil.initSysConfigDB();
        // With no counter the start is refused and updateTraffic fails, even though adding the
        // rule succeeded.
        assertEquals(-3400, error(service.syncrule_operate_v1(params("ruleId", "v1gate", "start", "1"))));
        assertFalse(SyncTask.updateTraffic(0L));

        registeredCounter();
        assertTrue(SyncTask.updateTraffic(0L));
        // The same rule starts once the counter is back; it is deleted after stopping so that
        // later tests do not hold it.
        assertEquals(0, error(service.syncrule_operate_v1(params("ruleId", "v1gate", "start", "1"))));
        waitStopped(service::syncrule_getstatus_v1, "v1gate");
        assertEquals(0, error(service.syncrule_del_v1(params("ruleId", "v1gate"))));
    }

    @Test
    @Order(2)
    void syncRuleUploadsThenDownloadRuleBringsBack() throws Exception
    {
        registeredCounter();
        File src = files("up", 4, 1000);
        assertEquals(0, error(service.syncrule_add_v1(syncRule("v1up", src, "bkt1:/v1up" + RUN + "/"))));
        // A second add with the same ruleId is refused with its own code and leaves the first rule
        // as it was.
        assertEquals(-3322, error(service.syncrule_add_v1(syncRule("v1up", src, "bkt1:/v1up" + RUN + "/"))));
        assertEquals(0, error(service.syncrule_operate_v1(params("ruleId", "v1up", "start", "1"))));
        JSONObject status = waitStopped(service::syncrule_getstatus_v1, "v1up");
        // 64 is the status every finished run shows in these tests.
        assertEquals(64, status.getIntValue("status"));
        // All four files count as transferred, two from sub/ and two from the top.
        assertEquals(4, status.getIntValue("tranFileCount"));
        assertEquals("v1up", status.getString("ruleId"));
        assertTrue(inS3("bkt1:/v1up" + RUN + "/sub/f0.bin"));
        assertTrue(inS3("bkt1:/v1up" + RUN + "/f3.bin"));

        File back = new File(work, "back");
        back.mkdirs();
        // The source and target are reversed relative to v1up, and the same storage is given as
        // srcStorage.
        JSONObject down = params("ruleId", "v1down", "enable", "1", "name", "v1down", "source", List.of("bkt1:/v1up" + RUN + "/"),
                "dest", List.of(back.getAbsolutePath() + File.separator), "exList", List.of(), "compareType", "2",
                "tranThreadNum", "2", "filterType", "0", "policyType", "0", "policyStr", "", "recoveryType", "0",
                "srcStorage", s3Storage());
        assertEquals(0, error(service.downrule_add_v1(down)));
        assertEquals(0, error(service.downrule_operate_v1(params("ruleId", "v1down", "start", "1"))));
        status = waitStopped(service::downrule_getstatus_v1, "v1down");
        assertEquals(64, status.getIntValue("status"));
        // The full 1000 bytes arrive, and sub/ is recreated under the destination.
        assertEquals(1000, new File(back, "sub/f2.bin").length());
        assertTrue(new File(back, "f1.bin").isFile());
    }

    @Test
    @Order(3)
    void stoppedRuleContinuesAndFailedFilesAreRetried() throws Exception
    {
        registeredCounter();
        // 300 files with a single thread keep the run going long enough to stop it partway.
        File src = files("slow", 300, 2000);
        assertEquals(0, error(service.syncrule_add_v1(syncRule("v1slow", src, "bkt1:/v1slow" + RUN + "/",
                "tranThreadNum", "1"))));
        assertEquals(0, error(service.syncrule_operate_v1(params("ruleId", "v1slow", "start", "1"))));
        // Polls at most 300 times, 20 ms apart, until the held rule's status reads 2; if it never
        // does, the stop is sent anyway.
        for (int i = 0; i < 300 && SyncTaskManager.getInstance().getTask("v1slow").getRule().getStatus().getStatus() != 2; i++)
        {
            Thread.sleep(20);
        }
        // "0" stops the run, after which status 0 and stopReason 2 are expected.
        assertEquals(0, error(service.syncrule_operate_v1(params("ruleId", "v1slow", "start", "0"))));
        JSONObject status = waitStopped(service::syncrule_getstatus_v1, "v1slow");
        assertEquals(0, status.getIntValue("status"));
        assertEquals(2, status.getIntValue("stopReason"));
        // A stop sent to a rule that has already stopped is refused with -3013.
        assertEquals(-3013, error(service.syncrule_operate_v1(params("ruleId", "v1slow", "start", "0"))));
        // "2" continues the stopped run; the first and last files present afterwards show that the
        // whole set was sent.
        assertEquals(0, error(service.syncrule_operate_v1(params("ruleId", "v1slow", "start", "2"))));
        status = waitStopped(service::syncrule_getstatus_v1, "v1slow");
        assertEquals(64, status.getIntValue("status"));
        assertTrue(inS3("bkt1:/v1slow" + RUN + "/sub/f0.bin"));
        assertTrue(inS3("bkt1:/v1slow" + RUN + "/f299.bin"));

        // A bucket that does not exist yet: every file fails, and once it exists a retry sends them.
        String bucket = "v1retry" + System.currentTimeMillis();
        File few = files("retry", 2, 100);
        assertEquals(0, error(service.syncrule_add_v1(syncRule("v1retry", few, bucket + ":/r/"))));
        assertEquals(0, error(service.syncrule_operate_v1(params("ruleId", "v1retry", "start", "1"))));
        status = waitStopped(service::syncrule_getstatus_v1, "v1retry");
        // With no bucket every file fails, and the run ends with stopReason 4.
        assertEquals(4, status.getIntValue("stopReason"));
        createBucket(bucket);
        // "3" retries the failed files once the bucket exists.
        assertEquals(0, error(service.syncrule_operate_v1(params("ruleId", "v1retry", "start", "3"))));
        status = waitStopped(service::syncrule_getstatus_v1, "v1retry");
        assertEquals(64, status.getIntValue("status"));
        assertTrue(inS3(bucket + ":/r/f1.bin"));
        assertTrue(inS3(bucket + ":/r/sub/f0.bin"));
    }

    @Test
    @Order(4)
    void orphansFoundByARunAreDeletedFromTheTarget() throws Exception
    {
        registeredCounter();
        File src = files("orphan", 2, 10);
        assertEquals(0, error(service.syncrule_add_v1(syncRule("v1orphan", src, "bkt1:/v1orphan" + RUN + "/", "orphan", "1"))));
        // Puts an object under the target prefix that has no matching source file.
        V1StorageTest.put("bkt1", "v1orphan" + RUN + "/stray.txt", "no source");
        assertEquals(0, error(service.syncrule_operate_v1(params("ruleId", "v1orphan", "start", "1"))));
        waitStopped(service::syncrule_getstatus_v1, "v1orphan");
        // Even with orphan set to 1, the run itself leaves the stray object in place.
        assertTrue(inS3("bkt1:/v1orphan" + RUN + "/stray.txt"));
        // Deletion happens only through this separate call and is awaited, while the synced files
        // stay.
        assertEquals(0, error(service.syncrule_orphan_del_v1(params("ruleId", "v1orphan"))));
        waitFor("orphan deleted", 10, () -> !inS3("bkt1:/v1orphan" + RUN + "/stray.txt"));
        assertTrue(inS3("bkt1:/v1orphan" + RUN + "/f1.bin"));
    }

    @Test
    @Order(5)
    void keptRulesAreLoadedAtStart() throws Exception
    {
        // A rule kept on disk as addTask keeps it, but not held yet, as after a restart.
        SyncRule kept = JSON.parseObject(JSON.toJSONString(SyncTaskManager.getInstance().getTask("v1up").getRule()),
                SyncRule.class);
        kept.setRuleId("v1kept");
        SyncMainOptions.saveRule(SyncTaskManager.RULE_KIND, "v1kept", kept);
        // Loads the saved rule as at a restart, with its target storage still holding the secret
        // in decryptable at-rest form.
        SyncMainOptions.getInstance().loadRulesAndStorage();
        SyncTask task = SyncTaskManager.getInstance().getTask("v1kept");
        assertEquals("bkt1:/v1up" + RUN + "/", task.getRule().getDest().get(0));
        assertEquals("s3", task.getRule().getTargetStorConfig().getStorageType());
        assertTrue(AESTools.decryptAES256(task.getRule().getTargetStorConfig().getSecretkey()).length > 0);
        // The task and RuleManager must share one rule object, so a change made through either
        // reaches the other.
        assertSame(task.getRule(), RuleManager.getInstance().getRule("v1kept"));
        // disabled by the call, it is kept disabled for the next start
        assertEquals(0, error(service.syncrule_operate_v1(params("ruleId", "v1kept", "enable", "0"))));
        // Saved rules live in the kind's folder under the MD5 of the rule id, and the enable
        // change must reach that file.
        File saved = new File(SyncMainOptions.ruleDir(SyncTaskManager.RULE_KIND), Utils.md5("v1kept") + ".json");
        assertEquals(0, JSON.parseObject(Files.readString(saved.toPath())).getIntValue("enable"));
        assertEquals(0, SyncTaskManager.getInstance().delTask("v1kept"));
    }

    @Test
    @Order(6)
    void archiveRuleWithoutTargetArchivesToTheRegisteredStorage() throws Exception
    {
        registeredCounter();
        File src = files("arch", 1, 10);
        // archiveDays 0 makes the file due at once; the test shows the source copy is gone after
        // upload.
        JSONObject rule = syncRule("v1arch", src, "bkt1:/v1arch" + RUN + "/", "archiveFlag", 1, "archiveDays", 0, "archiveType", 1);
        // With no targetStorage, the rule falls back to the registered storage, the same one inS3
        // reads.
        rule.remove("targetStorage");
        assertEquals(0, error(service.syncrule_add_v1(rule)));
        assertEquals(0, error(service.syncrule_operate_v1(params("ruleId", "v1arch", "start", "1"))));
        assertEquals(64, waitStopped(service::syncrule_getstatus_v1, "v1arch").getIntValue("status"));
        assertTrue(inS3("bkt1:/v1arch" + RUN + "/sub/f0.bin"));
        assertFalse(new File(src, "sub/f0.bin").exists());
    }

    @Test
    @Order(7)
    void ruleByNameAndTargetStorageSettings() throws Exception
    {
        // the target's own signer, region and style
        JSONObject target = s3Storage().fluentPut("sto_uuid", "v1-sto").fluentPut("singer", "v4").fluentPut("region", "r1")
                .fluentPut("style", "Path");
        assertEquals(0, error(service.syncrule_add_v1(syncRule("v1sto", files("sto", 0, 0), "bkt1:/v1sto/", "targetStorage", target))));
        // The held rule and its StorageConfig are kept here, so later changes show up on these
        // same objects.
        SyncRule rule = SyncTaskManager.getInstance().getTask("v1sto").getRule();
        StorageConfig conf = rule.getTargetStorConfig();
        assertEquals("v4 r1 Path", conf.getSinger() + " " + conf.getRegion() + " " + conf.getStyle());

        // by rule name (rpcClient) only with this host's and the control centre's uuids
        JSONObject byName = params("rpcClient", "1", "ruleName", "v1sto", "enable", "0");
        // Without cc_uuid the call by name fails with -3305, and with the wrong one with -3101;
        // neither changes enable.
        byName.remove("cc_uuid");
        assertEquals(-3305, error(service.syncrule_operate_v1(byName)));
        assertEquals(-3101, error(service.syncrule_operate_v1(byName.fluentPut("cc_uuid", "other"))));
        assertEquals(1, rule.getEnable());
        assertEquals(0, error(service.syncrule_operate_v1(byName.fluentPut("cc_uuid", CC))));
        assertEquals(0, rule.getEnable());

        // a storage change reaches the rules past one whose target has no uuid, its signer (singer) too, and is kept
        JSONObject noUuid = s3Storage();
        noUuid.remove("sto_uuid");
        assertEquals(0, error(service.syncrule_add_v1(syncRule("v1nouuid", files("sto2", 0, 0), "bkt1:/v1sto2/", "targetStorage", noUuid))));
        // Only the signer changes for sto_uuid v1-sto; it reaches the held conf and the saved rule
        // file.
        assertEquals(0, error(service.syncStorage_v1(s3Storage().fluentPut("sto_uuid", "v1-sto").fluentPut("singer", "v2"))));
        assertEquals("v2", conf.getSinger());
        File saved = new File(SyncMainOptions.ruleDir(SyncTaskManager.RULE_KIND), Utils.md5("v1sto") + ".json");
        assertEquals("v2", JSON.parseObject(Files.readString(saved.toPath())).getJSONObject("targetStorage").getString("singer"));
    }

    private static void createBucket(String bucket)
    {
        // Path-style access is needed because the endpoint is an IP address, not a bucket host
        // name; the region is used only for signing.
        AmazonS3 s3 = AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("https://127.0.0.1:4568", "us-east-1"))
                .withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER"))).build();
        s3.createBucket(bucket);
        // Closes the client's connections, since it is built anew for each bucket.
        s3.shutdown();
    }
}
