/*
 * Maps RPC names to reflected handler methods once, in the constructor, then serves them over an
 * HTTPS server built from system.conf settings and the PKCS12 certificate. handle accepts only
 * POST and passes each body to dispatch. dispatch parses the body, looks up the method, invokes it
 * with the params object and turns its return value or failure into a JSON-RPC reply, which is
 * always sent with HTTP 200. start and Down are synchronized and share the server and executor
 * fields: a non-null server means running, so start does nothing while running and Down does
 * nothing while stopped.
 */
package com.i2.dto.jsonrpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.jsonrpc.server.JsonRpcHandler;
import com.i2.dtov2.jsonrpc.server.JsonRpcHandlerImpl;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The agent's JSON-RPC 2.0 server, over HTTPS with the agent's certificate security/i2_cert.p12
 * (alias i2dto_cert, password from the local key files). A request is a POST of
 * {"jsonrpc":"2.0","method":m,"params":{...},"id":n}; m is the name of a method of the v2
 * JsonRpcHandler or the v1 SyncService (the two name sets do not overlap), params is passed to it
 * as a JSON object, and the reply is {"jsonrpc":"2.0","result":&lt;what the method returned&gt;,"id":n}.
 * Codes of the calls themselves travel inside result; JSON-RPC errors are only for a request that
 * cannot be dispatched or a call that throws.
 * <p>
 * The port is the system.conf setting rpc_port, the bind address rpc_address (empty: every
 * interface). Down() then start() rebuilds the server, so a renewed certificate is taken up.
 */
public class JRpcServer {
    private static final Logger logger = LogManager.getLogger(JRpcServer.class.getName());

    /**
     * Used when rpc_port is empty.
     */
    private static final int DEFAULT_PORT = 8443;
    /**
     * Size of the fixed worker pool, so at most 32 requests run at once and further ones wait in
     * the pool's queue.
     */
    private static final int THREADS = 32;
    /**
     * Every worker gets exactly this name; Down checks the current thread's name against it to
     * tell whether it was called from inside a request.
     */
    private static final String WORKER_NAME = "jrpc-worker";

    private static final JRpcServer INSTANCE = new JRpcServer();

    /** RPC name to the handler object and its method. */
    private final Map<String, Map.Entry<Object, Method>> methods = new HashMap<>();

    private HttpsServer server;
    private ExecutorService executor;

    private JRpcServer() {
        // Order matters only for a name both interfaces share: the later put, SyncService's, would
        // replace the earlier one.
        register(JsonRpcHandler.class, new JsonRpcHandlerImpl());
        register(SyncService.class, new SyncServiceImpl());
    }

    public static JRpcServer getInstance() {
        return INSTANCE;
    }

