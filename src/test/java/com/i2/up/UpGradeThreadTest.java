package com.i2.up;

import com.alibaba.fastjson.JSONObject;
import com.i2.TestInstall;
import com.i2.dto.jsonrpc.SyncServiceImpl;
import com.i2.dto.security.AESTools;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Self-upgrade against the control-centre stand-in (bash bin/hosts.sh cc): the service asks for the
 * latest version, and UpGradeThread fetches the package and runs its installer.
 */
class UpGradeThreadTest
{
    private static final String CC = "https://127.0.0.1:58086";

    @BeforeAll
    static void init() throws Exception
    {
        TestInstall.init();
        String hosts = System.getenv().getOrDefault("HOSTS_DIR", "/tmp/i2dto-hosts");
        System.setProperty("javax.net.ssl.trustStore", hosts + "/cc/cc-trust.p12");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        Map<String, String> reg = new HashMap<>();
        reg.put("synchost_uuid", "up-host");
        reg.put("cc_uuid", "up-cc");
        reg.put("cc_address", "127.0.0.1");
        reg.put("destType", "localfs");
        reg.put("ctrl_access_key", "up-ak");
        reg.put("ctrl_secret_key", AESTools.encryptAES256("up-sk"));
        new File(Utils.getConfPath()).mkdirs();
        Utils.saveConf(Utils.getConfPath() + "dtoreg.conf", reg);
        SyncConfig.getInstance().reinit();
        SyncConfig.resetMap();
        admin("/admin/keys", new JSONObject().fluentPut("access_key", "up-ak").fluentPut("secret_key", "up-sk"));
    }

    /** The stand-in's operator side: unsigned posts on the same port. */
    private static void admin(String path, JSONObject body) throws Exception
    {
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] {new X509TrustManager()
        {
            public void checkClientTrusted(X509Certificate[] chain, String authType)
            {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType)
            {
            }

            public X509Certificate[] getAcceptedIssuers()
            {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection con = (HttpsURLConnection) new URL(CC + path).openConnection();
        con.setSSLSocketFactory(trustAll.getSocketFactory());
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream())
        {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
    }

    @Test
    void newerPackageIsFetchedAndItsInstallerRun() throws Exception
    {
        File marker = new File(Utils.getInstallPath(), "upgraded.txt");
        marker.delete();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip))
        {
            out.putNextEntry(new ZipEntry("upgrade.sh"));
            out.write("echo \"$1\" > \"$2/upgraded.txt\"\n".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        admin("/admin/release", new JSONObject().fluentPut("plat", "i2dto_lin.x86_64").fluentPut("version", "9.1.3-2601010000")
                .fluentPut("file", "i2dto_9.1.3.zip").fluentPut("data", Base64.getEncoder().encodeToString(zip.toByteArray())));

        JSONObject params = new JSONObject().fluentPut("synchost_uuid", "up-host").fluentPut("cc_uuid", "up-cc");
        assertEquals(0, ((JSONObject) new SyncServiceImpl().upGrade(params)).getIntValue("error"));
        for (int i = 0; i < 100 && !marker.isFile(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(marker.isFile());
        String pid = ProcessHandle.current().pid() + "";
        assertEquals(pid, new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8).trim());
    }
}
