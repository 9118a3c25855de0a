/*
 * Creates fixed-size pools whose threads are named i2-pool-N-thread-M, where N counts pools across
 * the whole process and M counts threads within one pool.
 */
package com.i2.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Thread pools whose threads carry a recognisable name in logs and thread dumps. */
public final class I2Executors {
    private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);

    private I2Executors() {
    }

    public static ExecutorService newFixedThreadPool(int threads) {
        String prefix = "i2-pool-" + POOL_NUMBER.getAndIncrement() + "-thread-";
        // Each pool gets its own counter, so thread numbers restart at 1 for every new pool.
        AtomicInteger threadNumber = new AtomicInteger(1);
        ThreadFactory factory = runnable -> new Thread(runnable, prefix + threadNumber.getAndIncrement());
        return Executors.newFixedThreadPool(threads, factory);
    }
}
