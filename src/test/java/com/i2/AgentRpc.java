/*
 * Test client that posts JSON-RPC 2.0 requests to an agent on the loopback address over HTTPS,
 * accepting any server certificate and host name. request() builds one envelope, sends it and
 * returns the parsed reply; call() and callObject() unwrap its result or fail the test on an error
 * member. rsa() wraps secrets with the public key in the agent's security folder, and traffic()
 * uses it to send an AES key and decrypt the counter the agent returns. waitFor() is a polling
 * helper for conditions that settle asynchronously.
 */
package com.i2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.util.encoders.Hex;

/**
 * Calls an agent the way the control centre does: JSON-RPC 2.0 over HTTPS, trusting the agent's own
 * certificate, with secrets RSA-wrapped under the agent's public key.
 */
public final class AgentRpc {
    /**
     * Static, so ids rise across every instance and request in the JVM, starting at 1.
     */
    private static final AtomicInteger IDS = new AtomicInteger();
    private final String url;
    private final String securityDir;

    /** securityDir: the agent's security folder, holding its public key. */
    public AgentRpc(int port, String securityDir) {
        this.url = "https://127.0.0.1:" + port + "/";
        this.securityDir = securityDir;
    }

    /** The whole JSON-RPC response. */
    public JSONObject request(String method, JSONObject params) throws Exception {
        JSONObject req = new JSONObject();
        req.put("jsonrpc", "2.0");
        req.put("method", method);
        req.put("params", params);
        req.put("id", IDS.incrementAndGet());
        // A new connection and a new SSL context are made for each request.
        HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
        con.setSSLSocketFactory(trustAgentCert().getSocketFactory());
        con.setHostnameVerifier((host, session) -> true);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setConnectTimeout(10000);
        // Connecting fails after 10 s; a reply may take up to 120 s before the read fails.
        con.setReadTimeout(120000);
        try (OutputStream out = con.getOutputStream()) {
            out.write(req.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws IOException here on HTTP error statuses, so only a successful
        // body reaches the parser.
        try (InputStream in = con.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The call's result (object, array, number or string). */
    public Object call(String method, JSONObject params) throws Exception {
        JSONObject response = request(method, params);
        // Only the JSON-RPC error member fails here; an error code carried inside the result is
        // left for the caller to check.
        if (response.containsKey("error")) {
            throw new AssertionError(method + ": " + response);
        }
        return response.get("result");
    }

    public JSONObject callObject(String method, JSONObject params) throws Exception {
        // Throws ClassCastException when the result is an array, number or string.
        return (JSONObject) call(method, params);
    }

    /** Base64 of the secret encrypted with the agent's public key (RSA/ECB/PKCS1Padding). */
    public String rsa(String secret) throws Exception {
        String pem = Files.readString(Path.of(securityDir, "i2_public_key.pem"));
        // Removes the PEM header and footer lines; the MIME decoder skips the line breaks left in
        // the body.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding limits the plaintext to the key length in bytes minus 11, for
        // example 245 bytes for a 2048-bit key.
        return Base64.getEncoder().encodeToString(cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The licence traffic counter: getHostTraffic's value ({"total":n}), which the agent encrypts
     * (AES-CTR) under the key and IV sent RSA-wrapped in aes_key.
     */
    public long traffic(JSONObject uuids) throws Exception {
        // A fixed key and IV let the reply be decrypted here without keeping state between calls.
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        Arrays.fill(key, (byte) 5);
        Arrays.fill(iv, (byte) 6);
        JSONObject params = new JSONObject(uuids);
        // The wrapped text is the 64 hex characters of the key followed by the 16 IV bytes read as
        // ISO-8859-1, one character per byte, 80 characters in all.
        params.put("aes_key", rsa(Hex.toHexString(key) + new String(iv, StandardCharsets.ISO_8859_1)));
        String val = callObject("getHostTraffic", params).getString("val");
        // A reply without val counts as zero traffic.
        if (val == null) {
            return 0;
        }
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // CTR mode uses no padding, so the decrypted bytes are exactly the JSON text; a missing
        // total reads as 0.
        return JSON.parseObject(new String(cipher.doFinal(Base64.getDecoder().decode(val)), StandardCharsets.UTF_8)).getLongValue("total");
    }

    /** Polls the condition until it holds; fails after the given seconds. */
    public static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        // A condition already true returns at once; otherwise it is checked every 300 ms, so 10
        // seconds allows about 33 checks. An exception from the condition ends the wait
        // immediately.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out: " + what);
            }
            TimeUnit.MILLISECONDS.sleep(300);
        }
    }

    /** The agent's certificate is self-signed; like the control centre, the client takes it as it is. */
    private static SSLContext trustAgentCert() throws Exception {
        // Both checks accept any chain and the issuer list is empty, so no certificate is ever
        // rejected.
        X509TrustManager any = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and random source make the context use its defaults, and no client
        // certificate is sent.
        context.init(null, new TrustManager[] {any}, null);
        return context;
    }
}
