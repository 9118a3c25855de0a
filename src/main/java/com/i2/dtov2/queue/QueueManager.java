/*
 * Defines the per-rule queue that links scanners to transfer threads.
 */
package com.i2.dtov2.queue;

import com.i2.dtov2.mode.I2DtoFileStatus;

/**
 * Per-rule work queue between the scanners, which add the files they find, and the transfer
 * threads, which take them off.
 */
public interface QueueManager {

    void addSrc(String ruleId, I2DtoFileStatus fileStatus);

    /**
     * Takes the next queued file of the rule, or null when there is none. Never blocks.
     */
    I2DtoFileStatus pollSrc(String ruleId);

    /**
     * Gives only a snapshot that other threads may change at once.
     */
    boolean srcQueueIsEmpty(String ruleId);
}