    private void register(Class<?> api, Object handler) {
        for (Method method : api.getMethods()) {
            // Only public methods, inherited ones included, with exactly one JSONObject parameter
            // are exposed; any other method of the interface cannot be reached by RPC.
            if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == JSONObject.class) {
                methods.put(method.getName(), new HashMap.SimpleImmutableEntry<>(handler, method));
            }
        }
    }

    public synchronized void start() throws UnknownHostException {
        if (server != null) {
            return;
        }
        String address = SystemConfig.getInstance().getConfigByKey("rpc_address");
        String portValue = SystemConfig.getInstance().getConfigByKey("rpc_port");
        // A value that is not a number throws NumberFormatException here, before the try, so it
        // reaches the caller unwrapped.
        int port = portValue.isEmpty() ? DEFAULT_PORT : Integer.parseInt(portValue);
        InetAddress bindAddress = InetAddress.getByName(address.isEmpty() ? "0.0.0.0" : address);
        try {
            // The backlog of 100 caps the connections waiting to be accepted.
            HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(bindAddress, port), 100);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
            httpsServer.createContext("/", this::handle);
            executor = Executors.newFixedThreadPool(THREADS, r -> {
                Thread thread = new Thread(r, WORKER_NAME);
                // Non-daemon workers keep the JVM alive while the server runs.
                thread.setDaemon(false);
                return thread;
            });
            httpsServer.setExecutor(executor);
            httpsServer.start();
            // server is set only after httpsServer.start returned, so a failed start leaves server
            // null and a later start tries again.
            server = httpsServer;
            logger.info("JSON-RPC server listening on https://" + bindAddress.getHostAddress() + ":" + port);
        } catch (IOException | RuntimeException e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, JRpcServer.class.getName()));
            throw new IllegalStateException("JSON-RPC server failed to start on port " + port, e);
        }
    }

    public synchronized void Down() throws InterruptedException {
        if (server == null) {
            return;
        }
        // Stops accepting new connections and waits about one second for exchanges in progress
        // before closing.
        server.stop(1);
        executor.shutdown();
        // A restart asked for from within a call cannot wait for that call's own thread.
        if (!Thread.currentThread().getName().startsWith(WORKER_NAME)) {
            // The result is not checked: after at most 10 seconds both fields are cleared whether
            // or not every worker has ended, so a following start can build a new server and pool.
            executor.awaitTermination(10, TimeUnit.SECONDS);
        }
        server = null;
        executor = null;
        logger.info("JSON-RPC server stopped");
    }

    private static SSLContext createSslContext() throws IOException {
        // The same char array opens the keystore and unlocks the key, and the finally block fills
        // it with NUL characters once the context is built or loading failed.
        char[] password = AESTools.getKeyFromFileChar();
        try (InputStream in = Files.newInputStream(new File(Utils.getSecurityPath() + "i2_cert.p12").toPath())) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            // Only key managers are given; the null trust managers and random source leave the
            // provider defaults.
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load the certificate i2_cert.p12", e);
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Any method other than POST gets 405 with an Allow header and no body, which a length
            // of -1 means.
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().add("Allow", "POST");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            // Every request that reaches dispatch is answered with 200, error or not; only the
            // error object in the body tells a failure apart.
            byte[] reply = dispatch(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // The length is the UTF-8 byte count, which Content-Length needs, not the character
            // count.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            // In the finally block, so the exchange is closed even when reading, dispatching or
            // writing throws.
            exchange.close();
        }
    }

    /** One request text in, one response text out. */
    private String dispatch(String body) {
        JSONObject request;
        try {
            // Malformed JSON gives the JSON-RPC parse error -32700 with a null id, since no id
            // could be read.
            request = JSON.parseObject(body);
        } catch (RuntimeException e) {
            return error(null, -32700, "Parse error");
        }
        // A body that parses to null, such as the literal null, is reported as an invalid request.
        if (request == null) {
            return error(null, -32600, "Invalid Request");
        }
        // The id is echoed back as whatever JSON value was sent, or null when it is absent; the
        // jsonrpc member is never checked.
        Object id = request.get("id");
        Object name = request.get("method");
        // A method name that is not a string, such as a number, is treated as not found.
        Map.Entry<Object, Method> target = name instanceof String ? methods.get(name) : null;
        if (target == null) {
            return error(id, -32601, "Method not found");
        }
        Object params = request.get("params");
        // Positional params in an array are refused; absent params become an empty object, so a
        // handler never receives null.
        if (params != null && !(params instanceof JSONObject)) {
            return error(id, -32602, "Invalid params: params must be an object");
        }
        try {
            Object result = target.getValue().invoke(target.getKey(), params == null ? new JSONObject() : params);
            // The reply is assembled by hand, with result and id each serialized by fastjson and
            // spliced in; a null result becomes the literal null.
            return "{\"jsonrpc\":\"2.0\",\"result\":" + JSON.toJSONString(result) + ",\"id\":" + JSON.toJSONString(id) + "}";
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            logger.error(name + " failed: " + I2ExceptionUtils.filterExceptionMsg(cause, JRpcServer.class.getName()));
            // Only the exception's simple class name, such as NullPointerException, reaches the
            // caller; the message goes to the log alone.
            return error(id, -32603, cause.getClass().getSimpleName());
        } catch (IllegalAccessException e) {
            return error(id, -32603, "Internal error");
        }
    }

    /**
     * The id is serialized the same way as in a success reply, so an error raised before an id was
     * read answers with "id":null.
     */
    private static String error(Object id, int code, String message) {
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("message", message);
        return "{\"jsonrpc\":\"2.0\",\"error\":" + error.toJSONString() + ",\"id\":" + JSON.toJSONString(id) + "}";
    }
}
