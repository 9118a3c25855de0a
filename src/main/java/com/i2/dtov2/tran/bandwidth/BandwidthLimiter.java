/*
 * Transfer streams call acquire() for each read. Rule start and change call addLimiter() or
 * updateLimiter(), and removeLimiter() drops a rule's limit. The map is concurrent because these
 * calls and the reads come from different threads.
 */
package com.i2.dtov2.tran.bandwidth;

import com.google.common.util.concurrent.RateLimiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-rule bandwidth limits, shared by all transfer threads of a rule. A limit is given in KiB per
 * second (the rule's bw value); a rule without a limiter, or with a limit of zero or less, is not
 * limited.
 */
public class BandwidthLimiter {
    private static final Map<String, RateLimiter> LIMITERS = new ConcurrentHashMap<>();

    private BandwidthLimiter() {
    }

    public static void addLimiter(String ruleId, long kibPerSecond) {
        if (kibPerSecond > 0) {
            // One permit stands for one byte, so 512 KiB/s gives 524,288 permits per second.
            LIMITERS.put(ruleId, RateLimiter.create(kibPerSecond * 1024.0));
        } else {
            LIMITERS.remove(ruleId);
        }
    }

    public static void updateLimiter(String ruleId, long kibPerSecond) {
        RateLimiter limiter = LIMITERS.get(ruleId);
        // An existing limiter is retuned in place rather than replaced. A limit of zero or less
        // goes through addLimiter(), which removes the limiter.
        if (limiter != null && kibPerSecond > 0) {
            limiter.setRate(kibPerSecond * 1024.0);
        } else {
            addLimiter(ruleId, kibPerSecond);
        }
    }

    public static void removeLimiter(String ruleId) {
        LIMITERS.remove(ruleId);
    }

    /**
     * Blocks until the rule may move the given number of bytes.
     */
    public static void acquire(String ruleId, int bytes) {
        if (ruleId == null || bytes <= 0) {
            return;
        }
        RateLimiter limiter = LIMITERS.get(ruleId);
        if (limiter != null) {
            // Guava's RateLimiter lets a request through at once and charges its cost to the next
            // caller. At 1 KiB/s on an idle limiter, one 8 KiB read returns immediately and the
            // following read waits about 8 s.
            limiter.acquire(bytes);
        }
    }
}
