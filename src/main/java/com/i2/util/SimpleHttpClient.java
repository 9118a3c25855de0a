/*
 * Static HTTP and HTTPS helpers for calling a control service and fetching files. httpsGet,
 * httpsPost and downloadFileHttps read the access key and the AES-encrypted secret key from
 * SyncConfig and decrypt the secret to bytes. Each request is signed with HMAC-SHA256 over the
 * method, API path, a random string, a timestamp in seconds and a UUID nonce. httpsGet and
 * httpsPost also sign their parameters, and the key bytes are zeroed before sending. Text calls
 * return the body or the literal "error", and downloads return true or false. loadAllStorage uses
 * httpsGet to fetch storage definitions and syncs them, with their buckets, into the local DAOs on
 * worker threads, while reStartJRpcServer may restart the RPC server after an SSL failure in a
 * text call.
 */
package com.i2.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.dao.AppDBDataSourceFactory;
import com.i2.dto.jsonrpc.JRpcServer;
import com.i2.dto.security.AESTools;
import com.i2.dto.security.RSATools;
import com.i2.dto.security.RandomTools;
import com.i2.dtov2.data.dao.BucketMessageDao;
import com.i2.dtov2.data.dao.StorageMessageDao;
import com.i2.dtov2.etcd.EtcdUtils;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * No instance state: every member is static and the constructor is private, so the class is used
 * only through its static methods.
 */
public class SimpleHttpClient {

    /**
     * Sent only by httpGet; the signed requests set their own User-Agent literals.
     */
    private static final String USER_AGENT = "Mozilla/5.0";
    private static final Logger logger = LogManager.getLogger(SimpleHttpClient.class.getName());
    /**
     * Number of worker tasks loadAllStorage submits to drain its storage queue; it also sizes that
     * pool.
     */
    private static final int THREAD_NUM = 10;

    private SimpleHttpClient() {}

