/*
 * Checks how rule objects map to and from JSON with fastjson. The cases are a syncrule_add request
 * mapped onto SyncRule, a SyncRule stored as JSON and read back, the DownloadRule kind flags and
 * snake_case fields, and the v1 SyncRule in com.i2.dto.model seen through its v2 getters.
 * syncruleAdd builds a new request on every call, so a test that changes its rule leaves the
 * others unaffected. TestInstall.init runs once before all tests.
 */
package com.i2.dtov2.mode.rule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.i2.TestInstall;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.*;

class RuleJsonTest {

    @BeforeAll
    static void init() {
        TestInstall.init();
    }

    /**
     * Most numbers arrive as quoted strings, and the keys mix camelCase with snake_case such as
     * sto_uuid. The mapping has to turn both into typed fields, and it flattens the fields nested
     * under archiveObject onto the rule itself.
     */
    private static JSONObject syncruleAdd() {
        return JSON.parseObject("{\"synchost_uuid\":\"h1\",\"cc_uuid\":\"c1\",\"ruleId\":\"r1\",\"enable\":\"1\","
                + "\"name\":\"copy\",\"ruleType\":\"2\",\"source\":[\"/data/a\",\"/data/b\"],"
                + "\"dest\":[\"bk:/a\",\"bk:/b\"],\"exList\":[\"/data/a/tmp\"],\"compareType\":\"3\","
                + "\"orphan\":\"1\",\"attrsync\":\"1\",\"tranThreadNum\":\"4\",\"filterType\":\"1\","
                + "\"filterStr\":\"*.log\",\"appDBUpEnable\":\"0\",\"policyType\":\"1\",\"policyStr\":\"0 0 1 * * ?\","
                + "\"bw\":\"08:00-18:00=100;500\",\"targetEncrypt\":\"4\",\"encryptPass\":\"AESFORM\","
                + "\"keepCmpResultNum\":\"5\",\"archiveFlag\":1,\"archiveDays\":30,\"archiveType\":2,"
                + "\"archiveObject\":{\"timeType\":4,\"fileType\":\"log\",\"nameFeature\":\"tmp\"},"
                + "\"targetStorage\":{\"storageType\":\"s3\",\"accesskey\":\"ak\",\"secretkey\":\"c2VjcmV0\","
                + "\"endpoint\":\"http://127.0.0.1:4568\",\"partsize\":\"10\",\"sto_uuid\":\"u1\",\"singer\":\"v4\","
                + "\"region\":\"us-east-1\",\"style\":\"Path\",\"sslVerify\":\"false\"}}");
    }

    /**
     * syncrule_add maps the request with params.toJavaObject(SyncRule.class).
     */
    @Test
    void syncruleAddRequestMapsOntoSyncRule() {
        // The quoted "1" and "2" come back as ints, so mapping converts strings to numbers.
        SyncRule rule = syncruleAdd().toJavaObject(SyncRule.class);
        assertEquals("r1", rule.getRuleId());
        assertEquals("copy", rule.getName());
        assertEquals(1, rule.getEnable());
        assertEquals(2, rule.getRuleType());
        assertEquals(Arrays.asList("/data/a", "/data/b"), rule.getSource());
        assertEquals(Arrays.asList("bk:/a", "bk:/b"), rule.getDest());
        assertEquals(Arrays.asList("/data/a/tmp"), rule.getExList());
        assertEquals(3, rule.getCompareType());
        assertEquals(1, rule.getOrphan());
        assertEquals(1, rule.getAttrsync());
        assertEquals(4, rule.getTranThreadNum());
        assertEquals("*.log", rule.getFilterStr());
        assertEquals(1, rule.getPolicyType());
        assertEquals("08:00-18:00=100;500", rule.getBw());
        assertEquals(4, rule.getTargetEncrypt());
        assertEquals("AESFORM", rule.getEncryptPass());
        assertEquals(5, rule.getKeepCmpResultNum());
        assertEquals(1, rule.getArchiveFlag());
        assertEquals(30, rule.getArchiveDays());
        assertEquals(2, rule.getArchiveType());
        // timeType, fileType and nameFeature came nested under archiveObject but are read directly
        // from the rule.
        assertEquals(4, rule.getTimeType());
        assertEquals("log", rule.getFileType());
        assertEquals("tmp", rule.getNameFeature());
        StorageConfig target = rule.getTargetStorage();
        assertEquals("s3", target.getStorageType());
        assertEquals("u1", target.getStoUuid());
        // The secret key is kept exactly as it was sent.
        assertEquals("c2VjcmV0", target.getSecretkey());
        assertEquals("Path", target.getStyle());
        assertEquals("false", target.getSslVerify());
        // The request had no source storage, so the field stays null rather than holding an empty
        // object.
        assertNull(rule.getSrcStorage());
        assertNotEquals(0, rule.getStatus().getStatus(), "a new rule is not reported as stopped");
    }

