/*
 * End-to-end test that starts the agent through Main in the test install folder and drives it over
 * HTTPS with AgentRpc, checking effects through S3 and OBS clients and the local file system.
 * startAgent saves the two conf files, writes new ones and a 1001-file source tree, starts the
 * agent and builds the S3 client; stopAgent stops the server, puts the saved files back and
 * reloads both config classes. The tests run in Order sequence and share the static state; each
 * uses rule ids and bucket prefixes built from RUN, so repeated runs do not collide.
 */
package com.i2.dto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.i2.AgentRpc;
import com.obs.services.ObsClient;
import com.i2.TestInstall;
import com.i2.dto.jsonrpc.JRpcServer;
import com.i2.util.SyncConfig;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;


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
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Issue 8: the agent started through Main in the test install folder, driven over HTTPS as the
 * control centre drives it, through the v2 JsonRpcHandler calls. Hosts: s3 (s3rver, bucket bkt1),
 * objstore (the OBS stand-in) and zfs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {
    private static final int PORT = 18443;
    private static final String HOST = "main-test-host";
    private static final String CC = "main-test-cc";
    private static final String S3 = "https://127.0.0.1:4568";
    private static final String OBS = "http://127.0.0.1:9100";
    /**
     * Eight hex characters of a random UUID make every rule id, bucket prefix and lifecycle rule
     * id unique to this run.
     */
    private static final String RUN = "main-" + UUID.randomUUID().toString().substring(0, 8);
    private static final String UP = "up-" + RUN;
    private static final String DOWN = "down-" + RUN;
    private static final String ARCH = "arch-" + RUN;
    /**
     * One more than 1000, so the bucket listing in the first test spans two pages: 1000 entries,
     * then 1.
     */
    private static final int FILES = 1001;
    /** The test install's settings before this test, put back after it. */
    private static final Map<String, byte[]> SAVED_CONF = new java.util.HashMap<>(Map.of("conf/system.conf", new byte[0],
            "conf/dtoreg.conf", new byte[0]));
    private static String install;
    private static AgentRpc rpc;
    private static AmazonS3 s3;

    @BeforeAll
    static void startAgent() throws Exception {
        install = TestInstall.init();
        // Removes the tree earlier runs left, so the restore folder later holds exactly this run's
        // 1001 files.
        FileUtils.deleteDirectory(new File(install, "main-test"));
        new File(install, "main-test/src").mkdirs();
        for (int i = 0; i < FILES; i++) {
            Files.writeString(new File(install, String.format("main-test/src/f%04d.txt", i)).toPath(), "file " + i);
        }
        new File(install, "conf/regdto.conf").delete();
        // A fresh install holds no rules: those another test left would be loaded by the start.
        new File(install, "data/rules.json").delete();
        // Saved before the two files are rewritten below; put only replaces values of existing
        // keys, which is allowed while iterating over the key set.
        for (String conf : SAVED_CONF.keySet()) {
            File file = new File(install, conf);
            SAVED_CONF.put(conf, file.exists() ? Files.readAllBytes(file.toPath()) : null);
        }
        Files.writeString(new File(install, "conf/system.conf").toPath(),
                "rpc_port=" + PORT + "\nrpc_address=127.0.0.1\nsnapshot_enable=1\nssl_verify=0\n");
        // Registers HOST and CC, which params() sends with every call; in the last test a
        // different synchost_uuid is refused.
        Utils.saveConf(install + "conf/dtoreg.conf", Map.of("synchost_uuid", HOST, "cc_uuid", CC,
                "sto_uuid", "main-s3", "destType", "s3", "endpoint", S3, "accesskey", "S3RVER",
                "secretkey", "S3RVER", "partsize", "50", "sslVerify", "false", "backup_path", "bkt1:/" + RUN + "-bak"));
        // Both views of the registration file are refreshed before start, otherwise values loaded
        // earlier in the JVM would hide the file just written.
        SyncConfig.getInstance().reinit();
        SyncConfig.resetMap();
        Main.start();
        // rsa() reads the public key from this security folder on every call.
        rpc = new AgentRpc(PORT, Utils.getSecurityPath());
        // Makes the S3 client accept the HTTPS endpoint's certificate without checking it.
        System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
        s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(S3, "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER"))).build();
    }

    @AfterAll
    static void stopAgent() throws Exception {
        // The server is stopped before the files are restored, and the reloads afterwards let
        // later code in the JVM see the restored settings.
        JRpcServer.getInstance().Down();
        for (Map.Entry<String, byte[]> conf : SAVED_CONF.entrySet()) {
            File file = new File(install, conf.getKey());
            // Null marks a file that did not exist before the test, so it is deleted rather than
            // written.
            if (conf.getValue() == null) {
                file.delete();
            } else {
                Files.write(file.toPath(), conf.getValue());
            }
        }
        SystemConfig.loadSystemProperty();
        SyncConfig.getInstance().reinit();
        SyncConfig.resetMap();
    }

    /**
     * Every call carries HOST and CC; a later pair with the same key overwrites them, as the last
     * test does with another synchost_uuid. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private static JSONObject params(Object... keyValues) {
        JSONObject params = new JSONObject();
        params.put("synchost_uuid", HOST);
        params.put("cc_uuid", CC);
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static JSONObject call(String method, Object... keyValues) throws Exception {
        return rpc.callObject(method, params(keyValues));
    }

    private static void ok(String method, Object... keyValues) throws Exception {
        ok(method, params(keyValues));
    }

    /**
     * Agent calls report failure in the result's error field, 0 meaning success; a missing field
     * also reads as 0.
     */
    private static void ok(String method, JSONObject params) throws Exception {
        assertEquals(0, rpc.callObject(method, params).getIntValue("error"), method);
    }

    /**
     * The secret key is sent RSA-wrapped, and a new wrapping is made on each call.
     */
    private JSONObject s3Storage() throws Exception {
        return new JSONObject().fluentPut("storageType", "s3").fluentPut("accesskey", "S3RVER")
                .fluentPut("secretkey", rpc.rsa("S3RVER")).fluentPut("endpoint", S3).fluentPut("partsize", "50")
                .fluentPut("stoUuid", "main-s3").fluentPut("sslVerify", "false");
    }

    private static JSONObject local() {
        return new JSONObject().fluentPut("storageType", "localfs").fluentPut("stoUuid", "main-local").fluentPut("partsize", "50");
    }

    /**
     * Shared parameters for syncrule_add and downrule_add: one source and one dest path as lists,
     * orphan 1 and four transfer threads; callers adjust keys with fluentPut on the returned
     * object.
     */
    private static JSONObject rule(String ruleId, String source, String dest, JSONObject src, JSONObject target) {
        return params("ruleId", ruleId, "enable", 1, "name", "rule " + ruleId, "ruleType", 0,
                "source", List.of(source), "dest", List.of(dest), "exList", List.of(), "compareType", 0, "orphan", 1,
                "attrsync", 0, "tranThreadNum", 4, "filterType", "0", "appDBUpEnable", "0", "policyType", 0,
                "policyStr", "", "srcStorage", src, "targetStorage", target);
    }

    private static JSONObject status(String method, String ruleId) throws Exception {
        // The status calls return the rule list as a JSON string inside msg; an empty list gives
        // null, which the checks after deletion rely on.
        JSONArray rules = JSON.parseArray(call(method, "ruleIds", ruleId).getString("msg"));
        return rules.isEmpty() ? null : rules.getJSONObject(0);
    }

    private static void runToEnd(String kind, String ruleId) throws Exception {
        ok(kind + "_operate", "ruleId", ruleId, "start", 1);
        // Polls every 300 ms until status reads 64, failing after 180 s; if the rule is gone,
        // status() returns null and the poll throws NullPointerException.
        waitFor(ruleId + " finished", 180, () -> status(kind + "_getstatus", ruleId).getIntValue("status") == 64);
    }

    @Test
    @Order(1)
    void syncAndDownloadRules() throws Exception {
        String src = install + "main-test/src/";
        String dest = "bkt1:/" + RUN + "/";
        // Read before any transfer, so the last check of this block only needs the counter to have
        // grown.
        long trafficBefore = rpc.traffic(params());
        ok("syncrule_add", rule(UP, src, dest, local(), s3Storage()));
        // The whole rule is sent again with only the name changed; the status check below proves
        // the change took effect.
        ok("syncrule_modify", rule(UP, src, dest, local(), s3Storage()).fluentPut("name", "renamed"));
        ok("syncrule_operate", "ruleId", UP, "enable", 1);
        assertEquals("renamed", status("syncrule_getstatus", UP).getString("name"));
        runToEnd("syncrule", UP);
        // All 1001 source files are counted as transferred by the first run.
        assertEquals(FILES, status("syncrule_getstatus", UP).getIntValue("tranFileCount"));
        // start 0 on the finished rule is refused with -3013.
        assertEquals(-3013, call("syncrule_operate", "ruleId", UP, "start", 0).getIntValue("error"));
        assertTrue(rpc.traffic(params()) > trafficBefore);

        JSONArray results = (JSONArray) rpc.call("getCmpResult", params("ruleId", UP));
        assertEquals(1, results.size());
        // The count comes back as a string, so it is compared with "1001"; every source file is in
        // the miss table after the first run.
        assertEquals(String.valueOf(FILES), call("getFileCountInDB", "ruleId", UP, "tableName", "miss").getString("count"));
        JSONArray page = (JSONArray) rpc.call("getFilelistInDB", params("ruleId", UP, "tableName", "miss", "offset", 0, "limit", 10));
        assertEquals(10, page.size());

        // Two pages of the bucket listing: 1000 objects, then the last one.
        JSONObject storage = params("storage_type", "s3", "access_key", "S3RVER", "secret_key", rpc.rsa("S3RVER"),
                "endpoint", S3, "sslVerify", "false", "prefix", dest, "marker", "");
        // dir_list holds at most 1000 entries, and next carries the marker the second request
        // starts from.
        JSONObject first = rpc.callObject("read_obj_and_dir", storage);
        assertEquals(1000, first.getJSONArray("dir_list").size());
        assertNotNull(first.getString("next"));
        // The second page request gets a newly wrapped secret and the first reply's next as
        // marker.
        storage.put("secret_key", rpc.rsa("S3RVER"));
        storage.put("marker", first.getString("next"));
        JSONObject second = rpc.callObject("read_obj_and_dir", storage);
        assertEquals(1, second.getJSONArray("dir_list").size());

        // An object only the target has is an orphan; syncrule_orphan_del removes it.
        s3.putObject("bkt1", RUN + "/zz-orphan.txt", "orphan");
        runToEnd("syncrule", UP);
        // The rerun records exactly the one object written straight into the bucket.
        assertEquals("1", call("getFileCountInDB", "ruleId", UP, "tableName", "orphan").getString("count"));
        ok("syncrule_orphan_del", "ruleId", UP);
        assertFalse(s3.doesObjectExist("bkt1", RUN + "/zz-orphan.txt"));

        // The download rule reverses the direction: the bucket prefix is the source and a local
        // restore folder the target.
        JSONObject down = rule(DOWN, dest, install + "main-test/restore/", s3Storage(), local());
        ok("downrule_add", down);
        ok("downrule_modify", down.fluentPut("name", "restore"));
        runToEnd("downrule", DOWN);
        // Exactly 1001 entries, because startAgent cleared the old tree and the orphan was deleted
        // from the bucket before the download.
        assertEquals(FILES, new File(install, "main-test/restore").list().length);
        ok("downrule_del", "ruleId", DOWN);
        assertEquals(null, status("downrule_getstatus", DOWN));

        // Deleting the rule last lets the download above use the objects it uploaded.
        ok("syncrule_del", "ruleId", UP);
        assertEquals(null, status("syncrule_getstatus", UP));
    }

    @Test
    @Order(2)
    void browsingHistoryAndTraffic() throws Exception {
        // showFile 1 lists files as well; the check only needs the src folder among the entries.
        JSONArray dir = (JSONArray) rpc.call("readDir", params("dir", install + "main-test", "showFile", 1));
        assertTrue(dir.stream().anyMatch(e -> "src".equals(((JSONObject) e).getString("name"))));

        // An archiving rule moves its files to the bucket; revertFile brings them back.
        String year = String.valueOf(java.time.LocalDate.now().getYear());
        File arch = new File(install, "main-test/" + RUN + "-arch");
        arch.mkdirs();
        Files.writeString(new File(arch, "a1.txt").toPath(), "archived 1");
        Files.writeString(new File(arch, "a2.txt").toPath(), "archived 2");
        // With archiveDays 0 the first run already moves both files, so the folder is empty
        // afterwards.
        ok("syncrule_add", rule(ARCH, arch + "/", "bkt1:/" + RUN + "-arch/", local(), s3Storage())
                .fluentPut("archiveFlag", 1).fluentPut("archiveDays", 0).fluentPut("archiveType", 1));
        runToEnd("syncrule", ARCH);
        assertEquals(0, arch.list().length);
        JSONObject archived = call("getArchiveNote", "dataSource", year, "srcPath", arch + "/", "page", 1, "rows", 10);
        assertEquals(2, archived.getIntValue("total"));
        // The v1 call takes the folder path without the trailing separator.
        assertEquals(2, call("getArchiveNote_v1", "dataSource", year, "srcPath", arch.toString()).getIntValue("total"));
        // Joins the record ids with commas for revertFile; get() throws if no rows came back.
        String ids = archived.getJSONArray("rows").stream().map(r -> ((JSONObject) r).getString("id"))
                .reduce((x, y) -> x + "," + y).get();
        ok("revertFile", "dataSource", year, "ids", ids);
        // The revert completes asynchronously, so the test waits for both files and then for both
        // revert records.
        waitFor("files reverted", 60, () -> arch.list().length == 2);
        waitFor("revert recorded", 10, () -> call("getRevertRecord", "dataSource", year, "srcPath", arch + "/")
                .getIntValue("total") == 2);
        assertEquals(2, call("getRevertRecord_v1", "dataSource", year, "srcPath", arch.toString()).getIntValue("total"));
        assertTrue(((JSONArray) rpc.call("getSourceDate", params())).stream()
                .anyMatch(d -> year.equals(((JSONObject) d).getString("dataSource"))));
        ok("syncrule_del", "ruleId", ARCH);

        // The ZFS root comes from ZFS_STUB_ROOT, else HOSTS_DIR/zfs, else /tmp/i2dto-hosts/zfs.
        File zfs = new File(System.getenv().getOrDefault("ZFS_STUB_ROOT",
                System.getenv().getOrDefault("HOSTS_DIR", "/tmp/i2dto-hosts") + "/zfs"), "pool/main-test");
        FileUtils.deleteDirectory(zfs);
        // Two snapshot folders are created; with limit 1 the total must still be 2 while res holds
        // only the earlier-named one, as dataset@snapshot.
        new File(zfs, ".zfs/snapshot/2026-01-01_00:00:00:000").mkdirs();
        new File(zfs, ".zfs/snapshot/2026-02-01_00:00:00:000").mkdirs();
        // The path asked about is data/ below the dataset, yet the reply names snapshots by the
        // pool/main-test dataset.
        JSONObject snapshots = call("getSnapshotList", "srcPath", List.of(zfs + "/data/"), "offset", 0, "limit", 1);
        assertEquals(2, snapshots.getIntValue("total"));
        assertEquals(List.of("pool/main-test@2026-01-01_00:00:00:000"), snapshots.getJSONArray("res").toJavaList(String.class));
    }

    @Test
    @Order(3)
    void storageAdministration() throws Exception {
        // Storage classes, cold access and bucket lifecycle on OBS (objstore stand-in).
        Object[] obs = {"storage_type", "obs", "access_key", "ak", "secret_key", rpc.rsa("sk"), "endpoint", OBS,
                "partsize", "50", "bucket_name", "bkt1:"};
        ObsClient obsClient = new ObsClient("ak", "sk", OBS);
        obsClient.putObject("bkt1", RUN + "/cold.txt", new java.io.ByteArrayInputStream("cold".getBytes()));
        // type 1 with storage_class COLD must change cold.txt to COLD, which the OBS client reads
        // back.
        ok("modifyStorageClass", with(obs, "prefix", "bkt1:/" + RUN + "/", "type", 1, "storage_class", "COLD",
                "keys", List.of("cold.txt")));
        assertEquals("COLD", obsClient.getObjectMetadata("bkt1", RUN + "/cold.txt").getObjectStorageClass().getCode());
        // This request with type 0, restore_type 1 and days 2 is only checked for error 0, not for
        // its effect.
        ok("modifyStorageClass", with(obs, "prefix", "bkt1:/" + RUN + "/", "type", 0, "storage_class", "",
                "keys", List.of("cold.txt"), "restore_type", 1, "days", 2));

        ok("setDirectColdAccessConfiguration", with(obs, "status", true));
        assertTrue(call("getDirectColdAccessConfiguration", with(obs)).getBooleanValue("status"));
        ok("setDirectColdAccessConfiguration", with(obs, "status", false));
        assertFalse(call("getDirectColdAccessConfiguration", with(obs)).getBooleanValue("status"));

        ok("addBucketLifecycRule", with(obs, "rule_id", RUN, "prefix", RUN + "/logs/", "enabled", true,
                "expiration", Map.of("days", 30)));
        ok("modifyBucketLifecycRule", with(obs, "rule_id", RUN, "prefix", RUN + "/logs/", "enabled", true,
                "expiration", Map.of("days", 60)));
        // enable "0" must leave the rule disabled, and the read-back also confirms the 60 days set
        // by modify.
        ok("enableBucketLifecycRule", with(obs, "rule_ids", List.of(RUN), "enable", "0"));
        JSONObject lifecycle = lifecycleRule(call("getBucketLifecycRule", with(obs)));
        assertEquals(60, lifecycle.getJSONObject("expiration").getIntValue("days"));
        assertFalse(lifecycle.getBooleanValue("enabled"));
        ok("delBucketLifecycRule", with(obs, "rule_ids", List.of(RUN)));
        // After deletion this run's rule is absent; lifecycleRule also gives null when the reply
        // has no rows at all.
        assertEquals(null, lifecycleRule(call("getBucketLifecycRule", with(obs))));

        JSONObject meta = params("storageType", "s3", "accesskey", "S3RVER", "secretkey", rpc.rsa("S3RVER"),
                "endpoint", S3, "partsize", "50", "sslVerify", "false", "destPath", List.of("bkt1:/" + RUN + "/"));
        // The raw result is compared with the Integer 0, since the reply's number is parsed into
        // an Integer.
        assertEquals(0, rpc.call("testUserMetaSupport", meta));

        ok("syncStorage", "sto_uuid", "main-s3", "storageType", "s3", "accesskey", "S3RVER", "secretkey", rpc.rsa("S3RVER"),
                "endpoint", S3, "partsize", "20", "sslVerify", "false");
        // syncStorage for the registered sto_uuid must rewrite partsize in dtoreg.conf from 50 to
        // 20.
        assertEquals("20", Utils.loadConf(install + "conf/dtoreg.conf").getProperty("partsize"));

        // The object lies under the backup_path prefix registered in startAgent; deleteBakdata is
        // given a config file name with the same suffix and must still remove this data object.
        s3.putObject("bkt1", RUN + "-bak/backup_data_i2dto_20260101.zip", "backup");
        ok("deleteBakdata", "file_name", "i2dto_config_20260101.zip");
        assertFalse(s3.doesObjectExist("bkt1", RUN + "-bak/backup_data_i2dto_20260101.zip"));
    }

    @Test
    @Order(4)
    void errorsV1AndRestart() throws Exception {
        JSONObject noName = rule("bad", "/tmp/", "/tmp/x/", local(), local());
        noName.remove("name");
        // A rule without a name is refused with -3321.
        assertEquals(-3321, rpc.callObject("syncrule_add", noName).getIntValue("error"));
        // A synchost_uuid other than HOST is refused with -3103.
        assertEquals(-3103, rpc.callObject("syncrule_getstatus", params("synchost_uuid", "other-host")).getIntValue("error"));
        // An unknown method gets -32601 in the envelope's error member, so request() is used here,
        // as call() would throw.
        assertEquals(-32601, rpc.request("no_such_call", params()).getJSONObject("error").getIntValue("code"));
        // The same server answers v1 calls, and serves again after a restart (as after an SSL failure).
        assertNotNull(rpc.request("synchost_getstatus", params()).get("result"));
        // The restart reuses the same JRpcServer instance; the next call proves it answers again.
        JRpcServer.getInstance().Down();
        JRpcServer.getInstance().start();
        assertEquals(-3103, rpc.callObject("readDir", params("synchost_uuid", "other-host", "dir", "/")).getIntValue("error"));
    }

    private static Object[] with(Object[] common, Object... more) {
        // Appends the extra pairs to a copy, leaving common unchanged so the obs array can be
        // reused by every call.
        Object[] all = Arrays.copyOf(common, common.length + more.length);
        System.arraycopy(more, 0, all, common.length, more.length);
        return all;
    }

    /** This run's rule in a getBucketLifecycRule reply, or null. */
    private static JSONObject lifecycleRule(JSONObject reply) {
        JSONArray rows = reply.getJSONArray("rows");
        // A missing rows array means no lifecycle rules at all; otherwise only the entry whose
        // rule_id equals RUN is returned, so rules of other runs are ignored.
        return rows == null ? null : (JSONObject) rows.stream()
                .filter(r -> RUN.equals(((JSONObject) r).getString("rule_id"))).findFirst().orElse(null);
    }
}
