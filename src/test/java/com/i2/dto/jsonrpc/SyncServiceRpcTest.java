/*
 * Drives the agent's v1 JSON-RPC calls end to end. start boots the agent in this JVM from a fresh
 * conf, and each call goes through AgentRpc with secrets RSA-wrapped, while cc posts setup to the
 * control-centre host on port 58086. The tests run in @Order and share state. Order 1 registers
 * the host, which orders 2 to 5 rely on. Order 2 uploads a.txt under bkt1:/v1rpc-RUN, which order
 * 3 lists and deletes. Order 6 deregisters. RUN makes every host, rule, storage, path and document
 * name unique, so leftovers on the shared hosts from earlier runs never collide.
 */
package com.i2.dto.jsonrpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.AgentRpc;
import com.i2.TestInstall;
import com.i2.dto.Main;
import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.model.RevertRecord;
import com.i2.dtov2.data.dao.ArchiveRecordDao;
import com.i2.dtov2.data.dao.BucketMessageDao;
import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.data.dao.ScanResultDao;
import com.i2.dtov2.data.dao.StorageMessageDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.dao.RevertRecordSqlDao;
import com.i2.dtov2.mode.ExecResult;
import com.i2.dtov2.mode.ScanResult;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every v1 call over HTTPS as the control centre makes it, against the agent started in this JVM (Main.start,
 * RPC port 18443) and the hosts of bin/hosts.sh: cc (control-centre stand-in), s3, objstore, search, etcd.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SyncServiceRpcTest {
    /**
     * Base 36 keeps the nanoTime suffix short.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);
    private static final String HOST = "host-" + RUN;
    private static final String CC = "cc-" + RUN;
    private static final String S3 = "https://127.0.0.1:4568";
    /**
     * Sixteen ASCII bytes, one AES block, as IvParameterSpec needs for CTR; the same IV is
     * appended to the hex key in the RSA payloads of key renewal and traffic.
     */
    private static final String IV = "0123456789abcdef";
    /**
     * The port can be overridden with the system property i2dto.rpcPort; start writes it into
     * system.conf before the agent starts.
     */
    private static final int PORT = Integer.getInteger("i2dto.rpcPort", 18443);
    private static AgentRpc rpc;
    private static SSLContext ccTls;
    /**
     * Set right after the first successful synchost_add; order 2 waits until 11 s after it.
     */
    private static long registeredAt;
    /**
     * The install's conf directory, with a trailing separator, so file names are appended
     * directly.
     */
    private static String conf;

    @BeforeAll
    static void start() throws Exception {
        conf = TestInstall.init() + "conf" + File.separator;
        // The v1 calls send no sslVerify, and the s3 host's certificate is self-signed.
        System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
        // The agent trusts the control-centre stand-in's certificate through the JVM's trust store setting.
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", System.getenv().getOrDefault("HOSTS_DIR", "/tmp/i2dto-hosts") + "/cc/cc-trust.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
        // init with nulls uses the default key and trust managers, and these read the trustStore
        // properties set just above, so this context trusts the control-centre host's certificate.
        ccTls = SSLContext.getInstance("TLSv1.2");
        ccTls.init(null, null, null);
        // Overwrites any system.conf so the agent listens on the loopback address at PORT.
        Files.writeString(Path.of(conf, "system.conf"), "rpc_port=" + PORT + "\nrpc_address=127.0.0.1\n");
        // Removing both registration files makes the agent start unregistered, so order 1's first
        // synchost_add is a fresh registration and the repeat gets -3303.
        Files.deleteIfExists(Path.of(conf, "dtoreg.conf"));
        Files.deleteIfExists(Path.of(conf, "regdto.conf"));
        // The conf files are written before this so the agent starts with them.
        Main.start();
        rpc = new AgentRpc(PORT, Utils.getSecurityPath());
        // Gives the control-centre host the key pair that registration later sends as
        // ctrl_access_key and ctrl_secret_key.
        cc("/admin/keys", json("access_key", "ak-" + RUN, "secret_key", "cc-secret-" + RUN));
    }

    /**
     * Arguments alternate key and value: json("a", 1, "b", 2) gives {"a":1,"b":2}. An odd count
     * throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
     * ClassCastException.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    private static JSONObject ids(Object... pairs) {
        // The two ids are put after the pairs, so they replace same-named pairs; callers override
        // them only with a later fluentPut, as the cc_uuid "other" check does.
        return json(pairs).fluentPut("synchost_uuid", HOST).fluentPut("cc_uuid", CC);
    }

    private static JSONArray arr(Object... items) {
        return new JSONArray(Arrays.asList(items));
    }

    /**
     * Turns the checked exception into an unchecked one so rsa can be used inside argument lists
     * and waitFor lambdas.
     */
    private static String rsa(String secret) {
        try {
            return rpc.rsa(secret);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object call(String method, JSONObject params) throws Exception {
        return rpc.call(method, params);
    }

    /**
     * Assumes the reply is a JSON object; getIntValue gives 0 when there is no error field, so 0
     * also covers replies that carry no error at all.
     */
    private static int error(String method, JSONObject params) throws Exception {
        return ((JSONObject) call(method, params)).getIntValue("error");
    }

    /** What the control centre's operator gives its stand-in (or reads back from it). */
    private static String cc(String path, JSONObject body) throws Exception {
        // With a body, setDoOutput turns the request into a POST; without one it stays a GET.
        // getInputStream throws IOException on an HTTP error status, which fails the test.
        HttpsURLConnection con = (HttpsURLConnection) new URL("https://127.0.0.1:58086" + path).openConnection();
        con.setSSLSocketFactory(ccTls.getSocketFactory());
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The registration the control centre sends: standalone, its storage the s3 host's bucket bkt1. */
    private static JSONObject registration() {
        // Every secret travels RSA-wrapped; ctrl_secret_key wraps the same secret start handed to
        // the control-centre host, and sync_type "1" makes this a standalone registration.
        return ids("name", "agent", "address", "127.0.0.1", "port", String.valueOf(PORT), "cc_address", "127.0.0.1",
                "username", "cc-user", "secret", rsa("pw"), "syncdb_host", "127.0.0.1", "destType", "s3",
                "accesskey", "S3RVER", "secretkey", rsa("S3RVER"), "endpoint", S3, "partsize", "10", "default_bucket", "bkt1",
                "sto_uuid", "sto-dest-" + RUN, "sync_type", "1", "ctrl_access_key", "ak-" + RUN,
                "ctrl_secret_key", rsa("cc-secret-" + RUN));
    }

    /** The s3 host's credentials, under the key names of the snake_case calls or of the others. */
    private static JSONObject s3(boolean snake, Object... pairs) {
        // The storage fields are added after the pairs and after the ids, so they win over
        // same-named pairs.
        return ids(pairs).fluentPut(snake ? "storage_type" : "storageType", "s3").fluentPut("endpoint", S3)
                .fluentPut(snake ? "access_key" : "accesskey", "S3RVER").fluentPut(snake ? "secret_key" : "secretkey", rsa("S3RVER"));
    }

    private static JSONObject obs(Object... pairs) {
        // bucket_name carries a trailing colon, in the same "bucket:" form as the bkt1: paths used
        // elsewhere.
        return ids(pairs).fluentPut("storage_type", "obs").fluentPut("access_key", "ak").fluentPut("secret_key", rsa("sk"))
                .fluentPut("endpoint", "http://127.0.0.1:9100").fluentPut("bucket_name", "bkt1:");
    }

    private static String listing(String prefix) throws Exception {
        // The reply is a plain string that callers search with contains; an empty prefix lists the
        // buckets themselves, as order 3 checks with "bkt1:".
        return (String) call("readObjectStorDir", s3(false, "prefix", prefix));
    }

    /** AES-CTR under the control centre's key and IV, as the agent answers it. */
    private static String decrypt(byte[] key, String b64) throws Exception {
        // CTR is a stream mode, so it needs no padding; the 32-byte key used here makes it
        // AES-256.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
        return new String(cipher.doFinal(Base64.getDecoder().decode(b64)), StandardCharsets.UTF_8);
    }

    /** This JVM's open sockets to the control-centre stand-in (port 58086 is E2E6 in /proc/net/tcp). */
    private static Set<String> ccSockets() throws Exception {
        Set<String> inodes = new HashSet<>();
        // Both the IPv4 and the IPv6 tables are read, since the connection may use either.
        for (String table : new String[] {"/proc/self/net/tcp", "/proc/self/net/tcp6"}) {
            for (String line : Files.readAllLines(Path.of(table))) {
                // In these tables field 2 is the remote address as hex ip:port and field 9 is the
                // socket inode; the header line's field 2 never ends with the port and is skipped.
                String[] fields = line.trim().split("\\s+");
                if (fields[2].endsWith(":E2E6")) {
                    inodes.add("socket:[" + fields[9] + "]");
                }
            }
        }
        Set<String> open = new HashSet<>();
        // These tables list every socket of the network namespace; matching them against this
        // process's fd links ("socket:[inode]") keeps only the JVM's own sockets.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String link = Files.readSymbolicLink(fd.toPath()).toString();
                if (inodes.contains(link)) {
                    open.add(link);
                }
            } catch (IOException closed) {
            }
        }
        return open;
    }

    @Test
    @Order(1)
    void registrationKeysTrafficAndUpgrade() throws Exception {
        // The storage is listed for this host at the control-centre host before registration, so
        // the agent can fetch and record it afterwards, as the waitFor below checks.
        cc("/admin/storages", json("cc_uuid", CC, "synchost_uuid", HOST, "dto_storages", arr(json("sto_uuid", "sto-" + RUN,
                "sto_type", "s3", "address", S3, "access_key", "S3RVER", "secret_key", rsa("S3RVER"), "part_size", "10",
                "remote_path", "", "access_mode", 1))));
        // Only the two ids and no registration fields: the call is refused with -3305.
        assertEquals(-3305, error("synchost_add", ids()));
        JSONObject added = (JSONObject) call("synchost_add", registration());
        // Taken at once so order 2's 11-second wait counts from this registration.
        registeredAt = System.currentTimeMillis();
        // A successful synchost_add answers with error 2, here and in the cluster join of order 6.
        assertEquals(2, added.getIntValue("error"));
        // Registering the same host again is refused with -3303.
        assertEquals(-3303, error("synchost_add", registration()));
        assertEquals("cc-user", Utils.loadConf(conf + "auth.conf").getProperty("username"));
        // Polls until the storage and its bucket bkt1 are recorded.
        AgentRpc.waitFor("storage and bucket listed by the control centre recorded", 60, () ->
                StorageMessageDao.getInstance().getStorageByUuid("sto-" + RUN) != null
                        && BucketMessageDao.getInstance().getPidByBucketAndUuid("bkt1", "sto-" + RUN) != null);

        JSONObject status = (JSONObject) call("synchost_getstatus", ids());
        // msg is a JSON string, parsed a second time, whose version must equal the agent build's.
        assertEquals("9.1.2-2502280124", JSON.parseObject(status.getString("msg")).getString("version"));
        // A foreign cc_uuid gives -3101, and a call with no cc_uuid gives -3305.
        assertEquals(-3101, error("synchost_getstatus", ids().fluentPut("cc_uuid", "other")));
        assertEquals(-3305, error("synchost_getstatus", json("synchost_uuid", HOST)));
        // Modify also answers 2, and it rewrites dtoreg.conf with the new name.
        assertEquals(2, error("synchost_modify", registration().fluentPut("name", "agent2")));
        assertEquals("agent2", Utils.loadConf(conf + "dtoreg.conf").getProperty("name"));

        // Key renewal: the control centre's AES key (hex) and IV travel RSA-wrapped; answers come back under them.
        byte[] key = new byte[32];
        // Thirty-two bytes of 7 give a 64-character hex key; the RSA payload is that key followed
        // by the 16-character IV, 80 characters in all.
        Arrays.fill(key, (byte) 7);
        String hexKey = org.bouncycastle.util.encoders.Hex.toHexString(key);
        JSONObject renewal = (JSONObject) call("requestKeyRenewal", ids("aes_key", rsa(hexKey + IV)));
        // The decrypted random is 8 characters followed by the hex key, so substring(8) must equal
        // hexKey, and its first 8 characters are what confirmation must echo.
        String random = decrypt(key, renewal.getString("random"));
        assertEquals(hexKey, random.substring(8));
        // Confirming with the wrong 8 characters gives -3703; the accepted form is hexKey, then
        // the 8 characters, then the IV.
        assertEquals(-3703, error("confirmKeyRenewal", ids("aes_key", "x", "random", rsa(hexKey + "99999999" + IV))));
        JSONObject renewed = (JSONObject) call("confirmKeyRenewal", ids("aes_key", "x", "random", rsa(hexKey + random.substring(0, 8) + IV)));
        // The public key returned under the renewed key must equal the plain answer of
        // getPublicKey.
        assertEquals(((JSONObject) call("getPublicKey", json())).getString("publicKey"), decrypt(key, renewed.getString("publicKey")));

        // Traffic: the control centre's total is merged into the licence counter, which comes back under its key.
        JSONObject traffic = (JSONObject) call("getHostTraffic_v1", ids("aes_key", rsa(hexKey + IV), "val", rsa("{\"total\":123456789}")));
        // The check uses >= because the counter is merged and never lowered, and earlier runs or
        // tests may have raised it beyond 123456789.
        assertTrue(JSON.parseObject(decrypt(key, traffic.getString("val"))).getLongValue("total") >= 123456789L);

        // Upgrade: the package the control centre offers is fetched (signed) and its installer run.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The installer writes its first argument into ran.txt in the directory given as its
        // second; the test expects the pid and the install path.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("upgrade.sh"));
            out.write("echo \"$1\" > \"$2/ran.txt\"\n".getBytes(StandardCharsets.US_ASCII));
        }
        // a newer minor version with a lower patch number is newer all the same
        cc("/admin/release", json("plat", "i2dto_lin.x86_64", "version", "9.2.0-2601010000", "file", "i2dto.zip",
                "data", Base64.getEncoder().encodeToString(zip.toByteArray())));
        // Snapshot of the sockets already open, so only connections made by the upgrade count.
        Set<String> open = ccSockets();
        // upGrade answers 0 before the installer has run, so its effect is awaited below.
        assertEquals(0, error("upGrade", ids()));
        File ran = new File(Utils.getInstallPath(), "ran.txt");
        // The runtime name has the form pid@host, so the part before @ is the pid.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        AgentRpc.waitFor("upgrade installer run with the agent's pid and install path", 60, () -> ran.isFile() && Files.readString(ran.toPath()).trim().equals(pid));
        Set<String> left = ccSockets();
        left.removeAll(open);
        assertEquals(Set.of(), left, "the version check and the package download leave no connection open");
        // An older release than the agent's own is refused with a negative error, so no downgrade
        // happens.
        cc("/admin/release", json("plat", "i2dto_lin.x86_64", "version", "9.1.1-2401010000", "file", "old.zip", "data", ""));
        assertTrue(error("upGrade", ids()) < 0);
        // The successful and the refused upGrade both carry this host's uuid, hence a count of 2.
        try (Connection log = DriverManager.getConnection("jdbc:sqlite:" + Utils.getDataDbPath() + "dtolog");
             ResultSet rows = log.createStatement().executeQuery("SELECT COUNT(*) FROM dto_log WHERE message LIKE 'rpc=upGrade%" + HOST + "%'")) {
            assertEquals(2, rows.getInt(1), "calls kept in the operation log");
        }
    }

    @Test
    @Order(2)
    void v1SyncAndDownloadRulesRunOverTheEngine() throws Exception {
        // A first registration reloads the agent's rules 10 s later; rules are changed only after that.
        Thread.sleep(Math.max(0, registeredAt + 11000 - System.currentTimeMillis()));
        Path src = Files.createTempDirectory(Path.of(Utils.getTempPath()), "v1src");
        Files.writeString(src.resolve("a.txt"), RUN);
        String dest = "bkt1:/v1rpc-" + RUN;
        String r = "r-" + RUN;
        // A local folder to bucket rule; its single source and destination come as one-element
        // arrays.
        JSONObject rule = ids("ruleId", r, "enable", "1", "name", r, "ruleType", "1", "source", arr(src.toString()),
                "dest", arr(dest), "exList", arr(), "compareType", "0", "orphan", "0", "attrsync", "0", "tranThreadNum", "2",
                "filterType", "0", "appDBUpEnable", "0", "policyType", "0", "policyStr", "");
        assertEquals(0, error("syncrule_add_v1", rule));
        // Adding the same ruleId again is refused with -3322.
        assertEquals(-3322, error("syncrule_add_v1", rule));
        assertEquals(0, error("syncrule_modify_v1", rule.fluentPut("name", "r2-" + RUN)));
        // A start of "0" on this rule is refused with -3013; "1" starts it.
        assertEquals(-3013, error("syncrule_operate_v1", ids("ruleId", r, "start", "0")));
        assertEquals(0, error("syncrule_operate_v1", ids("ruleId", r, "start", "1")));
        AgentRpc.waitFor("file uploaded by the v1 rule", 60, () -> listing(dest + "/").contains("a.txt"));
        // Orphan deletion is retried until it answers 0, which happens once the run has stopped.
        AgentRpc.waitFor("orphan processing once the rule stopped", 60, () -> error("syncrule_orphan_del_v1", ids("ruleId", r)) == 0);
        // msg is a JSON array string; its first entry's name shows the modify took effect.
        JSONArray statuses = JSON.parseArray(((JSONObject) call("syncrule_getstatus_v1", ids("ruleIds", r))).getString("msg"));
        assertEquals("r2-" + RUN, statuses.getJSONObject(0).getString("name"));
        // Polls the reports the control-centre host received on the statistics API until one
        // mentions the rule.
        AgentRpc.waitFor("run statistics posted (signed) to the control centre", 60, () -> cc("/admin/reports?api=/api/dto/statistics", null).contains(r));
        assertEquals(0, error("syncrule_del_v1", ids("ruleId", r)));
        // Deleting an already deleted rule gives -3323.
        assertEquals(-3323, error("syncrule_del_v1", ids("ruleId", r)));

        Path restore = Files.createTempDirectory(Path.of(Utils.getTempPath()), "v1restore");
        String d = "d-" + RUN;
        // The download rule's source is the bucket folder the sync rule filled, so it depends on
        // the upload above having finished.
        JSONObject down = ids("ruleId", d, "enable", "1", "name", d, "source", arr(dest), "dest", arr(restore.toString()),
                "exList", arr(), "compareType", "0", "tranThreadNum", "2", "filterType", "0", "policyType", "0",
                "policyStr", "", "recoveryType", "0");
        assertEquals(0, error("downrule_add_v1", down));
        assertEquals(0, error("downrule_modify_v1", down.fluentPut("tranThreadNum", "1")));
        assertEquals(0, error("downrule_operate_v1", ids("ruleId", d, "start", "1")));
        AgentRpc.waitFor("file restored by the v1 download rule", 60, () -> Files.exists(restore.resolve("a.txt")));
        assertTrue(((JSONObject) call("downrule_getstatus_v1", ids())).getString("msg").contains(d));
        // Deletion is retried until the download rule has stopped.
        AgentRpc.waitFor("download rule deleted once stopped", 60, () -> error("downrule_del_v1", ids("ruleId", d)) == 0);
    }

    @Test
    @Order(3)
    void storageBrowsingAndObjectCalls() throws Exception {
        // This folder holds a.txt from order 2 until the delete task at the end of this test
        // removes it.
        String dir = "bkt1:/v1rpc-" + RUN + "/";
        assertTrue(listing("").contains("bkt1:"));
        // The snake_case variant pages through a folder; an empty marker asks for the first page.
        JSONObject page = (JSONObject) call("read_obj_and_dir_v1", s3(true, "prefix", dir, "marker", ""));
        assertTrue(page.getJSONArray("dir_list").toJSONString().contains("a.txt"));
        assertEquals(0, ((JSONObject) call("read_obj_and_dir_v1", s3(true, "prefix", dir, "marker", "", "timepoint", 5000,
                "mapper_path", ""))).getIntValue("code"));
        assertEquals(0, error("testUserMetaSupport_v1", s3(false, "destPath", arr(dir))));

        Path local = Files.createTempDirectory(Path.of(Utils.getTempPath()), "v1dir");
        Files.createDirectory(local.resolve("sub"));
        Files.writeString(local.resolve("f.txt"), "x");
        assertEquals("[{\"name\":\"sub\",\"isdir\":\"1\"},{\"name\":\"f.txt\",\"isdir\":\"0\"}]",
                ((JSONArray) call("readDir_v1", ids("dir", local.toString(), "showFile", "1"))).toJSONString());
        // A folder that does not exist gives -3500.
        assertEquals(-3500, error("readDir_v1", ids("dir", local + "/none")));
        // An embedded FTP server on port 2121 whose only user is rooted at the local folder; the
        // user is saved before the server is created.
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(2121);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("ftpuser");
        user.setPassword("ftppass");
        user.setHomeDirectory(local.toString());
        factory.getUserManager().save(user);
        FtpServer ftp = factory.createServer();
        ftp.start();
        try {
            // The FTP root must list sub before f.txt.
            assertTrue(((String) call("readObjectStorDir", ids("storageType", "ftp", "userName", "ftpuser", "password", "ftppass",
                    "address", "127.0.0.1:2121", "remotePath", "/", "prefix", ""))).matches(".*sub.*f\\.txt.*"));
            // A v1 rule from the FTP folder (nested too) to the bucket; the second run sends only the change.
            Files.writeString(local.resolve("sub/g.txt"), RUN);
            String r = "ftp-" + RUN;
            assertEquals(0, error("syncrule_add_v1", ids("ruleId", r, "enable", "1", "name", r, "ruleType", "0", "source", arr("/"),
                    "dest", arr("bkt1:/v1ftp-" + RUN), "exList", arr(), "compareType", "0", "orphan", "0", "attrsync", "0",
                    "tranThreadNum", "2", "filterType", "0", "appDBUpEnable", "0", "policyType", "0", "policyStr", "",
                    "srcStorage", json("storageType", "ftp", "userName", "ftpuser", "password", "ftppass", "address", "127.0.0.1:2121",
                            "remotePath", "/", "sto_uuid", "sto-ftp-" + RUN))));
            Callable<JSONObject> run = () -> JSON.parseArray(((JSONObject) call("syncrule_getstatus_v1", ids("ruleIds", r)))
                    .getString("msg")).getJSONObject(0);
            // The first run, with f.txt "x", sends f.txt and g.txt (2 files); the second, with
            // f.txt changed to "xyz", sends only f.txt (1 file) and skips g.txt.
            for (String text : new String[] {"x", "xyz"}) {
                Files.writeString(local.resolve("f.txt"), text);
                // Starting is retried until accepted, since the previous run may still be
                // finishing.
                AgentRpc.waitFor("ftp rule started", 60, () -> error("syncrule_operate_v1", ids("ruleId", r, "start", "1")) == 0);
                // Status 64 is what the test waits for as finished, and the file counts must add
                // up to 2 so both files were handled.
                AgentRpc.waitFor("ftp rule run finished", 60, () -> run.call().getIntValue("status") == 64
                        && run.call().getIntValue("tranFileCount") + run.call().getIntValue("skipFileCount") == 2);
                assertEquals("x".equals(text) ? 2 : 1, run.call().getIntValue("tranFileCount"));
            }
            // Three bytes are "xyz" alone, so the statistics cover only the last run and not the 1
            // byte of "x" or g.txt.
            assertEquals(3, run.call().getLongValue("tranBytes"));
            assertTrue(listing("bkt1:/v1ftp-" + RUN + "/sub/").contains("g.txt"));
            AgentRpc.waitFor("ftp rule deleted once stopped", 60, () -> error("syncrule_del_v1", ids("ruleId", r)) == 0);
        } finally {
            // Stopped in finally so port 2121 is freed even when an assertion fails.
            ftp.stop();
        }

        // The storage registered in order 1 gets part size 20, which must reach both the live
        // config map and dtoreg.conf.
        assertEquals(0, error("syncStorage_v1", s3(false, "sto_uuid", "sto-dest-" + RUN, "partsize", "20")));
        assertEquals("20", SyncConfig.getConfigMap().get("partsize"));
        assertEquals("20", Utils.loadConf(conf + "dtoreg.conf").getProperty("partsize"));
        // v2: the operator that lists the storage's buckets goes back to the pool (part size 27 marks it)
        assertEquals(0, error("syncStorage", s3(false, "sto_uuid", "sto-v2-" + RUN, "partsize", "27")));
        // Reads the pool's private lent map by reflection, holding the pool's monitor while
        // reading it; no lent operator may show part size 27 in its text once syncStorage has
        // returned.
        Field lent = StorageOperatorPool.class.getDeclaredField("lent");
        lent.setAccessible(true);
        synchronized (StorageOperatorPool.getInstance()) {
            assertFalse(((Map<?, ?>) lent.get(StorageOperatorPool.getInstance())).values().toString().contains("\n27\n"));
        }

        // Bucket lifecycle, storage class and cold access, kept by the storage (the OBS stand-in).
        String lc = "lc-" + RUN;
        // rule_id is empty when adding; the rule expires objects under prefix v1rpc after 30 days.
        JSONObject lifecycle = obs("rule_id", "", "enabled", true, "prefix", "v1rpc", "rule_name", lc, "expiration", json("days", 30));
        assertEquals(0, error("add_bucket_lifecyc_rule_v1", lifecycle));
        // exist_rule_name answers -3336 while the name is taken and 0 once the rule is deleted.
        assertEquals(-3336, error("exist_rule_name", obs("rule_name", lc)));
        // The rule's id equals its name, so modify addresses it with rule_id lc, and the listing
        // is matched on id.
        assertEquals(0, error("modify_bucket_lifecyc_rule_v1", lifecycle.fluentPut("rule_id", lc).fluentPut("enabled", false)));
        JSONArray rules = ((JSONObject) call("get_bucket_lifecyc_rule_v1", obs())).getJSONArray("rows");
        assertTrue(rules.stream().map(JSONObject.class::cast).anyMatch(x -> lc.equals(x.getString("id")) && !x.getBooleanValue("enabled")));
        assertEquals(0, error("enable_bucket_lifecyc_rule_v1", obs("rule_ids", arr(lc), "enable", "1")));
        assertEquals(0, error("del_bucket_lifecyc_rule_v1", obs("rule_ids", arr(lc))));
        assertEquals(0, error("exist_rule_name", obs("rule_name", lc)));
        assertEquals(0, error("modify_storage_class_v1", obs("prefix", "bkt1:", "type", 1, "storage_class", "WARM", "keys", arr())));
        assertEquals(0, error("set_direct_cold_access_configuration_v1", obs("status", true)));
        assertTrue(((JSONObject) call("get_direct_cold_access_configuration_v1", obs())).getBooleanValue("status"));

        String task = "del-" + RUN;
        // An unknown task id gives -3011; after deleteObject the same id answers 0.
        assertEquals(-3011, error("getObjectDeleteTaskStatus", ids("taskId", task)));
        // The entry flags a file with dir "false", passed as a string.
        assertEquals(0, error("deleteObject", s3(false, "path", dir, "taskId", task, "list", arr(json("name", "a.txt", "dir", "false")))));
        assertEquals(0, error("getObjectDeleteTaskStatus", ids("taskId", task)));
        // Deletion runs in the background, so the listing is polled.
        AgentRpc.waitFor("object removed by the delete task", 60, () -> !listing(dir).contains("a.txt"));
    }

    private static void index(String index, String id, String json) throws Exception {
        // Writes one document to the search service over plain HTTP and fails on any status of 300
        // or above.
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:9200/" + index + "/_doc/" + id).openConnection();
        con.setRequestMethod("PUT");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = con.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(con.getResponseCode() < 300);
    }

    /** A directory's path mapping row, as the engine keeps it. */
    private static int mapping(String path) throws Exception {
        // Inserts the row directly through the MyBatis session's JDBC connection, with a fixed
        // sto_uuid, and returns the generated id that archive and revert records refer to.
        try (SqlSession session = MybatisUtil.openSession(); PreparedStatement ps = session.getConnection().prepareStatement(
                "INSERT INTO path_mapping (path, sto_uuid) VALUES (?, 's')", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, path);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    private static long runWithMissingFile(String rule, String dir, String name) {
        // Stores one run with one missing file: the ExecResult gets its id on insert, and the
        // ScanResult of type 2 is tied to that id; order 4 reads it through tableName "miss", and
        // order 5 through the exec id that is returned.
        ExecResult run = new ExecResult();
        run.setMissCount(1);
        ExecResultDao.getInstance().insert(run, rule);
        ScanResult miss = new ScanResult();
        miss.setExecId(run.getId());
        miss.setType(2);
        miss.setSrcDir(dir);
        miss.setFileName(name);
        ScanResultDao.getInstance().insert(rule, Arrays.asList(miss));
        return run.getId();
    }

    @Test
    @Order(4)
    void runResultsRecordsAndSearchHistory() throws Exception {
        String rule = "rr-" + RUN;
        runWithMissingFile(rule, "/src/", "m.txt");
        // The count comes back as a string.
        assertEquals("1", ((JSONObject) call("getFileCountInDB_v1", ids("ruleId", rule, "tableName", "miss"))).getString("count"));
        JSONObject files = ((JSONArray) call("getFilelistInDB_v1", ids("ruleId", rule, "tableName", "miss", "offset", "0", "limit", "10"))).getJSONObject(0);
        assertEquals("/src/", files.getString("dir"));
        // Files are grouped by folder, with their names as a JSON array string.
        assertEquals("[\"m.txt\"]", files.getString("files"));
        assertEquals(1, ((JSONArray) call("getCmpResult_v1", ids("ruleId", rule))).getJSONObject(0).getIntValue("missCount"));

        // Archive and revert records of a year, their paths resolved through the path mappings.
        String year = "2033";
        String dir = "/arch" + RUN + "/";
        int src = mapping(dir);
        int dest = mapping("bkt1:/arch/");
        // The tables for the year must exist before records are inserted into them.
        MybatisUtil.initArchiveDB(year);
        MybatisUtil.initRevertDB(year);
        ArchiveRecord archived = new ArchiveRecord();
        archived.setSrcPath(dir);
        archived.setMappingId(src);
        archived.setDestPath("bkt1:/arch/");
        archived.setDestMappingId(dest);
        archived.setFileName("a.txt");
        // destPath is answered as the destination folder plus afterName, so a.txt_1 appears in it.
        archived.setAfterName("a.txt_1");
        ArchiveRecordDao.getInstance().insert(year, archived);
        RevertRecord reverted = new RevertRecord();
        reverted.setSrcPath(dir);
        reverted.setSrcPathId(src);
        reverted.setDestPath("bkt1:/arch/");
        reverted.setDestPathId(dest);
        reverted.setFileName("a.txt");
        reverted.setAfterName("a.txt");
        reverted.setRevertTime(7000);
        // Linked to the archive record by its id; a revertTime of 7000 is answered as 7, divided
        // by 1000.
        RevertRecordSqlDao.getInstance().insert(year, archived.getId(), reverted);
        JSONObject notes = (JSONObject) call("getArchiveNote_v1", ids("dataSource", year, "srcPath", dir, "page", 1, "rows", 10));
        assertEquals(1, notes.getIntValue("total"));
        // srcPath is answered as the mapped folder joined with the file name.
        assertEquals(dir + "a.txt", notes.getJSONArray("rows").getJSONObject(0).getString("srcPath"));
        assertEquals("bkt1:/arch/a.txt_1", notes.getJSONArray("rows").getJSONObject(0).getString("destPath"));
        // An unknown srcPath gives a total of 0 even without page or rows.
        assertEquals(0, ((JSONObject) call("getArchiveNote_v1", ids("dataSource", year, "srcPath", "/none/"))).getIntValue("total"));
        JSONObject reverts = (JSONObject) call("getRevertRecord_v1", ids("dataSource", year, "srcPath", dir, "page", 1, "rows", 10));
        assertEquals(1, reverts.getIntValue("total"));
        assertEquals(7, reverts.getJSONArray("rows").getJSONObject(0).getLongValue("revertTime"));
        assertEquals("bkt1:/arch/a.txt", reverts.getJSONArray("rows").getJSONObject(0).getString("destPath"));
        assertTrue(((JSONArray) call("getSourceDate_v1", ids())).toJSONString().contains(year));
        assertEquals(0, error("revertFile_v1", ids("dataSource", year, "ids", String.valueOf(archived.getId()))));

        // Backup history and recovery time points from the search stand-in (TestInstall's es.conf).
        long srcId = Math.abs((long) RUN.hashCode()) + 1000L;
        index("v1rpc_path", String.valueOf(srcId), "{\"path\":\"/bk" + RUN + "\"}");
        index("v1rpc_path", String.valueOf(srcId + 1), "{\"path\":\"bkt1:/bk" + RUN + "\"}");
        index("v1rpc_bk", "b" + RUN, "{\"srcId\":" + srcId + ",\"destId\":" + (srcId + 1)
                + ",\"fileName\":\"doc.txt\",\"afterName\":\"doc.txt\",\"backupTime\":1}");
        JSONObject backups = (JSONObject) call("getBackupRecord", ids("srcPath", "/bk" + RUN, "page", 1, "rows", 10));
        assertEquals(1, backups.getIntValue("total"));
        // srcPath is the indexed path doc of srcId plus "/" plus fileName; destPath is built the
        // same way from srcId + 1.
        assertEquals("/bk" + RUN + "/doc.txt", backups.getJSONArray("rows").getJSONObject(0).getString("srcPath"));
        assertEquals("bkt1:/bk" + RUN + "/doc.txt", backups.getJSONArray("rows").getJSONObject(0).getString("destPath"));
        assertEquals(0, ((JSONObject) call("getBackupRecord", ids("srcPath", "/none" + RUN))).getIntValue("total"));
        // The time point is tied to this test's rule id so it can be found in the list.
        index("v1rpc_tp", "p" + RUN, "{\"ruleId\":\"" + rule + "\",\"timePoint\":42}");
        JSONObject points = (JSONObject) call("getRecoveryTimePointV1", ids());
        assertEquals(0, points.getIntValue("code"));
        assertTrue(points.getJSONArray("list").toJSONString().contains(rule));
    }

    private static String zipEntry(byte[] zip, String name) throws Exception {
        // Entries are matched by name suffix after backslashes become slashes, so a file is found
        // in any folder; only that entry's bytes are read, and null means no match.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.getName().replace('\\', '/').endsWith(name)) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    @Test
    @Order(5)
    void listingAndConfigurationBackupTransfers() throws Exception {
        String rule = "lst-" + RUN;
        long exec = runWithMissingFile(rule, "/l/", "x.txt");
        // No file_path plus the rule and exec id asks for that run's listing; code 6024 is
        // success, and a listing this small fits in one chunk, so is_eof is already true.
        JSONObject listing = (JSONObject) call("downloadFile", json("cc_uuid", CC, "file_type", "listing", "file_path", "",
                "data_offset", "0", "rule_id", rule, "exec_id", exec));
        assertEquals(6024, listing.getIntValue("code"));
        assertTrue(listing.getBooleanValue("is_eof"));
        assertEquals("/l/x.txt", zipEntry(Base64.getDecoder().decode(listing.getString("file_data")), "miss.txt").trim());
        // a later chunk of a small file: the bytes from the offset on
        Path part = Files.writeString(Path.of(Utils.getTempPath(), "part-" + RUN + ".zip"), "0123456789");
        JSONObject rest = (JSONObject) call("downloadFile", json("cc_uuid", CC, "file_type", "listing", "file_path", part.toString(),
                "data_offset", "4"));
        assertEquals("456789", new String(Base64.getDecoder().decode(rest.getString("file_data")), StandardCharsets.US_ASCII));
        // No file_type gives 6085, and a foreign cc_uuid gives 6086.
        assertEquals(6085, error("downloadFile", json("cc_uuid", CC)));
        assertEquals(6086, error("downloadFile", json("cc_uuid", "other", "file_type", "listing", "data_offset", "0")));

        // Configuration backup: conf and security come back in chunks, the data backup goes to storage.
        String backupPath = "bkt1:v1rpc-" + RUN + "-bak";
        String backupName = "i2dto_backup_2026-12-15_03-00-00.zip";
        File marker = new File(Utils.getDataPath() + "marker-" + RUN);
        Files.writeString(marker.toPath(), RUN);
        // over 1 MiB: the zip comes in chunks, the last one marked is_eof
        byte[] big = new byte[1_500_000];
        new java.util.Random(1).nextBytes(big);
        Path bigConf = Files.write(Path.of(conf, "big-" + RUN), big);
        JSONObject config = json("file_path", "", "data_offset", 0);
        StringBuilder chunks = new StringBuilder();
        for (int i = 0; i < 3 && !config.getBooleanValue("is_eof"); i++) {
            // Each call sends back the file_path and data_offset of the previous reply, starting
            // from an empty path and offset 0.
            config = (JSONObject) call("downloadFile", json("cc_uuid", CC, "file_type", "config", "file_path", config.getString("file_path"),
                    "data_offset", config.getString("data_offset"), "backup_path", backupPath, "file_name", backupName));
            assertEquals(6024, config.getIntValue("code"));
            // For config, file_data is a list of signed decimal byte values separated by ", ", not
            // Base64, so the chunks are joined with the same separator.
            chunks.append(chunks.length() > 0 ? ", " : "").append(config.getString("file_data"));
        }
        assertTrue(config.getBooleanValue("is_eof"));
        String data = chunks.toString();
        String[] decimals = data.split(", ");
        byte[] bytes = new byte[decimals.length];
        for (int i = 0; i < bytes.length; i++) {
            // Byte.parseByte accepts -128 to 127, matching the signed values sent.
            bytes[i] = Byte.parseByte(decimals[i]);
        }
        assertTrue(zipEntry(bytes, "dtoreg.conf").contains("backup_path"));
        // The data backup's name takes the timestamp part of backupName behind the prefix
        // backup_data_i2dto_.
        String stored = "backup_data_i2dto_2026-12-15_03-00-00.zip";
        AgentRpc.waitFor("data backup stored", 60, () -> listing("bkt1:/v1rpc-" + RUN + "-bak/").contains(stored));
        // Changing the marker after the backup makes the restore below visible.
        Files.writeString(marker.toPath(), "after");

        // file_path is the Base64 of a zip path inside conf; all the collected data goes back in a
        // single upload marked is_eof.
        String zipPath = Base64.getEncoder().encodeToString((conf + "i2dto_2026-12-15_03-00-00.zip").getBytes(StandardCharsets.UTF_8));
        JSONObject upload = json("cc_uuid", CC, "file_type", "config", "file_data", data, "file_format", "0", "is_eof", true,
                "file_path", zipPath, "backup_path", backupPath);
        assertEquals(6024, ((JSONObject) call("uploadFile", upload)).getIntValue("code"));
        AgentRpc.waitFor("data restored from the backup", 60, () -> marker.isFile() && Files.readString(marker.toPath()).equals(RUN));
        // The same upload with a path under the temp folder is refused with 6033.
        assertEquals(6033, error("uploadFile", upload.fluentPut("file_path",
                Base64.getEncoder().encodeToString((Utils.getTempPath() + "x.zip").getBytes(StandardCharsets.UTF_8)))));

        assertEquals(0, error("deleteBakdata_v1", ids("file_name", backupName)));
        assertFalse(listing("bkt1:/v1rpc-" + RUN + "-bak/").contains(stored));
        // Removing the large file keeps any later configuration backup small.
        Files.deleteIfExists(bigConf);
    }

    @Test
    @Order(6)
    void deregistrationThenClusterRegistration() throws Exception {
        // Deregistering removes dtoreg.conf, and status then answers -3304.
        assertEquals(0, error("synchost_del", ids()));
        assertFalse(new File(conf + "dtoreg.conf").exists());
        assertEquals(-3304, error("synchost_getstatus", ids()));

        String cluster = "cluster-" + RUN;
        // The cluster's storage is listed under the cluster id in place of a host uuid.
        cc("/admin/storages", json("cc_uuid", CC, "synchost_uuid", cluster, "dto_storages", arr(json("sto_uuid", "sto-cl-" + RUN,
                "sto_type", "s3", "address", S3, "access_key", "S3RVER", "secret_key", rsa("S3RVER"), "part_size", "10",
                "remote_path", ""))));
        // sync_type "0" with cluster_params joins a cluster through the etcd host at port 2379;
        // the answer is 2, as for a standalone registration.
        JSONObject join = registration().fluentPut("sync_type", "0").fluentPut("cluster_params", json("cluster_id", cluster,
                "etcd_address", arr(json("ip", "127.0.0.1", "port", "2379"))));
        assertEquals(2, error("synchost_add", join));
        // A cluster registration is kept in regdto.conf, and deleting it removes that file.
        assertEquals(cluster, Utils.loadConf(conf + "regdto.conf").getProperty("cluster_id"));
        AgentRpc.waitFor("the cluster's storage recorded", 60, () -> StorageMessageDao.getInstance().getStorageByUuid("sto-cl-" + RUN) != null);
        assertEquals(0, error("synchost_getstatus", ids()));
        assertEquals(0, error("synchost_del", ids()));
        assertFalse(new File(conf + "regdto.conf").exists());
    }
}
