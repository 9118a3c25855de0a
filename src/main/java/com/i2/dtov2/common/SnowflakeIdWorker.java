/*
 * Builds unique 64-bit ids from a millisecond clock, the datacenter and worker ids and a
 * per-millisecond sequence. nextId is synchronized, so one instance's sequence and last timestamp
 * stay consistent across threads. Ids from one instance only increase, because the timestamp it
 * uses never drops below the last one used.
 */
package com.i2.dtov2.common;

/**
 * Unique, increasing 64-bit ids: 41 bits of milliseconds since EPOCH, 5 bits datacenter id, 5 bits
 * worker id and a 12-bit sequence within the same millisecond.
 */
public class SnowflakeIdWorker {
    private static final long EPOCH = 1577836800000L; // 2020-01-01T00:00:00Z
    private static final long WORKER_ID_BITS = 5L;
    private static final long DATACENTER_ID_BITS = 5L;
    private static final long SEQUENCE_BITS = 12L;
    /**
     * 31 is the largest value that fits in 5 bits, and it bounds both the worker id and the
     * datacenter id.
     */
    private static final long MAX_ID = 31L;
    /**
     * 4095 is twelve one-bits, so the sequence wraps to 0 after 4096 ids in one millisecond.
     */
    private static final long SEQUENCE_MASK = 4095L;

    private final long workerId;
    private final long datacenterId;
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    public SnowflakeIdWorker(long workerId, long datacenterId) {
        if (workerId < 0 || workerId > MAX_ID || datacenterId < 0 || datacenterId > MAX_ID) {
            throw new IllegalArgumentException("worker id and datacenter id must be within 0-31");
        }
        this.workerId = workerId;
        this.datacenterId = datacenterId;
    }

    public synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        if (timestamp < lastTimestamp) {
            // the clock went back: keep counting from the last time seen
            timestamp = lastTimestamp;
        }
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            // A wrap to 0 means this millisecond's 4096 ids are used up, so the loop spins until a
            // later millisecond; Math.max keeps it moving forward while the clock is still behind
            // lastTimestamp.
            if (sequence == 0) {
                while (timestamp <= lastTimestamp) {
                    timestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // Timestamp bits start at bit 22, datacenter at 17, worker at 12. Example: timestamp
        // EPOCH+1, datacenter 1, worker 2, sequence 3 gives 4194304 + 131072 + 8192 + 3 = 4333571.
        return ((timestamp - EPOCH) << (WORKER_ID_BITS + DATACENTER_ID_BITS + SEQUENCE_BITS))
                | (datacenterId << (WORKER_ID_BITS + SEQUENCE_BITS))
                | (workerId << SEQUENCE_BITS)
                | sequence;
    }
}
