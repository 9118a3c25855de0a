/*
 * Counts one delete task's progress in atomic counters that the worker thread raises while other
 * threads read them through getStatusJsonString, which builds an ordered JSON snapshot.
 */
package com.i2.dto.sync;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Progress of one background delete task: the objects found to delete, those deleted and those
 * that failed, and whether the task has finished.
 */
public class StorageDeleteStatus
{
    private final String taskId;

    private final long startTime = System.currentTimeMillis();

    /**
     * Stays 0 until finish is called, so a running task reports finishTime 0.
     */
    private volatile long finishTime;

    private volatile boolean finished;

    private final AtomicLong totalCount = new AtomicLong();

    private final AtomicLong deletedCount = new AtomicLong();

    private final AtomicLong failCount = new AtomicLong();

    StorageDeleteStatus(String taskId)
    {
        this.taskId = taskId;
    }

    void found()
    {
        totalCount.incrementAndGet();
    }

    void deleted()
    {
        deletedCount.incrementAndGet();
    }

    void failed()
    {
        failCount.incrementAndGet();
    }

    void finish()
    {
        // Written before the volatile finished flag, so a reader that sees finished true also sees
        // this time.
        finishTime = System.currentTimeMillis();
        finished = true;
    }

    public String getStatusJsonString()
    {
        // The true argument keeps the keys in insertion order.
        JSONObject json = new JSONObject(true);
        json.put("taskId", taskId);
        json.put("status", finished ? "finished" : "running");
        json.put("total", totalCount.get());
        json.put("deleted", deletedCount.get());
        json.put("failed", failCount.get());
        json.put("startTime", startTime);
        json.put("finishTime", finishTime);
        return json.toJSONString();
    }
}