    /**
     * EtcdUtils stores JSONObject.toJSONString(rule) and reads it back: counters survive, the lock
     * and the decrypted secret never go out.
     */
    @Test
    void ruleStoredAsJsonKeepsDataButNotLockOrPlainSecret() {
        SyncRule rule = syncruleAdd().toJavaObject(SyncRule.class);
        // The counters are atomic holders changed through set and addAndGet, and their values must
        // still survive the JSON form.
        rule.getStatus().setStatus(2);
        rule.getStatus().getScanFileCount().set(42);
        rule.getStatus().getTranBytes().addAndGet(4096);
        // The written JSON must leave out the lock and any decrypted secret. The JSON itself is
        // the failure message, so a failing check shows what was written.
        String json = JSONObject.toJSONString(rule);
        assertFalse(json.contains("\"lock\""), json);
        assertFalse(json.contains("decryptedSecretkey"), json);

        // Reading back restores the status and the counters. The lock is still not null, even
        // though it never went out in the JSON.
        SyncRule back = JSON.parseObject(json, SyncRule.class);
        assertEquals(2, back.getStatus().getStatus());
        assertEquals(42, back.getStatus().getScanFileCount().get());
        assertEquals(4096, back.getStatus().getTranBytes().get());
        assertNotNull(back.getStatus().getLock());
        assertEquals("u1", back.getTargetStorage().getStoUuid());
        assertEquals(4, back.getTimeType());
    }

    @Test
    void downloadRuleKindFollowsRecoveryType() {
        // The row index is recoveryType, and the columns are isRecoveryHistoryRule, isRestoreRule
        // and isVolumeRule. Type 0 sets no flag, and each type from 1 to 3 sets exactly one. For
        // example, type 2 gives {false, true, false}, a restore rule.
        boolean[][] kinds = {{false, false, false}, {true, false, false}, {false, true, false}, {false, false, true}};
        for (int type = 0; type < kinds.length; type++) {
            DownloadRule rule = new DownloadRule();
            rule.setRecoveryType(type);
            assertArrayEquals(kinds[type],
                    new boolean[]{rule.isRecoveryHistoryRule(), rule.isRestoreRule(), rule.isVolumeRule()},
                    "recoveryType " + type);
        }

        // The snake_case keys restore_type and valid_days, given as quoted numbers, land in
        // restoreType and validDays.
        DownloadRule restore = JSON.parseObject("{\"ruleId\":\"d1\",\"recoveryType\":\"2\",\"restore_type\":\"1\","
                + "\"valid_days\":\"7\",\"dest\":[\"/restore\"]}").toJavaObject(DownloadRule.class);
        assertTrue(restore.isRestoreRule());
        assertEquals(1, restore.getRestoreType());
        assertEquals(7, restore.getValidDays());

        // Here recoveryType is a bare number, so both number forms must map. The password is kept
        // as it was given.
        DownloadRule volume = JSON.parseObject("{\"recoveryType\":3,\"volume_uuid\":\"v\",\"volume_name\":\"vol\","
                + "\"mount_point\":\"/mnt/v\",\"user\":\"u\",\"password\":\"AES\"}").toJavaObject(DownloadRule.class);
        assertTrue(volume.isVolumeRule());
        assertEquals("vol", volume.getVolumeName());
        assertEquals("/mnt/v", volume.getMountPoint());
        assertEquals("AES", volume.getPassword());
    }

    /**
     * The v1 rule is the v2 rule under its v1 setter names, so the v2 engine sees what v1 set.
     */
    @Test
    void v1RuleIsSeenByV2Getters() {
        // The v1 setters write the same state the v2 getters read: ruleName becomes name, bwStr
        // becomes bw and compress becomes targetCompress.
        com.i2.dto.model.SyncRule rule = new com.i2.dto.model.SyncRule();
        rule.setRuleName("copy");
        rule.setBwStr("100");
        rule.setCompress(1);
        // /b is put in first, but sources and dests come back in the TreeMap's sorted order, /a
        // then /b. Each dest sits at the index of its source.
        Map<String, String> dirs = new TreeMap<>();
        dirs.put("/b", "bk:/y");
        dirs.put("/a", "bk:/x");
        rule.setConfigDirMap(dirs);
        com.i2.dto.model.StorageConfig target = new com.i2.dto.model.StorageConfig("s3", "ak", "sk",
                "http://127.0.0.1:4568", "10", "v4", "r", "Path");
        rule.setTargetStorConfig(target);
        assertEquals("copy", rule.getName());
        assertEquals("100", rule.getBw());
        assertEquals(1, rule.getTargetCompress());
        assertEquals(Arrays.asList("/a", "/b"), rule.getSource());
        assertEquals(Arrays.asList("bk:/x", "bk:/y"), rule.getDest());
        // The v1 storage object is handed back itself, not a copy, and its config map holds the
        // storage type under destType.
        assertSame(target, rule.getTargetStorage());
        assertEquals("s3", target.getConfigMap().get("destType"));

        // a v2 storage handed in is swapped for a v1 copy the rule keeps, so v1 edits stick
        StorageConfig v2 = new StorageConfig();
        // The test checks that an edit made through getSrcStorConfig shows up in getSrcStorage,
        // and that the uuid of the v2 object handed in is kept.
        v2.setStoUuid("u2");
        rule.setSrcStorage(v2);
        rule.getSrcStorConfig().setAccessKey("new");
        assertEquals("new", rule.getSrcStorage().getAccesskey());
        assertEquals("u2", rule.getSrcStorage().getStoUuid());
    }
}