    /**
     * Plain unsigned GET that returns the body as one string, or the sentinel "error" for a
     * non-200 status or any exception, so callers must compare against that text rather than
     * catch.
     */
    public static String httpGet(String url) {
        HttpClient client = null;
        try {
            url = url + "?cc_uuid=" + SyncConfig.getInstance().getConfigByKey("cc_uuid");
            client = HttpClientBuilder.create().build();
            HttpGet request = new HttpGet(url);
            // add request header
            request.addHeader("User-Agent", USER_AGENT);
            HttpResponse response = client.execute(request);
            // Returning here skips reading the entity; the finally block still closes the client.
            if (response.getStatusLine().getStatusCode() != 200) {
                return "error";
            }
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8))) {
                StringBuilder result = new StringBuilder();
                String line;
                // readLine drops line terminators, so a multi-line body comes back joined with no
                // separators.
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }

                return result.toString();
            }
        } catch (Exception e) {
            // Called before logging so an SSLException can trigger the RPC server restart; other
            // exception types are only logged.
            reStartJRpcServer(e);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SimpleHttpClient.class.getName()));
        } finally {
            // Closing the client also closes a connection left open by an unread response.
            HttpClientUtils.closeQuietly(client);
        }

        return "error";
    }

    /**
     * Builds a fresh TLSv1.2 context per call; null key managers, trust managers and random source
     * make init use the JDK defaults, so server certificates are checked against the default trust
     * store.
     */
    public static SSLContext createTlsContext() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = SSLContext.getInstance("TLSv1.2");

        // 使用平台默认的X509TrustManager校验服务端证书
        sc.init(null, null, null);
        return sc;
    }

    /**
     * 签名算法
     *
     * @param secret     私钥
     * @param httpMethod "GET"或"POST"，需要大写
     * @param randomStr  随机字符串
     * @param time       时间戳（秒）
     * @param uuid       nonce
     * @param url        请求URL，从"/api/"或"/upgrade/"开始的部分参与签名
     * @return 小写十六进制的HmacSHA256签名，失败时为空字符串
     */
    private static String getSignature(byte[] secret, String httpMethod, String randomStr, String time, String uuid, String url) {
        // The empty string is what callers send as the Signature header when any step below
        // throws.
        String hash = "";
        try {
            String api;
            if (url.indexOf("/api/") == -1) {
                api = url.substring(url.indexOf("/upgrade/"));
            } else {
                api = url.substring(url.indexOf("/api/"));
            }
            // Fields are joined with "\n" in a fixed order; the receiving side must rebuild the
            // same string, so changing the order or separator changes every signature. randomStr
            // is the same value sent as the "_" query or body parameter.
            String signData = httpMethod.toUpperCase() + "\n" + api + "\n"  + randomStr + "\n"+ time + "\n" + uuid;
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(secret, "HmacSHA256");

            sha256_HMAC.init(secret_key);
            // bytes2HexString yields upper case, so the result is lowered to give 64 lowercase hex
            // digits for the 32-byte HMAC.
            hash = bytes2HexString(sha256_HMAC.doFinal(signData.getBytes(StandardCharsets.UTF_8))).toLowerCase();
        } catch (Exception ignore) {
        }
        return hash;
    }

    /**
     * Picks each of length characters uniformly from the 62 letters and digits; if getting the
     * SecureRandom fails, the error is logged and the characters built so far, possibly none, are
     * returned.
     */
    private static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder();
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        try {
            SecureRandom random = RandomTools.getSecureRandom();
            for (int i = 0; i < length; i++) {
                // nextInt(62) gives 0..61, exactly the indexes of str, so every character is
                // reachable and none is out of range.
                int number = random.nextInt(62);
                sb.append(str.charAt(number));
            }
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
        }
        return sb.toString();
    }

    /**
     * Each byte becomes exactly two upper-case hex digits; masking with 0xff turns a negative byte
     * into 0..255, e.g. -1 becomes "FF" and 10 becomes "a", padded to "0A".
     */
    private static String bytes2HexString(byte[] bytes) {
        StringBuilder ret = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 0xff);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret.append(hex.toUpperCase());
        }
        return ret.toString();
    }

    /**
     * Signs the parameters as "k1=v1&k2=v2" in the TreeMap's ascending key order, so neither side
     * has to sort them separately; returns "" if the HMAC setup throws.
     */
    private static String signParams(byte[] secret, TreeMap<String, Object> map) {
        String enhanceStr = "";
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // Values go through append(Object), so nested JSON values are signed in their
                // toString form and null values as "null".
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
            // Strips the trailing "&"; for an empty map the HMAC is still computed, over the empty
            // string. Example: {_=R, a=, b=2} signs "_=R&a=&b=2".
            if (map.size() > 0) {
                enhanceStr = sb.substring(0, sb.length() - 1);
            } else {
                enhanceStr = sb.toString();
            }
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(secret, "HmacSHA256");
            sha256_HMAC.init(secret_key);
            enhanceStr = bytes2HexString(sha256_HMAC.doFinal(enhanceStr.getBytes(StandardCharsets.UTF_8))).toLowerCase();
        } catch (Exception ignore) {
        }
        return enhanceStr;
    }


    /**
     * https get请求
     *
     * @param url 请求路径
     * @return 服务器响应信息
     */
    public static String httpsGet(String url) {
        // Declared outside the try so the finally block can close whatever client was built,
        // including when an exception is thrown midway.
        HttpClient client = null;
        try {
            SSLContext sslcontext = createTlsContext();

            // Each call builds its own pool and client, and closes them when done. https accepts
            // only TLSv1.2 with the default hostname verifier.
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", new SSLConnectionSocketFactory(sslcontext, new String[]{"TLSv1.2"}, null
                            , SSLConnectionSocketFactory.getDefaultHostnameVerifier())).build();
            PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
            HttpClients.custom().setConnectionManager(connManager);

            //Create an HttpClient with the improved pooling connection manager
            client = HttpClients.custom().setConnectionManager(connManager).build();
            // This one random string is the "_" query parameter, an entry in the signed parameter
            // map and a field of the header signature, so all three must use the same value.
            String randomStr = getRandomString(16);

            HttpGet get = null;
            String newUrl = "";
            if (url.contains("?")) {
                newUrl = url + "&_=" + randomStr;
            } else {
                newUrl = url + "?_=" + randomStr;
            }
            get = new HttpGet(newUrl);
            TreeMap<String, Object> map = new TreeMap<>();
            // Parameters are parsed from the URL as sent, so values stay URL-encoded. A bare key
            // maps to "", for "k=v=w" only "v" is kept, and a repeated key keeps its last value.
            // Example: "?b=2&a&_=R" gives {_=R, a=, b=2}, with "_" sorting before lower-case
            // letters.
            String[] arr = newUrl.substring(newUrl.indexOf("?") + 1).split("&");
            for (String item : arr) {
                String[] sub = item.split("=");
                if (sub.length == 1) {
                    map.put(sub[0], "");
                } else {
                    map.put(sub[0], sub[1]);
                }
            }
            get.setHeader("Content-type", "application/json; charset=utf-8");
            get.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");
            String accesskey = SyncConfig.getInstance().getConfigByKey("ctrl_access_key");
            get.setHeader("ACCESS-KEY", accesskey);

             String seckey = SyncConfig.getInstance().getConfigByKey("ctrl_secret_key");  //本地存储的时候secretkey为aes256加密
             byte[] sk = AESTools.decryptAES256(seckey);  //转换成byte[]，保证安全清零
            // Whole seconds since the epoch, truncated; the same text goes into the header and the
            // signature.
            String time = String.valueOf(Instant.now().toEpochMilli() / 1000);
            String uuid = UUID.randomUUID().toString();
            get.setHeader("timestamp", time);
            get.setHeader("nonce", uuid);
            // The query is cut from url, not newUrl, so only the path before "?" reaches
            // getSignature; the query parameters are covered by enhanceStr instead.
            int pos = url.indexOf("?");
            if (pos != -1) {
                url = url.substring(0, pos);
            }

            String hash = getSignature(sk, "GET", randomStr, time, uuid, url);
            get.setHeader("Signature", hash);
            String enhanceStr = signParams(sk, map);
            get.setHeader("enhanceStr", enhanceStr);

            // Zeroed once both HMACs are computed; sk must not be used after this line.
            Arrays.fill(sk, (byte) 0);

            HttpResponse response = client.execute(get);

            // A non-200 status yields "error" without reading the body, the same sentinel as the
            // exception path.
            if (response.getStatusLine().getStatusCode() != 200) {
                return "error";
            }
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8))) {
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }

                return result.toString();
            }
        } catch (Exception ex) {
            reStartJRpcServer(ex);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SimpleHttpClient.class.getName()));
            return "error";
        } finally {
            // Closing the client shuts its pool down, with any connection still leased.
            HttpClientUtils.closeQuietly(client);
        }
    }

    /**
     * 向指定URL发送POST方法的请求
     *
     * @param url   发送请求的URL
     * @param param 请求参数，以JSON形式发送
     * @return 所代表远程资源的响应结果
     */
    public static String httpsPost(String url, JSONObject param) {
        // Streams are declared outside the try so finally can close them; on any exception result
        // is replaced, so a partly read body never reaches the caller.
        PrintWriter out = null;
        BufferedReader in = null;
        StringBuilder result = new StringBuilder();
        try {
            SSLContext sslContext = createTlsContext();
            // 创建SSLSocketFactory对象
            SSLSocketFactory ssf = sslContext.getSocketFactory();
            URL realUrl = new URL(url);
            // The cast needs an https URL; a plain http URL opens a connection of another type,
            // and the ClassCastException is caught below and returned as "error".
            HttpsURLConnection conn = (HttpsURLConnection) realUrl.openConnection();
            conn.setSSLSocketFactory(ssf);
            String randomStr = getRandomString(16);
            String accesskey = SyncConfig.getInstance().getConfigByKey("ctrl_access_key");
            String seckey = SyncConfig.getInstance().getConfigByKey("ctrl_secret_key"); //本地存储的时候secretkey为aes256加密
            byte[] sk = AESTools.decryptAES256(seckey);  //转换成byte[]，保证安全清零

            String time = String.valueOf(Instant.now().toEpochMilli() / 1000);
            String uuid = UUID.randomUUID().toString();
            conn.setRequestProperty("timestamp", time);
            conn.setRequestProperty("nonce", uuid);

            // Unlike the GET paths, url is passed with any query string, so a query would become
            // part of the signed path.
            String hash = getSignature(sk, "POST", randomStr, time, uuid, url);

            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("Content-type", "application/json");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            conn.setRequestProperty("ACCESS-KEY", accesskey);
            conn.setRequestProperty("Signature", hash);
            // 发送POST请求必须设置如下两行
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // Copies the body's top-level entries into a sorted map and adds "_" to it, so
            // enhanceStr covers the same keys as the body that is printed below.
            TreeMap<String, Object> map = new TreeMap<>();
            for (Object obj : param.entrySet()) {
                map.put(((Map.Entry) obj).getKey().toString(), ((Map.Entry) obj).getValue());
            }
            map.put("_", randomStr);
            String enhanceStr = signParams(sk, map);

            conn.setRequestProperty("enhanceStr", enhanceStr);

            Arrays.fill(sk, (byte) 0);

            // 获取URLConnection对象对应的输出流
            out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8));
            // This mutates the caller's JSONObject, which carries the "_" entry after the call
            // returns; the printed body includes it.
            param.put("_", randomStr);
            // 发送请求参数
            out.print(param);
            // flush输出流的缓冲
            out.flush();
            // 定义BufferedReader输入流来读取URL的响应

            in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                result.append(line);
            }
        } catch (Exception e) {
            reStartJRpcServer(e);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SimpleHttpClient.class.getName()));
            // Replaces anything already read, so a response that fails midway returns only
            // "error".
            result = new StringBuilder("error");
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SimpleHttpClient.class.getName()));
            }
        }
        return result.toString();
    }

    /**
     * Same signed GET as httpsGet, but without the enhanceStr header, streaming the body into
     * file. It returns false for a non-200 status or any exception, which is only logged, with no
     * RPC restart.
     */
    public static boolean downloadFileHttps(String url, File file) {

        BufferedInputStream bin = null;
        OutputStream out = null;
        HttpClient client = null;
        try {
            SSLContext sslcontext = createTlsContext();
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", new SSLConnectionSocketFactory(sslcontext, new String[]{"TLSv1.2"}, null
                            , SSLConnectionSocketFactory.getDefaultHostnameVerifier())).build();
            PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
            HttpClients.custom().setConnectionManager(connManager);

            //Create an HttpClient with the improved pooling connection manager
            client = HttpClients.custom().setConnectionManager(connManager).build();

            String randomStr = getRandomString(16);

            HttpGet get = null;
            // Query handling as in httpsGet; the random string here is still part of the header
            // signature.
            if (url.contains("?")) {
                get = new HttpGet(url + "&_=" + randomStr);
            } else {
                get = new HttpGet(url + "?_=" + randomStr);
            }

            get.setHeader("Content-type", "application/json; charset=utf-8");
            get.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");
            String accesskey = SyncConfig.getInstance().getConfigByKey("ctrl_access_key");
            get.setHeader("ACCESS-KEY", accesskey);
            String seckey = SyncConfig.getInstance().getConfigByKey("ctrl_secret_key"); //本地存储的时候secretkey为aes256加密
            byte[] sk = AESTools.decryptAES256(seckey);  //转换成byte[]，保证安全清零
            String time = String.valueOf(Instant.now().toEpochMilli() / 1000);
            String uuid = UUID.randomUUID().toString();
            get.setHeader("timestamp", time);
            get.setHeader("nonce", uuid);

            int pos = url.indexOf("?");
            if (pos != -1) {
                url = url.substring(0, pos);
            }
            // The key is zeroed right after the only HMAC that needs it.
            String hash = getSignature(sk, "GET", randomStr, time, uuid, url);
            Arrays.fill(sk, (byte) 0);  //sk清理
            get.setHeader("Signature", hash);

            HttpResponse response = client.execute(get);

            if (response.getStatusLine().getStatusCode() != 200) {
                return false;
            }

            // getContentLength is -1 when the server sends no length, which logs as 0MB; integer
            // division truncates, e.g. 1,500,000 bytes logs as 1MB.
            long fileLength = response.getEntity().getContentLength();
            logger.info("file length:" + fileLength / (1024 * 1024) + "MB");

            bin = new BufferedInputStream(response.getEntity().getContent());

            // Reached only after a 200 response, so a failed request leaves an existing file
            // untouched; an error after this delete leaves the old file gone and any partial data
            // in place.
            if (file.exists()) {
                file.delete();
            }
            // getParentFile is null for a bare file name, so the resulting NullPointerException is
            // caught and the method returns false.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            // With no options newOutputStream creates the file, or truncates one that exists.
            out = Files.newOutputStream(file.toPath());

            int size = 0;
            // Copies in 64 KiB chunks; only the count returned by each read is written, since the
            // last read usually fills only part of the buffer.
            byte[] buf = new byte[65536];
            while ((size = bin.read(buf)) != -1) {
                out.write(buf, 0, size);
            }
            bin.close();
            out.close();
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SimpleHttpClient.class.getName()));
            return false;
        } finally {
            try {
                if (bin != null) {
                    bin.close();
                }
            } catch (IOException ignore) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignore) {
            }
            // Closing the client shuts its pool down, with any connection still leased.
            HttpClientUtils.closeQuietly(client);
        }

        // Reached only when the try completed, because both failure paths return false earlier.
        logger.info("download file end");
        return true;
    }

    /**
     * Dispatch is by a case-sensitive "https" prefix; any other URL goes through an unsigned
     * HttpURLConnection GET and returns flag.
     */
    public static boolean downloadFile(String urlPath, File file) {
        if (urlPath.startsWith("https")) {
            return downloadFileHttps(urlPath, file);
        }
        boolean flag = false;
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(urlPath);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            // The 5000 ms limit applies to connecting only.
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            httpURLConnection.connect();
            /*获取文件大小*/
            long fileLength = httpURLConnection.getContentLength();
            logger.info("file length:" + fileLength / (1024 * 1024) + "MB");

            if (file.exists()) {
                file.delete();
            }
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // Unlike the https path, the status is not checked first; a status of 400 or above
            // makes getInputStream throw an IOException, and the existing file has already been
            // deleted at that point.
            try (BufferedInputStream bin = new BufferedInputStream(httpURLConnection.getInputStream());
                 OutputStream out = Files.newOutputStream(file.toPath())) {
                int size;
                byte[] buf = new byte[65536];
                while ((size = bin.read(buf)) != -1) {
                    out.write(buf, 0, size);
                }
            }
            logger.info("download file end");
            flag = true;
        } catch (MalformedURLException e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
        } catch (IOException e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
            logger.info("download file fail");
            return flag;
        }
        return flag;
    }

    /**
     * Fetches the storage list for this cc_uuid and synchost_uuid through httpsGet. For each
     * storage that is not local or FTP, it saves the storage when new or changed, then records any
     * buckets not yet stored. The work runs on THREAD_NUM pool threads, and the method returns
     * after submitting them without waiting. loadUrl is expected to have no query.
     */
    public static void loadAllStorage(String loadUrl) {
        try {
            StorageMessageDao storageDao = StorageMessageDao.getInstance();
            BucketMessageDao bucketDao = BucketMessageDao.getInstance();
            // In cluster mode synchost_uuid is the etcd cluster id; otherwise it comes from the
            // local SyncConfig.
            if (Utils.isCluster()) {
                loadUrl += "?cc_uuid=" + SyncConfig.getInstance().getConfigByKey("cc_uuid") + "&synchost_uuid=" + EtcdUtils.getEtcdConfig().getClusterId();
            } else {
                loadUrl += "?cc_uuid=" + SyncConfig.getInstance().getConfigByKey("cc_uuid") + "&synchost_uuid=" + SyncConfig.getInstance().getConfigByKey("synchost_uuid");
            }

            // httpsGet appends its own "&_=" random parameter and signs the full query.
            String storages = httpsGet(loadUrl);

            JSONObject object = JSONObject.parseObject(storages);
            // getString renders a numeric 200 as "200" too, so either form passes; anything else
            // logs and stops with no local change.
            if (!"200".equals(object.getString("ret"))) {
                logger.info("load storage fail");
                return;
            }
            JSONArray arrays = object.getJSONObject("data").getJSONArray("dto_storages");
            // An absent or empty list returns before any thread pool is created.
            if (null == arrays || arrays.isEmpty()) {
                return;
            }
            List<JSONObject> jsonList = arrays.toJavaList(JSONObject.class);
            ExecutorService pool = I2Executors.newFixedThreadPool(THREAD_NUM);
            // Capacity equals the list size so the constructor can take every element; the
            // fairness flag only orders blocked threads, and poll never blocks.
            BlockingQueue<JSONObject> storageQueue = new ArrayBlockingQueue<>(jsonList.size(), true, jsonList);        //将集合传入阻塞队列
            for (int i = 0; i < THREAD_NUM; i++) {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            // poll returns null as soon as the queue is empty, so each worker ends
                            // once the shared queue is drained, and each storage is taken by
                            // exactly one worker.
                            JSONObject storageObj = storageQueue.poll();
                            if (null == storageObj) {
                                return;//用于判断队列中，当阻塞队列为空时，表明没有数据，线程终止。
                            }
                            // Storages of type "localfs" and "ftp" are neither saved nor scanned
                            // for buckets.
                            if ("localfs".equals(storageObj.get("sto_type"))) {
                                continue;
                            }
                            if ("ftp".equals(storageObj.get("sto_type"))) {
                                continue;
                            }
                            try {
                                // The server sends secret_key RSA-encrypted; it is replaced with
                                // the plaintext for the comparison below, and if decryption fails
                                // the error is logged and the encrypted text stays in place.
                                storageObj.put("secret_key", new String(RSATools.rsaDecrypt(storageObj.getString("secret_key")), StandardCharsets.UTF_8));
                            } catch (Exception e) {
                                logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
                            }

                            // access_mode 1 maps to "Path" and any other value to "Virtual
                            // Hosting"; a style sent by the server is kept as is.
                            if (storageObj.containsKey("access_mode") && !storageObj.containsKey("style")) {
                                int accessMode = storageObj.getIntValue("access_mode");
                                storageObj.put("style", accessMode == 1 ? "Path" : "Virtual Hosting");
                            }
                            // Stays 0 unless an insert or update below sets it, or the bucket step
                            // reads it back.
                            int storageId = 0;

                            // Any single differing field triggers a rewrite. The secret is
                            // compared in plaintext against the stored key after decryption, and
                            // the last four fields use Objects.equals so a null on either side is
                            // allowed.
                            StorageConfig storageConfig = storageDao.getStorageByUuid(storageObj.getString("sto_uuid"));
                            //need add storage
                            if (null == storageConfig
                                    || !storageConfig.getEndpoint().equals(storageObj.getString("address"))
                                    || !storageConfig.getAccesskey().equals(storageObj.getString("access_key"))
                                    || !storageConfig.getDecryptedSecretkey().equals(storageObj.getString("secret_key"))
                                    || !storageConfig.getPartsize().equals(storageObj.getString("part_size"))
                                    || !storageConfig.getStorageType().equals(storageObj.getString("sto_type"))
                                    || !storageConfig.getRemotePath().equals(storageObj.getString("remote_path"))
                                    || !storageConfig.getStoUuid().equals(storageObj.getString("sto_uuid"))
                                    || !Objects.equals(storageConfig.getSinger(), storageObj.getString("signature_version"))
                                    || !Objects.equals(storageConfig.getRegion(), storageObj.getString("region"))
                                    || !Objects.equals(storageConfig.getStyle(), storageObj.getString("style"))
                                    || !Objects.equals(storageConfig.getSslVerify(), storageObj.getString("ssl_verify"))) {

                                if (null == storageConfig) {
                                    storageConfig = new StorageConfig();
                                    setStorageConfigValue(storageConfig, storageObj);
                                    String secretkey = storageConfig.getSecretkey();
                                    // setStorageConfigValue copied the plaintext secret; it is
                                    // AES-encrypted again here, so both branches hand the DAO an
                                    // encrypted secret.
                                    storageConfig.setSecretkey(AESTools.encryptAES256(secretkey));
                                    storageId = storageDao.insertStorage(storageConfig);
                                } else {
                                    setStorageConfigValue(storageConfig, storageObj);
                                    String secretkey = storageConfig.getSecretkey();
                                    storageConfig.setSecretkey(AESTools.encryptAES256(secretkey));
                                    storageId = storageDao.updateStorage(storageConfig);
                                }
                            }
                            //need insert bucket
                            try {
                                // Runs for new, changed and unchanged storages alike; the operator
                                // is borrowed from the shared pool and handed back after listing.
                                StorageOperator storageOperator = StorageOperatorPool.getInstance().getStorageOperator(storageConfig);
                                List<String> buckets = storageOperator.getAllBucket();
                                if (null != buckets && buckets.size() > 0) {
                                    for (String name : buckets) {
                                        Integer pid = bucketDao.getPidByBucketAndUuid(name, storageConfig.getStoUuid());
                                        // A pid of 1 or more means the bucket is already recorded
                                        // for this storage, so it is skipped. When pid is null the
                                        // storage id is first read back from the DAO; otherwise
                                        // the id set above is used.
                                        if (null != pid && pid >= 1) {
                                            continue;
                                        }
                                        if (null == pid) {
                                            storageId = storageDao.getStorageId(storageConfig);
                                        }
                                        bucketDao.insertMessage(name, storageId, storageConfig.getStoUuid());
                                    }
                                }
                                StorageOperatorPool.getInstance().putStorageOperator(storageOperator);
                            } catch (Exception ex) {
                                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SimpleHttpClient.class.getName()));
                            }
                        }
                    }
                });
            }
            // shutdown stops new submissions but lets the workers run on; nothing here waits for
            // them, and all workers share the two DAO instances.
            pool.shutdown();
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SimpleHttpClient.class.getName()));
        }
    }

    /**
     * Copies every server field onto the config, including the secret as it stands at this point,
     * the plaintext after decryption; both callers re-encrypt it straight after.
     */
    private static void setStorageConfigValue(StorageConfig storageConfig, JSONObject storageObj) {
        storageConfig.setEndpoint(storageObj.getString("address"));
        storageConfig.setAccesskey(storageObj.getString("access_key"));
        storageConfig.setSecretkey(storageObj.getString("secret_key"));
        storageConfig.setPartsize(storageObj.getString("part_size"));
        storageConfig.setStorageType(storageObj.getString("sto_type"));
        storageConfig.setRemotePath(storageObj.getString("remote_path"));
        storageConfig.setStoUuid(storageObj.getString("sto_uuid"));
        storageConfig.setSinger(storageObj.getString("signature_version"));
        storageConfig.setRegion(storageObj.getString("region"));
        storageConfig.setStyle(storageObj.getString("style"));
        storageConfig.setSslVerify(storageObj.getString("ssl_verify"));
    }

    /**
     * Restarts the JSON-RPC server only for an SSLException and only when reconnecting is enabled.
     * An empty rpc_reconnect means enabled; otherwise the value must parse as an integer, and only
     * 1 enables it, e.g. "0" disables.
     */
    private static void reStartJRpcServer(Exception e){
        boolean rpcReconnect = true;
        if (!SystemConfig.getInstance().getConfigByKey("rpc_reconnect").isEmpty()) {
            rpcReconnect = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("rpc_reconnect")) == 1;
        }
        if (rpcReconnect && e instanceof SSLException) {
            try {
                // Down must precede start on the same singleton; an interruption or unknown host
                // during the restart is logged and not rethrown.
                JRpcServer.getInstance().Down();
                JRpcServer.getInstance().start();
            } catch (InterruptedException | UnknownHostException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }
}
