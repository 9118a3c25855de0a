package com.i2.dto.jsonrpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.AgentRpc;
import com.i2.TestInstall;
import com.i2.dto.Main;
import com.i2.dtov2.data.dao.BucketMessageDao;
import com.i2.dtov2.data.dao.StorageMessageDao;
import com.i2.util.Utils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The v1 service driven over HTTPS as the control centre drives it, against the agent started in this JVM
 * (Main.start, RPC port 18443) and the hosts of bin/hosts.sh: cc (control-centre stand-in), s3, search, etcd.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SyncServiceRpcTest {
    private static final String RUN = Long.toString(System.nanoTime(), 36);
    private static final String HOST = "host-" + RUN;
    private static final String CC = "cc-" + RUN;
    private static final String CC_SECRET = "cc-secret-" + RUN;
    private static final String S3 = "https://127.0.0.1:4568";
    private static final int PORT = Integer.getInteger("i2dto.rpcPort", 18443);
    private static final String HOSTS_DIR = System.getenv().getOrDefault("HOSTS_DIR", "/tmp/i2dto-hosts");
    private static AgentRpc rpc;
    private static SSLContext ccTrust;
    private static String conf;

    @BeforeAll
    static void start() throws Exception {
        String install = TestInstall.init();
        conf = install + "conf" + File.separator;
        new File(conf).mkdirs();
        String trustStore = HOSTS_DIR + "/cc/cc-trust.p12";
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(trustStore))) {
            store.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        ccTrust = SSLContext.getInstance("TLSv1.2");
        ccTrust.init(null, tmf.getTrustManagers(), null);
        Files.writeString(Path.of(conf, "system.conf"), "rpc_port=" + PORT + "\nrpc_address=127.0.0.1\n");
        Files.writeString(Path.of(conf, "es.conf"), "hosts=127.0.0.1:9200\nindex=v1rpc_bk\npath_index=v1rpc_path\n"
                + "history.hosts=127.0.0.1:9200\nhistory.index=v1rpc_tp\n");
        Files.deleteIfExists(Path.of(conf, "dtoreg.conf"));
        Files.deleteIfExists(Path.of(conf, "regdto.conf"));
        Main.start();
        rpc = new AgentRpc(PORT, Utils.getSecurityPath());
        cc("/admin/keys", new JSONObject().fluentPut("access_key", "ak-" + RUN).fluentPut("secret_key", CC_SECRET));
    }

    private static JSONObject ids() {
        return new JSONObject().fluentPut("synchost_uuid", HOST).fluentPut("cc_uuid", CC);
    }

    private static Object call(String method, JSONObject params) throws Exception {
        return rpc.call(method, params);
    }

    private static int error(String method, JSONObject params) throws Exception {
        return ((JSONObject) call(method, params)).getIntValue("error");
    }

    private static String cc(String path, JSONObject body) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection) new URL("https://127.0.0.1:58086" + path).openConnection();
        con.setSSLSocketFactory(ccTrust.getSocketFactory());
        if (body != null) {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void await(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 120 && !done.call(); i++) {
            Thread.sleep(500);
        }
        assertTrue(done.call(), what);
    }

    /** The registration the control centre sends: standalone, its storage the s3 host's bucket bkt1. */
    private static JSONObject registration() throws Exception {
        return ids().fluentPut("name", "agent").fluentPut("address", "127.0.0.1").fluentPut("port", String.valueOf(PORT))
                .fluentPut("cc_address", "127.0.0.1").fluentPut("username", "cc-user").fluentPut("secret", rpc.rsa("pw"))
                .fluentPut("syncdb_host", "127.0.0.1").fluentPut("destType", "s3").fluentPut("accesskey", "S3RVER")
                .fluentPut("secretkey", rpc.rsa("S3RVER")).fluentPut("endpoint", S3).fluentPut("partsize", "10")
                .fluentPut("default_bucket", "bkt1").fluentPut("sto_uuid", "sto-dest-" + RUN).fluentPut("sync_type", "1")
                .fluentPut("ctrl_access_key", "ak-" + RUN).fluentPut("ctrl_secret_key", rpc.rsa(CC_SECRET));
    }

    /** Object-storage credentials of the s3 host, under the key names of the snake_case calls or the others. */
    private static JSONObject s3(boolean snake) throws Exception {
        return ids().fluentPut(snake ? "storage_type" : "storageType", "s3")
                .fluentPut(snake ? "access_key" : "accesskey", "S3RVER")
                .fluentPut(snake ? "secret_key" : "secretkey", rpc.rsa("S3RVER")).fluentPut("endpoint", S3);
    }

    private static byte[] aesCtr(byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    @Test
    @Order(1)
    void registrationKeysTrafficAndUpgrade() throws Exception {
        JSONObject storage = new JSONObject().fluentPut("sto_uuid", "sto-" + RUN).fluentPut("sto_type", "s3")
                .fluentPut("address", S3).fluentPut("access_key", "S3RVER").fluentPut("secret_key", rpc.rsa("S3RVER"))
                .fluentPut("part_size", "10").fluentPut("remote_path", "").fluentPut("access_mode", 1);
        cc("/admin/storages", new JSONObject().fluentPut("cc_uuid", CC).fluentPut("synchost_uuid", HOST)
                .fluentPut("dto_storages", new JSONArray().fluentAdd(storage)));

        assertEquals(-3305, error("synchost_add", ids()));
        JSONObject added = (JSONObject) call("synchost_add", registration());
        assertEquals(2, added.getIntValue("error"));
        assertEquals("Linux", added.getString("os_type"));
        assertEquals(-3303, error("synchost_add", registration()));
        assertEquals("cc-user", Utils.loadConf(conf + "auth.conf").getProperty("username"));
        await("storage and bucket of the control centre recorded", () ->
                StorageMessageDao.getInstance().getStorageByUuid("sto-" + RUN) != null
                        && BucketMessageDao.getInstance().getPidByBucketAndUuid("bkt1", "sto-" + RUN) != null);

        JSONObject status = (JSONObject) call("synchost_getstatus", ids());
        assertEquals("9.1.2-2502280124", JSON.parseObject(status.getString("msg")).getString("version"));
        assertEquals(-3101, error("synchost_getstatus", ids().fluentPut("cc_uuid", "other")));
        assertEquals(-3305, error("synchost_getstatus", new JSONObject().fluentPut("synchost_uuid", HOST)));
        assertEquals(2, error("synchost_modify", registration().fluentPut("name", "agent2")));
        assertEquals("agent2", Utils.loadConf(conf + "dtoreg.conf").getProperty("name"));

        // Key renewal: the control centre's AES key (hex) and IV travel RSA-wrapped, the random comes back under them.
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) 7);
        String hexKey = org.bouncycastle.util.encoders.Hex.toHexString(key);
        byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        JSONObject renewal = (JSONObject) call("requestKeyRenewal", ids().fluentPut("aes_key", rpc.rsa(hexKey + "0123456789abcdef")));
        assertEquals(0, renewal.getIntValue("error"));
        String random = new String(aesCtr(key, iv, Base64.getDecoder().decode(renewal.getString("random"))), StandardCharsets.US_ASCII);
        assertEquals(hexKey, random.substring(8));
        assertEquals(-3703, error("confirmKeyRenewal", ids().fluentPut("aes_key", "x")
                .fluentPut("random", rpc.rsa(hexKey + "99999999" + "0123456789abcdef"))));
        JSONObject renewed = (JSONObject) call("confirmKeyRenewal", ids().fluentPut("aes_key", "x")
                .fluentPut("random", rpc.rsa(hexKey + random.substring(0, 8) + "0123456789abcdef")));
        String newKey = new String(aesCtr(key, iv, Base64.getDecoder().decode(renewed.getString("publicKey"))), StandardCharsets.US_ASCII);
        assertEquals(((JSONObject) call("getPublicKey", new JSONObject())).getString("publicKey"), newKey);

        // Traffic: the control centre's total is merged, the local one comes back under its AES key.
        JSONObject traffic = (JSONObject) call("getHostTraffic_v1", ids().fluentPut("aes_key", rpc.rsa(hexKey + "0123456789abcdef"))
                .fluentPut("val", rpc.rsa("{\"total\":123456789}")));
        String total = new String(aesCtr(key, iv, Base64.getDecoder().decode(traffic.getString("val"))), StandardCharsets.UTF_8);
        assertTrue(JSON.parseObject(total).getLongValue("total") >= 123456789L, total);

        // Upgrade: the package the control centre offers is fetched (signed) and its installer run.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("upgrade.sh"));
            out.write("echo \"$1\" > ran.txt\n".getBytes(StandardCharsets.US_ASCII));
        }
        cc("/admin/release", new JSONObject().fluentPut("plat", "i2dto_lin.x86_64").fluentPut("version", "9.1.3-2601010000")
                .fluentPut("file", "i2dto.zip").fluentPut("data", Base64.getEncoder().encodeToString(zip.toByteArray())));
        assertEquals(0, error("upGrade", ids()));
        File ran = new File(Utils.getTempPath() + "upgrade" + File.separator + "ran.txt");
        await("upgrade installer ran", ran::isFile);
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        await("installer given the pid", () -> Files.readString(ran.toPath()).trim().equals(pid));
        cc("/admin/release", new JSONObject().fluentPut("plat", "i2dto_lin.x86_64").fluentPut("version", "9.1.1-2401010000")
                .fluentPut("file", "old.zip").fluentPut("data", ""));
        assertTrue(error("upGrade", ids()) < 0);
    }
}
