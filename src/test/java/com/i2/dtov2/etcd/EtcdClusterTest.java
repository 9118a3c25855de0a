/*
 * Runs two agents as separate JVMs, each in its own install folder on its own RPC port, registered
 * in one etcd namespace, and drives them over RPC. The tests run in a fixed order and build on
 * each other. Rule r1, added in the second test, is still expected in the sixth and seventh, and
 * node A is restarted before node B's keys change. The test's own etcd client uses the same
 * namespace to check claims, hold locks and publish keys. On teardown both processes are stopped
 * and every key in the namespace is deleted.
 */
package com.i2.dtov2.etcd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.AgentRpc;
import com.i2.TestInstall;
import com.i2.dto.Main;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.common.exception.RuleAlreadyExistsException;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.util.Utils;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.Lock;
import io.etcd.jetcd.lock.LockResponse;
import io.etcd.jetcd.options.DeleteOption;
import io.etcd.jetcd.options.GetOption;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.i2.AgentRpc.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Issue 7: two agents, each in its own install folder and JVM, in one cluster on the etcd host
 * (bash bin/hosts.sh etcd), driven over HTTPS as the control centre drives them; one storage change
 * reaches the OBS stand-in (bash bin/hosts.sh objstore).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EtcdClusterTest {
    /**
     * A random cluster id per run keeps keys from earlier or parallel runs apart; the
     * control-centre id is derived from it.
     */
    private static final String CLUSTER = "it-" + UUID.randomUUID().toString().substring(0, 8);
    private static final String CC = "cc-" + CLUSTER;
    private static Node a;
    private static Node b;
    private static Client etcd;

    /** One agent, started the way Main starts it, in the install folder named by -Di2dto.install. */
    public static class Node {
        final String id;
        final File dir;
        final AgentRpc rpc;
        Process process;

        /**
         * Entry point of the child JVM; every other Node member runs in the test JVM.
         */
        public static void main(String[] args) throws Exception {
            // The node ends with the test: its stdin closes when the test's JVM goes away.
            Thread parent = new Thread(() -> {
                try {
                    System.in.transferTo(OutputStream.nullOutputStream());
                } catch (Exception ignored) {
                }
                System.exit(0);
            });
            // Reading stdin to its end blocks until the pipe closes. As a daemon, this thread
            // never keeps the node alive by itself.
            parent.setDaemon(true);
            parent.start();
            TestInstall.init();
            Main.start();
        }

        Node(String id, int port) throws Exception {
            this.id = id;
            // The folder sits beside the test's own install and is emptied first, so a node never
            // starts with data from an earlier run.
            dir = new File(new File(TestInstall.init()).getParentFile(), "cluster-" + id);
            org.apache.commons.io.FileUtils.deleteDirectory(dir);
            for (String sub : new String[] {"conf", "security", "data", "src"}) {
                new File(dir, sub).mkdirs();
            }
            // Each node gets its own port on the loopback address, while both share the cluster
            // id, the control-centre id and the etcd address.
            write("conf/system.conf", "rpc_port=" + port + "\nrpc_address=127.0.0.1\n");
            write("conf/dtoreg.conf", "synchost_uuid=" + id + "\ncc_uuid=" + CC + "\n");
            write("conf/regdto.conf", "cluster_id=" + CLUSTER + "\netcd_address=http://127.0.0.1:2379\nsynchost_uuid="
                    + id + "\nsynchost=127.0.0.1\nsynchost_port=" + port + "\n");
            // The RPC client is given the node's own security folder.
            rpc = new AgentRpc(port, new File(dir, "security").getPath());
            start();
        }

        /** Starts the node's process in its install folder and waits until it answers. */
        void start() throws Exception {
            // Under Surefire the test classpath is in surefire.test.class.path; otherwise the
            // JVM's own class path is used.
            String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            // The child runs Node.main with the install property pointing at the node folder, and
            // stdout and stderr both go to node.log there.
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp,
                    "-Di2dto.install=" + dir.getAbsolutePath() + File.separator, Node.class.getName())
                    .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "node.log")).start();
            // Any exception counts as not ready, such as a closed port while the JVM boots;
            // waitFor polls until the status call returns error 0 or the limit of 90 runs out.
            waitFor("node " + id + " answering", 90, () -> {
                try {
                    return rpc.callObject("syncrule_getstatus", uuids()).getIntValue("error") == 0;
                } catch (Exception e) {
                    return false;
                }
            });
        }

        void write(String name, String text) throws Exception {
            Files.writeString(new File(dir, name).toPath(), text);
        }

        byte[] read(String name) throws Exception {
            return Files.readAllBytes(new File(dir, name).toPath());
        }

        JSONObject uuids() {
            JSONObject params = new JSONObject();
            params.put("synchost_uuid", id);
            params.put("cc_uuid", CC);
            return params;
        }

        JSONObject call(String method, JSONObject params) throws Exception {
            // Every call carries this node's synchost_uuid and cc_uuid unless params override
            // them.
            return rpc.callObject(method, withUuids(this, params));
        }

        /** The rules this node holds, by id, from syncrule_getstatus. */
        JSONArray rules() throws Exception {
            // The msg field holds the rule list as a JSON string, so it is parsed a second time.
            return JSON.parseArray(call("syncrule_getstatus", new JSONObject()).getString("msg"));
        }

        void stop() throws Exception {
            // A plain destroy comes first so the agent can shut down, and the process is only
            // killed if it is still alive after 20 seconds.
            process.destroy();
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }

    @BeforeAll
    static void startCluster() throws Exception {
        // The client is namespaced by the cluster id, so keys such as /synchost_info/r1 that the
        // test reads and writes are the ones the nodes see.
        etcd = Client.builder().endpoints("http://127.0.0.1:2379").namespace(bytes(CLUSTER)).build();
        a = new Node("node-a", 18444);
        b = new Node("node-b", 18445);
    }

    @AfterAll
    static void stopCluster() throws Exception {
        // The null checks cover a setup that failed before both nodes existed.
        for (Node node : new Node[] {a, b}) {
            if (node != null) {
                node.stop();
            }
        }
        if (etcd != null) {
            // Deleting prefix / within the namespace removes every key of this cluster and nothing
            // else.
            etcd.getKVClient().delete(bytes("/"), DeleteOption.builder().isPrefix(true).build()).get(10, TimeUnit.SECONDS);
            etcd.close();
        }
    }

    /** A local-to-local sync rule from dir/src to dir/dst of the node. */
    private static JSONObject rule(Node node, String ruleId, int policyType, String policyStr) {
        JSONObject local = new JSONObject();
        local.put("storageType", "localfs");
        local.put("stoUuid", "local-" + ruleId);
        local.put("partsize", "50");
        JSONObject rule = new JSONObject();
        rule.put("ruleId", ruleId);
        rule.put("enable", 1);
        rule.put("name", "rule " + ruleId);
        rule.put("ruleType", 0);
        // Source and destination are folders inside the node's own install, so the two nodes never
        // share files.
        rule.put("source", List.of(new File(node.dir, "src").getAbsolutePath() + File.separator));
        rule.put("dest", List.of(new File(node.dir, "dst").getAbsolutePath() + File.separator));
        rule.put("exList", List.of());
        rule.put("compareType", 0);
        rule.put("orphan", 0);
        rule.put("attrsync", 0);
        rule.put("tranThreadNum", 2);
        rule.put("filterType", "0");
        rule.put("appDBUpEnable", "0");
        rule.put("policyType", policyType);
        rule.put("policyStr", policyStr);
        rule.put("srcStorage", local);
        // The clone gives the target its own object with the same settings as the source.
        rule.put("targetStorage", local.clone());
        return rule;
    }

    private static JSONObject withUuids(Node node, JSONObject params) {
        JSONObject full = node.uuids();
        // Params are put after the ids, so a key present in both keeps the value from params.
        full.putAll(params);
        return full;
    }

    private static String claim(String ruleId) throws Exception {
        // An absent key gives null, which the tests read as no node having claimed the rule.
        List<KeyValue> kvs = etcd.getKVClient().get(bytes("/synchost_info/" + ruleId)).get(10, TimeUnit.SECONDS).getKvs();
        return kvs.isEmpty() ? null : kvs.get(0).getValue().toString(StandardCharsets.UTF_8);
    }

    private static boolean holds(Node node, String ruleId) throws Exception {
        // Searches only this node's own rule list, as returned by syncrule_getstatus.
        return node.rules().stream().anyMatch(r -> ruleId.equals(((JSONObject) r).getString("ruleId")));
    }

    @Test
    @Order(1)
    void keysOfTheFirstNodeAreTakenUpByTheSecond() throws Exception {
        // The key files are compared byte for byte; B is expected to have taken A's keys when it
        // joined.
        for (String key : new String[] {"in1", "in2", "out", "i2_private_key.pem", "i2_public_key.pem"}) {
            assertArrayEquals(a.read("security/" + key), b.read("security/" + key), key);
        }
        // So a secret wrapped for one node is read by the other (-3702 if B could not unwrap it).
        JSONObject params = new JSONObject();
        params.put("storageType", "localfs");
        params.put("accesskey", "");
        // The secret is wrapped with A's RPC client but sent to B, and 3600 is the answer expected
        // when B unwraps it.
        params.put("secretkey", a.rpc.rsa("secret"));
        params.put("endpoint", "");
        params.put("destPath", List.of(b.dir.getAbsolutePath()));
        assertEquals(3600, b.rpc.call("testUserMetaSupport", withUuids(b, params)));
    }

    @Test
    @Order(2)
    void ruleAddedOnOneIsClaimedByItAndReadFromEtcdOnTheOther() throws Exception {
        // Added with policy type 2, r1 is expected to be claimed by A at once, unlike r2 below,
        // which is added with policy type 0 and stays unclaimed.
        assertEquals(0, a.call("syncrule_add", rule(a, "r1", 2, "3600")).getIntValue("error"));
        assertEquals("node-a", claim("r1"));
        assertTrue(holds(a, "r1"));

        JSONObject ids = new JSONObject();
        ids.put("ruleIds", "r1");
        // B does not hold r1 but is still expected to answer for it with the rule as stored in
        // etcd.
        JSONObject status = b.call("syncrule_getstatus", ids);
        assertEquals(0, status.getIntValue("error"));
        JSONArray fromEtcd = JSON.parseArray(status.getString("msg"));
        assertEquals("r1", fromEtcd.getJSONObject(0).getString("ruleId"));
        assertEquals("rule r1", fromEtcd.getJSONObject(0).getString("name"));

        JSONObject start = new JSONObject();
        start.put("ruleId", "r1");
        start.put("start", 1);
        // A start on B of a rule that A has claimed is refused with -3012 and leaves the claim
        // with A.
        assertEquals(-3012, b.call("syncrule_operate", start).getIntValue("error"));
        assertEquals("node-a", claim("r1"));
    }

    @Test
    @Order(3)
    void ruleDeletedOnOneLeavesTheOtherThroughTheWatch() throws Exception {
        assertEquals(0, a.call("syncrule_add", rule(a, "r2", 0, "")).getIntValue("error"));
        // The same id added on B is refused with -3322, even with a different policy.
        assertEquals(-3322, b.call("syncrule_add", rule(b, "r2", 2, "3600")).getIntValue("error"));
        assertNull(claim("r2"));
        // B takes a copy of the unclaimed rule when it modifies it, A then deletes the rule.
        JSONObject modified = rule(b, "r2", 0, "");
        modified.put("name", "renamed on b");
        assertEquals(0, b.call("syncrule_modify", modified).getIntValue("error"));
        assertTrue(holds(b, "r2"));
        // asked for its own r2 and A's r1 (not held here), B answers both
        JSONObject ids = new JSONObject();
        ids.put("ruleIds", "r2,r1");
        // Two entries come back: r2 from B's own rules and r1 from etcd.
        assertEquals(2, JSON.parseArray(b.call("syncrule_getstatus", ids).getString("msg")).size());
        JSONObject del = new JSONObject();
        del.put("ruleId", "r2");
        assertEquals(0, a.call("syncrule_del", del).getIntValue("error"));
        // The deletion can reach B only through its watch, so the test polls instead of checking
        // once.
        waitFor("r2 gone from node b", 15, () -> !holds(b, "r2"));
    }

    @Test
    @Order(4)
    void trafficCounterWaitsForTheTranBytesLock() throws Exception {
        // The file holds 4096 zero bytes, so the expected counter rise is exactly 4096.
        Files.write(new File(a.dir, "src/data.bin").toPath(), new byte[4096]);
        assertEquals(0, a.call("syncrule_add", rule(a, "r3", 0, "")).getIntValue("error"));
        long before = a.rpc.traffic(a.uuids());
        Lock lock = etcd.getLockClient();
        // The 30-second lease bounds the test's lock even if the finally block never runs.
        long lease = etcd.getLeaseClient().grant(30).get(10, TimeUnit.SECONDS).getID();
        // The test holds /lock/tranBytes itself, so node A has to wait for it.
        LockResponse held = lock.lock(bytes("/lock/tranBytes"), lease).get(10, TimeUnit.SECONDS);
        try {
            JSONObject start = new JSONObject();
            start.put("ruleId", "r3");
            start.put("start", 1);
            assertEquals(0, a.call("syncrule_operate", start).getIntValue("error"));
            // Two keys under the lock prefix mean the test's own key plus the one node A created
            // while waiting.
            waitFor("node a waiting for /lock/tranBytes", 30, () -> etcd.getKVClient()
                    .get(bytes("/lock/tranBytes"), GetOption.builder().isPrefix(true).build())
                    .get(10, TimeUnit.SECONDS).getKvs().size() == 2);
            // While the test holds the lock, A's traffic counter must not move.
            assertEquals(before, a.rpc.traffic(a.uuids()));
        } finally {
            lock.unlock(held.getKey()).get(10, TimeUnit.SECONDS);
            etcd.getLeaseClient().revoke(lease).get(10, TimeUnit.SECONDS);
        }
        // Once the lock is released, A is expected to take it and add the 4096 bytes it sent.
        waitFor("the counter updated", 20, () -> a.rpc.traffic(a.uuids()) == before + 4096);
    }

    /** EtcdUtils' own lock lives as long as it is held, not one lease-time. */
    @Test
    @Order(5)
    void distributedLockOutlivesItsLeaseTime() throws Exception {
        // EtcdUtils keeps a static client. The test sets it to its own namespaced client so the
        // in-process calls reach this cluster's keys, and it clears the client again in finally.
        Field client = EtcdUtils.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, etcd);
        try {
            AbstractMap.SimpleEntry<Lock, String> entry = EtcdUtils.getDistributedLock("/lock/test");
            // After this wait, the lock key must still be the only key under /lock/test/.
            TimeUnit.SECONDS.sleep(4);
            assertEquals(1, EtcdUtils.getKVByPrefix("/lock/test/").size());
            EtcdUtils.unlockDistributedLock(entry, "/lock/test");
            waitFor("lock released", 5, () -> EtcdUtils.getKVByPrefix("/lock/test/").isEmpty());
        } finally {
            client.set(null, null);
        }
    }

    /** putRule(rule, true) refuses the rule's own id only, and tells its caller so. */
    @Test
    @Order(6)
    void putRuleRefusesOnlyAnIdAlreadyStored() throws Exception {
        Field client = EtcdUtils.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, etcd);
        try {
            BaseRule rule = new BaseRule();
            rule.setRuleId("r");
            // The id r is a prefix of r1, which the second test stored, so this first put checks
            // that an id sharing a prefix is not taken as a duplicate.
            rule.setName("a prefix of r1");
            EtcdUtils.putRule(rule, true);
            assertEquals(1, EtcdUtils.getKV("/rule/r").size());
            assertThrows(RuleAlreadyExistsException.class, () -> EtcdUtils.putRule(rule, true));
        } finally {
            // Removes the test rule so it does not show up in later tests.
            EtcdUtils.deleteKV("/rule/r");
            client.set(null, null);
        }
    }

    @Test
    @Order(7)
    void aNodeStartedAgainHoldsItsRulesAgain() throws Exception {
        assertEquals("node-a", claim("r1"));
        a.stop();
        // The node's key under /service/dto is expected to disappear once its process is gone, so
        // the restart begins from an unregistered node.
        waitFor("node a gone from etcd", 15, () -> etcd.getKVClient().get(bytes("/service/dto/node-a"))
                .get(10, TimeUnit.SECONDS).getKvs().isEmpty());
        a.start();
        waitFor("r1 back on node a", 20, () -> holds(a, "r1"));
        // After the restart r1 is held again, and the claim still names node-a.
        assertEquals("node-a", claim("r1"));
    }

    /** A running node seals its stored secrets, on disk and loaded, again under keys another node puts into etcd. */
    @Test
    @Order(8)
    void secretsStayReadableWhenTheClusterKeysChange() throws Exception {
        // INSTALL_PATH in this JVM is pointed at B's folder so that the Utils path lookups read
        // B's conf; the previous value is restored in finally.
        Field install = Utils.class.getDeclaredField("INSTALL_PATH");
        install.setAccessible(true);
        Object own = install.get(null);
        install.set(null, b.dir.getPath() + File.separator);
        try {
            // The auth secret is encrypted in this JVM before B's keys change.
            b.write("conf/auth.conf", "username=cc-user\nsecret=" + AESTools.encryptAES256("s3cret") + "\n");
            // B runs with a registration that holds a control-centre secret.
            b.stop();
            b.write("conf/dtoreg.conf", "synchost_uuid=node-b\ncc_uuid=" + CC + "\nsto_uuid=sto-b\nctrl_secret_key="
                    + AESTools.encryptAES256("ctrl-key") + "\n");
            b.start();
            // Thirty-two random bytes published under /security/key/in2 act as a new key from
            // another node, and B is expected to write them to its security/in2.
            byte[] in2 = new byte[32];
            new SecureRandom().nextBytes(in2);
            etcd.getKVClient().put(bytes("/security/key/in2"), bytes(Base64.getEncoder().encodeToString(in2)))
                    .get(10, TimeUnit.SECONDS);
            waitFor("the new in2 on node b", 15, () -> Arrays.equals(in2, b.read("security/in2")));
            // The earlier auth secret must still decrypt once B holds the new keys.
            waitFor("b's secret readable under its new keys", 15, () -> "s3cret".equals(new String(AESTools
                    .decryptAES256(Utils.loadConf(Utils.getConfPath() + "auth.conf").getProperty("secret")))));
            // A storage change saves the registration B holds: its secret is sealed under the new keys too.
            JSONObject storage = new JSONObject();
            // This storage id matches the sto_uuid written into B's registration above.
            storage.put("sto_uuid", "sto-b");
            storage.put("storageType", "obs");
            storage.put("accesskey", "tester");
            storage.put("secretkey", b.rpc.rsa("testing"));
            storage.put("endpoint", "http://127.0.0.1:9100");
            storage.put("style", "Path");
            storage.put("partsize", "5");
            assertEquals(0, b.call("syncStorage", storage).getIntValue("error"));
            assertEquals("ctrl-key", new String(AESTools.decryptAES256(
                    Utils.loadConf(Utils.getConfPath() + "dtoreg.conf").getProperty("ctrl_secret_key"))));
        } finally {
            install.set(null, own);
        }
    }

    /** A client that cannot be built (here: no etcd_address) fails the registration. */
    @Test
    @Order(9)
    void registrationWithoutAnEtcdAddressFails() throws Exception {
        // A fresh EtcdConfig is set through reflection; this test is ordered last because it
        // leaves that config in place.
        Field config = EtcdUtils.class.getDeclaredField("etcdConfig");
        config.setAccessible(true);
        config.set(null, new EtcdConfig());
        assertFalse(EtcdUtils.serviceRegistry());
    }

    /**
     * All etcd keys and values in these tests are UTF-8 text.
     */
    private static ByteSequence bytes(String text) {
        return ByteSequence.from(text, StandardCharsets.UTF_8);
    }
}
