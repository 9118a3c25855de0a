/*
 * Collects helpers for the v2 engine: a blocking worker-pool factory, an object-store style ETag
 * for a local file, IPv6 bracketing for URLs, and the JSON traffic and statistics reports. The
 * build methods copy a rule's RuleStatus counters and the host's registration values from
 * SyncConfig into JSON. The send methods hand that JSON to post, which reads the control centre
 * address and posts over HTTPS, catching every failure so that reporting never stops the caller.
 */
package com.i2.dtov2.common;

import com.alibaba.fastjson.JSONObject;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SimpleHttpClient;
import com.i2.util.SyncConfig;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers of the v2 engine: worker pools and the reports (traffic, statistics) sent to the control
 * centre. Distinct from com.i2.util.Utils.
 */
public class Utils {
    private static final Logger logger = LoggerFactory.getLogger(Utils.class);

    /**
     * Control-centre paths the reports are posted to, under https://<cc_address>:58086.
     */
    public static final String TRAFFIC_API = "/api/dto/traffic";
    public static final String STATISTICS_API = "/api/dto/statistics";

    /**
     * A pool whose callers count their submissions and wait for them, so no task may be dropped:
     * when the queue is full, execute blocks until there is room. Threads are daemons and idle
     * threads time out, since some callers never shut their pool down. Thread names are the pool
     * name plus a number.
     */
    public static ThreadPoolExecutor initPool(int corePoolSize, int maximumPoolSize, int queueCapacity, String name) {
        // Core is at least 1 and max at least core, because the constructor throws when max is
        // below core; e.g., initPool(0, 0, 0, "x") gives one thread and a queue of one.
        int core = Math.max(1, corePoolSize);
        int max = Math.max(core, maximumPoolSize);
        // Shared by the thread factory, so threads are named "name-1", "name-2" and so on in
        // creation order.
        AtomicInteger number = new AtomicInteger(0);
        ThreadPoolExecutor pool = new ThreadPoolExecutor(core, max, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(Math.max(1, queueCapacity)), r -> {
                    Thread thread = new Thread(r, name + "-" + number.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }, (r, executor) -> {
                    // After shutdown a queued task would never run, so the task is rejected rather
                    // than parked.
                    if (executor.isShutdown()) {
                        throw new RejectedExecutionException("pool " + name + " is shut down");
                    }
                    try {
                        executor.getQueue().put(r);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the caller still sees it alongside the
                        // rejection.
                        Thread.currentThread().interrupt();
                        throw new RejectedExecutionException(e);
                    }
                });
        // Lets even core threads end after 60 idle seconds, so a pool that is never shut down
        // leaves no threads running.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * The ETag an object store gives the file when the storage operators write it with parts of
     * partSizeMiB MiB: the hex MD5 of the content below one part size, otherwise the MD5 of the
     * parts' MD5s followed by "-" and the number of parts.
     */
    public static String etagHash(File file, int partSizeMiB) {
        // Converts MiB to bytes; 8 becomes 8 << 20 = 8388608. The cast to long keeps large part
        // sizes from overflowing int.
        long partSize = (long) partSizeMiB << 20;
        java.security.MessageDigest partsDigest = org.apache.commons.codec.digest.DigestUtils.getMd5Digest();
        int parts = 0;
        byte[] buffer = new byte[64 * 1024];
        try (java.io.InputStream in = new java.io.BufferedInputStream(java.nio.file.Files.newInputStream(file.toPath()))) {
            // A non-positive part size or a file smaller than one part gives a plain MD5 of the
            // whole stream with no suffix. A file exactly one part long takes the multipart path
            // and ends in "-1".
            if (partSize <= 0 || file.length() < partSize) {
                return org.apache.commons.codec.digest.DigestUtils.md5Hex(in);
            }
            java.security.MessageDigest partDigest = org.apache.commons.codec.digest.DigestUtils.getMd5Digest();
            long inPart = 0;
            int read;
            // Each read is capped at the bytes left in the current part, so no buffer spans two
            // parts.
            while ((read = in.read(buffer, 0, (int) Math.min(buffer.length, partSize - inPart))) != -1) {
                partDigest.update(buffer, 0, read);
                inPart += read;
                // A full part's MD5 is fed into the outer digest; digest() also resets partDigest
                // for the next part.
                if (inPart == partSize) {
                    partsDigest.update(partDigest.digest());
                    parts++;
                    inPart = 0;
                }
            }
            // The final short part counts too; e.g., 20 MiB with 8 MiB parts gives parts of 8, 8
            // and 4 and the suffix "-3".
            if (inPart > 0) {
                partsDigest.update(partDigest.digest());
                parts++;
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return org.apache.commons.codec.binary.Hex.encodeHexString(partsDigest.digest()) + "-" + parts;
    }

    /**
     * Puts an IPv6 address in brackets so that it can be followed by ":port"; host names, IPv4
     * addresses and bracketed addresses are returned unchanged.
     */
    public static String processIPV6(String address) {
        // Null or blank input is returned as is, without trimming.
        if (StringUtils.isBlank(address)) {
            return address;
        }
        String trimmed = address.trim();
        // Any colon outside brackets is taken as an IPv6 address, since host names and IPv4
        // addresses have none.
        if (trimmed.contains(":") && !trimmed.startsWith("[")) {
            return "[" + trimmed + "]";
        }
        return trimmed;
    }

    /**
     * Snapshot of the rule's transfer counters at the moment of the call; timestamp is in seconds.
     */
    public static String buildTrafficStr(BaseRule rule) {
        JSONObject json = new JSONObject();
        json.put("synchost_uuid", getRegValue("synchost_uuid"));
        json.put("cc_uuid", getRegValue("cc_uuid"));
        json.put("rule_id", rule.getRuleId());
        json.put("tran_bytes", rule.getStatus().getTranBytes().get());
        json.put("tran_count", rule.getStatus().getTranFileCount().get());
        json.put("timestamp", System.currentTimeMillis() / 1000);
        return json.toJSONString();
    }

    /**
     * Snapshot of all the rule's counters; start_time is converted from milliseconds to seconds,
     * and finish_time is the moment of the call, not a stored end time.
     */
    public static String buildStatisticsStr(BaseRule rule) {
        RuleStatus status = rule.getStatus();
        JSONObject json = new JSONObject();
        json.put("synchost_uuid", getRegValue("synchost_uuid"));
        json.put("cc_uuid", getRegValue("cc_uuid"));
        json.put("rule_id", rule.getRuleId());
        json.put("status", status.getStatus());
        json.put("stop_reason", status.getStopReason());
        json.put("scan_count", status.getScanFileCount().get());
        json.put("diff_count", status.getDiffFileCount().get());
        json.put("miss_count", status.getMissFileCount().get());
        json.put("skip_count", status.getSkipFileCount().get());
        json.put("tran_count", status.getTranFileCount().get());
        json.put("fail_count", status.getFailCount().get());
        json.put("total_bytes", status.getTotalBytes().get());
        json.put("tran_bytes", status.getTranBytes().get());
        json.put("skip_bytes", status.getSkipBytes().get());
        json.put("start_time", status.getStartTime() / 1000);
        json.put("finish_time", System.currentTimeMillis() / 1000);
        return json.toJSONString();
    }

    public static void sendTraffic(String traffic) {
        post(TRAFFIC_API, traffic);
    }

    public static void sendStatistics(String statistics) {
        post(STATISTICS_API, statistics);
    }

    /**
     * Posts a report to the control centre named in dtoreg.conf. An unregistered host (no
     * dtoreg.conf or no cc_address) sends nothing; a failure is logged and not thrown.
     */
    private static void post(String api, String body) {
        try {
            // The file is checked on every call, so reports go out only while the host is
            // registered.
            if (!new File(com.i2.util.Utils.getConfPath() + "dtoreg.conf").exists()) {
                return;
            }
            String address = processIPV6(getRegValue("cc_address"));
            if (StringUtils.isBlank(address)) {
                return;
            }
            // The body string is parsed back into JSON for the client; a malformed body throws and
            // is caught below.
            String ret = SimpleHttpClient.httpsPost("https://" + address + ":58086" + api, JSONObject.parseObject(body));
            // A reply of "error" is only logged as a warning.
            if ("error".equals(ret)) {
                logger.warn("Failed to send {} to control centre", api);
            }
        } catch (Exception e) {
            // Catches every exception, so a reporting failure never propagates to the run that
            // sent it.
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
        }
    }

    private static String getRegValue(String key) {
        return SyncConfig.getInstance().getConfigByKey(key);
    }
}
