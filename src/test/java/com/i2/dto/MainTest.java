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
import com.i2.TestInstall;
import com.i2.dto.jsonrpc.JRpcServer;
import com.i2.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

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
    private static final String RUN = "main-" + UUID.randomUUID().toString().substring(0, 8);
    private static final int FILES = 1001;
    private static String install;
    private static AgentRpc rpc;
    private static AmazonS3 s3;

    @BeforeAll
    static void startAgent() throws Exception {
        install = TestInstall.init();
        FileUtils.deleteDirectory(new File(install, "main-test"));
        new File(install, "main-test/src").mkdirs();
        for (int i = 0; i < FILES; i++) {
            Files.writeString(new File(install, String.format("main-test/src/f%04d.txt", i)).toPath(), "file " + i);
        }
        new File(install, "conf").mkdirs();
        new File(install, "conf/regdto.conf").delete();
        Files.writeString(new File(install, "conf/system.conf").toPath(),
                "rpc_port=" + PORT + "\nrpc_address=127.0.0.1\nsnapshot_enable=1\nssl_verify=0\n");
        Utils.saveConf(install + "conf/dtoreg.conf", Map.of("synchost_uuid", HOST, "cc_uuid", CC,
                "sto_uuid", "main-s3", "destType", "s3", "endpoint", S3, "accesskey", "S3RVER",
                "secretkey", "S3RVER", "partsize", "50", "sslVerify", "false", "backup_path", "bkt1:/" + RUN + "-bak"));
        Main.start();
        rpc = new AgentRpc(PORT, Utils.getSecurityPath());
        System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
        s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(S3, "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER"))).build();
    }

    @AfterAll
    static void stopAgent() throws Exception {
        JRpcServer.getInstance().Down();
    }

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

    private static void ok(String method, JSONObject params) throws Exception {
        assertEquals(0, rpc.callObject(method, params).getIntValue("error"), method);
    }

    private JSONObject s3Storage() throws Exception {
        JSONObject storage = new JSONObject();
        storage.put("storageType", "s3");
        storage.put("accesskey", "S3RVER");
        storage.put("secretkey", rpc.rsa("S3RVER"));
        storage.put("endpoint", S3);
        storage.put("partsize", "50");
        storage.put("stoUuid", "main-s3");
        storage.put("sslVerify", "false");
        return storage;
    }

    private JSONObject rule(String ruleId, String source, String dest, JSONObject src, JSONObject target) {
        JSONObject rule = params("ruleId", ruleId, "enable", 1, "name", "rule " + ruleId, "ruleType", 0,
                "source", List.of(source), "dest", List.of(dest), "exList", List.of(), "compareType", 0, "orphan", 1,
                "attrsync", 0, "tranThreadNum", 4, "filterType", "0", "appDBUpEnable", "0", "policyType", 0,
                "policyStr", "", "srcStorage", src, "targetStorage", target);
        return rule;
    }

    private static JSONObject local() {
        JSONObject local = new JSONObject();
        local.put("storageType", "localfs");
        local.put("stoUuid", "main-local");
        local.put("partsize", "50");
        return local;
    }

    private static JSONObject status(String method, String ruleId) throws Exception {
        JSONArray rules = JSON.parseArray(call(method, "ruleIds", ruleId).getString("msg"));
        return rules.isEmpty() ? null : rules.getJSONObject(0);
    }

    private static void runToEnd(String kind, String ruleId) throws Exception {
        ok(kind + "_operate", "ruleId", ruleId, "start", 1);
        waitFor(ruleId + " finished", 180, () -> status(kind + "_getstatus", ruleId).getIntValue("status") == 64);
    }

    @Test
    @Order(1)
    void syncAndDownloadRules() throws Exception {
        String src = install + "main-test/src/";
        String dest = "bkt1:/" + RUN + "/";
        long trafficBefore = traffic();
        ok("syncrule_add", rule("up", src, dest, local(), s3Storage()));
        ok("syncrule_modify", rule("up", src, dest, local(), s3Storage()).fluentPut("name", "renamed"));
        ok("syncrule_operate", "ruleId", "up", "enable", 1);
        assertEquals("renamed", status("syncrule_getstatus", "up").getString("name"));
        runToEnd("syncrule", "up");
        assertEquals(FILES, status("syncrule_getstatus", "up").getIntValue("tranFileCount"));
        assertEquals(-3013, call("syncrule_operate", "ruleId", "up", "start", 0).getIntValue("error"));
        assertTrue(traffic() > trafficBefore);

        JSONArray results = (JSONArray) rpc.call("getCmpResult", params("ruleId", "up"));
        assertEquals(1, results.size());
        assertEquals(String.valueOf(FILES), call("getFileCountInDB", "ruleId", "up", "tableName", "miss").getString("count"));
        JSONArray page = (JSONArray) rpc.call("getFilelistInDB", params("ruleId", "up", "tableName", "miss", "offset", 0, "limit", 10));
        assertEquals(10, page.size());

        // Two pages of the bucket listing: 1000 objects, then the last one.
        JSONObject storage = params("storage_type", "s3", "access_key", "S3RVER", "secret_key", rpc.rsa("S3RVER"),
                "endpoint", S3, "sslVerify", "false", "prefix", dest, "marker", "");
        JSONObject first = rpc.callObject("read_obj_and_dir", storage);
        assertEquals(1000, first.getJSONArray("dir_list").size());
        assertNotNull(first.getString("next"));
        storage.put("secret_key", rpc.rsa("S3RVER"));
        storage.put("marker", first.getString("next"));
        JSONObject second = rpc.callObject("read_obj_and_dir", storage);
        assertEquals(1, second.getJSONArray("dir_list").size());

        // An object only the target has is an orphan; syncrule_orphan_del removes it.
        s3.putObject("bkt1", RUN + "/zz-orphan.txt", "orphan");
        runToEnd("syncrule", "up");
        assertEquals("1", call("getFileCountInDB", "ruleId", "up", "tableName", "orphan").getString("count"));
        ok("syncrule_orphan_del", "ruleId", "up");
        assertFalse(s3.doesObjectExist("bkt1", RUN + "/zz-orphan.txt"));

        JSONObject down = rule("down", dest, install + "main-test/restore/", s3Storage(), local());
        ok("downrule_add", down);
        ok("downrule_modify", down.fluentPut("name", "restore"));
        runToEnd("downrule", "down");
        assertEquals(FILES, new File(install, "main-test/restore").list().length);
        ok("downrule_del", "ruleId", "down");
        assertEquals(null, status("downrule_getstatus", "down"));

        ok("syncrule_del", "ruleId", "up");
        assertEquals(null, status("syncrule_getstatus", "up"));
    }

    @Test
    @Order(2)
    void browsingHistoryAndTraffic() throws Exception {
        JSONArray dir = (JSONArray) rpc.call("readDir", params("dir", install + "main-test", "showFile", 1));
        assertTrue(dir.stream().anyMatch(e -> "src".equals(((JSONObject) e).getString("name"))));

        // An archiving rule moves its files to the bucket; revertFile brings them back.
        String year = String.valueOf(java.time.LocalDate.now().getYear());
        File arch = new File(install, "main-test/arch");
        arch.mkdirs();
        Files.writeString(new File(arch, "a1.txt").toPath(), "archived 1");
        Files.writeString(new File(arch, "a2.txt").toPath(), "archived 2");
        ok("syncrule_add", rule("arch", arch + "/", "bkt1:/" + RUN + "-arch/", local(), s3Storage())
                .fluentPut("archiveFlag", 1).fluentPut("archiveDays", 0).fluentPut("archiveType", 1));
        runToEnd("syncrule", "arch");
        assertEquals(0, arch.list().length);
        JSONObject archived = call("getArchiveNote", "dataSource", year, "srcPath", arch + "/", "page", 1, "rows", 10);
        assertEquals(2, archived.getIntValue("total"));
        String ids = archived.getJSONArray("rows").stream().map(r -> ((JSONObject) r).getString("id"))
                .reduce((x, y) -> x + "," + y).get();
        ok("revertFile", "dataSource", year, "ids", ids);
        waitFor("files reverted", 60, () -> arch.list().length == 2);
        waitFor("revert recorded", 10, () -> call("getRevertRecord", "dataSource", year, "srcPath", arch + "/")
                .getIntValue("total") == 2);
        assertTrue(((JSONArray) rpc.call("getSourceDate", params())).stream()
                .anyMatch(d -> year.equals(((JSONObject) d).getString("dataSource"))));
        ok("syncrule_del", "ruleId", "arch");

        File zfs = new File(System.getenv().getOrDefault("ZFS_STUB_ROOT",
                System.getenv().getOrDefault("HOSTS_DIR", "/tmp/i2dto-hosts") + "/zfs"), "pool/main-test");
        FileUtils.deleteDirectory(zfs);
        new File(zfs, ".zfs/snapshot/2026-01-01_00:00:00:000").mkdirs();
        new File(zfs, ".zfs/snapshot/2026-02-01_00:00:00:000").mkdirs();
        JSONObject snapshots = call("getSnapshotList", "srcPath", List.of(zfs + "/data/"), "offset", 0, "limit", 1);
        assertEquals(2, snapshots.getIntValue("total"));
        assertEquals(List.of("pool/main-test@2026-01-01_00:00:00:000"), snapshots.getJSONArray("res").toJavaList(String.class));
    }

    @Test
    @Order(3)
    void storageAdministration() throws Exception {
        // TODO OBS stand-in
        JSONObject meta = params("storageType", "s3", "accesskey", "S3RVER", "secretkey", rpc.rsa("S3RVER"),
                "endpoint", S3, "partsize", "50", "sslVerify", "false", "destPath", List.of("bkt1:/" + RUN + "/"));
        assertEquals(0, rpc.call("testUserMetaSupport", meta));

        ok("syncStorage", "sto_uuid", "main-s3", "storageType", "s3", "accesskey", "S3RVER", "secretkey", rpc.rsa("S3RVER"),
                "endpoint", S3, "partsize", "20", "sslVerify", "false");
        assertEquals("20", Utils.loadConf(install + "conf/dtoreg.conf").getProperty("partsize"));

        s3.putObject("bkt1", RUN + "-bak/backup_data_i2dto_20260101.zip", "backup");
        ok("deleteBakdata", "file_name", "i2dto_config_20260101.zip");
        assertFalse(s3.doesObjectExist("bkt1", RUN + "-bak/backup_data_i2dto_20260101.zip"));
    }

    @Test
    @Order(4)
    void missingParameterAndWrongHost() throws Exception {
        JSONObject noName = rule("bad", "/tmp/", "/tmp/x/", local(), local());
        noName.remove("name");
        assertEquals(-3321, rpc.callObject("syncrule_add", noName).getIntValue("error"));
        assertEquals(-3103, rpc.callObject("syncrule_getstatus", params("synchost_uuid", "other-host")).getIntValue("error"));
        assertEquals(-32601, rpc.request("no_such_call", params()).getJSONObject("error").getIntValue("code"));
    }

    /** The licence traffic counter, from getHostTraffic (decrypted with the key sent along). */
    private static long traffic() throws Exception {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        Arrays.fill(key, (byte) 5);
        Arrays.fill(iv, (byte) 6);
        String val = call("getHostTraffic", "aes_key", rpc.rsa(Hex.toHexString(key) + new String(iv, StandardCharsets.ISO_8859_1))).getString("val");
        if (val == null) {
            return 0;
        }
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return JSON.parseObject(new String(cipher.doFinal(Base64.getDecoder().decode(val)), StandardCharsets.UTF_8)).getLongValue("total");
    }

    private static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out: " + what);
            }
            TimeUnit.MILLISECONDS.sleep(500);
        }
    }
}
