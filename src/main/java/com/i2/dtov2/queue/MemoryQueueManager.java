/*
 * Keeps per-rule source queues in memory for the whole process through one shared instance. A
 * ConcurrentHashMap of ConcurrentLinkedQueues lets scanner threads add and transfer threads poll
 * at the same time without locks. A rule's queue is created on its first add and dropped by
 * clearSrc.
 */
package com.i2.dtov2.queue;

import com.i2.dtov2.mode.I2DtoFileStatus;

import java.util.Collection;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * In-memory queues, one source queue per rule.
 */
public class MemoryQueueManager implements QueueManager {
    private static final MemoryQueueManager INSTANCE = new MemoryQueueManager();

    private final Map<String, Queue<I2DtoFileStatus>> srcQueues = new ConcurrentHashMap<>();

    private MemoryQueueManager() {
    }

    public static MemoryQueueManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void addSrc(String ruleId, I2DtoFileStatus fileStatus) {
        if (fileStatus != null) {
            // computeIfAbsent creates the queue atomically, so two scanners adding first at the
            // same moment share one queue. A null ruleId makes ConcurrentHashMap throw a
            // NullPointerException, and a null status is silently dropped.
            srcQueues.computeIfAbsent(ruleId, k -> new ConcurrentLinkedQueue<>()).add(fileStatus);
        }
    }

    @Override
    public I2DtoFileStatus pollSrc(String ruleId) {
        Queue<I2DtoFileStatus> queue = srcQueues.get(ruleId);
        return queue == null ? null : queue.poll();
    }

    @Override
    public boolean srcQueueIsEmpty(String ruleId) {
        Queue<I2DtoFileStatus> queue = srcQueues.get(ruleId);
        return queue == null || queue.isEmpty();
    }

    /**
     * The rule's source queue itself, or null when the rule has none.
     */
    public Collection<I2DtoFileStatus> getSrcQueue(String ruleId) {
        // Returns the live queue, not a copy: it changes while it is being read, and iteration is
        // only weakly consistent.
        return srcQueues.get(ruleId);
    }

    public void clearSrc(String ruleId) {
        // Drops the whole queue with any items still in it; the next addSrc for the rule starts a
        // new, empty queue.
        srcQueues.remove(ruleId);
    }

    public void clearDst(String ruleId) {
        // Nothing to clear: no destination queue is kept in memory.
    }
}
