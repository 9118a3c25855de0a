/*
 * Wraps one in-memory Quartz scheduler that runs SyncTask jobs for rules; getInstance creates it
 * lazily and starts it at once. startNow queues a one-time run, addScheduler replaces a rule's
 * lasting cron or interval job, and the cancel methods delete those jobs by key. A trigger
 * listener shared by all jobs vetoes a firing while another job with the same ruleId is executing,
 * which keeps manual and scheduled runs of a rule apart. Jobs live only in memory, so after a
 * restart nothing is scheduled until addScheduler is called again.
 */
package com.i2.dtov2.scheduler;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.task.SyncTask;

import java.util.Date;
import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.TriggerListenerSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz jobs that run SyncTask for a rule. A manual start is a one-time job
 * (ONE_TIME_JOB_PREFIX + ruleId). Periodic and cycle rules get a lasting job (JOB_PREFIX + ruleId)
 * with trigger TRIGGER_PREFIX + ruleId, built from policyStr:
 * periodic (policyType 1): a Quartz cron expression, e.g. "0 30 2 * * ?";
 * cycle (policyType 2): the interval in seconds between runs, the first run one interval after
 * scheduling.
 * Every job carries "ruleId" and "startFlag" in its JobDataMap; scheduled runs start with flag 1.
 */
public class TaskScheduler implements DtoConstant {
    private static final Logger logger = LoggerFactory.getLogger(TaskScheduler.class);
    /**
     * volatile makes the instance built inside the lock visible to threads reading it in
     * getInstance's unlocked first check.
     */
    private static volatile TaskScheduler instance;

    private final Scheduler scheduler;

    private TaskScheduler() throws SchedulerException {
        Properties props = new Properties();
        props.setProperty("org.quartz.scheduler.instanceName", "i2dto-scheduler");
        props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        // At most 20 jobs run at once, and daemon threads do not keep the JVM alive. A firing more
        // than 60 s late counts as a misfire and follows its trigger's misfire rule.
        props.setProperty("org.quartz.threadPool.threadCount", "20");
        props.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
        props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        props.setProperty("org.quartz.jobStore.misfireThreshold", "60000");
        props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        scheduler = new StdSchedulerFactory(props).getScheduler();
        // A rule runs once at a time: a firing while another job of the same rule runs is vetoed.
        scheduler.getListenerManager().addTriggerListener(new TriggerListenerSupport() {
            @Override
            public String getName() {
                return "one-run-per-rule";
            }

            @Override
            public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
                // Every job from buildJob carries ruleId, so one-time and lasting jobs are both
                // covered. A vetoed firing is skipped, not delayed.
                String ruleId = context.getJobDetail().getJobDataMap().getString("ruleId");
                try {
                    if (isExecuting(ruleId)) {
                        logger.info("rule {} is running, {} skipped", ruleId, trigger.getKey().getName());
                        return true;
                    }
                } catch (SchedulerException e) {
                    // If the running jobs cannot be read, the firing is let through.
                    logger.error(e.getMessage(), e);
                }
                return false;
            }
        });
        scheduler.start();
    }

    /**
     * Only the first caller builds the scheduler. If construction throws, instance stays null and
     * the next call tries again.
     */
    public static TaskScheduler getInstance() throws SchedulerException {
        if (instance == null) {
            synchronized (TaskScheduler.class) {
                if (instance == null) {
                    instance = new TaskScheduler();
                }
            }
        }
        return instance;
    }

    /**
     * Quartz creates a new SyncTask instance for each firing. ruleId in the data map is what the
     * veto listener and isExecuting match on.
     */
    private static JobDetail buildJob(String name, String ruleId, int startFlag) {
        return JobBuilder.newJob(SyncTask.class)
                .withIdentity(name)
                .usingJobData("ruleId", ruleId)
                .usingJobData("startFlag", startFlag)
                .build();
    }

    /**
     * Runs the rule once, now, with the given start flag (1 start, 2 continue, 3 retry failed).
     */
    public void startNow(String ruleId, int startFlag) throws SchedulerException {
        JobKey key = JobKey.jobKey(ONE_TIME_JOB_PREFIX + ruleId);
        // A finished one-time job is gone already; one that has not fired yet is replaced.
        scheduler.deleteJob(key);
        // This name differs from the lasting trigger's, so both can exist. If the rule is still
        // running when this fires, the listener vetoes it and this run does not happen.
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(TRIGGER_PREFIX + ONE_TIME_JOB_PREFIX + ruleId)
                .startNow()
                .build();
        scheduler.scheduleJob(buildJob(key.getName(), ruleId, startFlag), trigger);
        logger.info("rule {} start with flag {}", ruleId, startFlag);
    }

    /**
     * Whether a job of the rule is running now.
     */
    public boolean isExecuting(String ruleId) throws SchedulerException {
        for (JobExecutionContext running : scheduler.getCurrentlyExecutingJobs()) {
            // Matches on the data map rather than the job name, so any job of the rule counts.
            // ruleId must not be null.
            if (ruleId.equals(running.getJobDetail().getJobDataMap().getString("ruleId"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops a one-time job that has not fired yet; a running one goes on.
     */
    public void cancelOneTimeJob(String ruleId) throws SchedulerException {
        scheduler.deleteJob(JobKey.jobKey(ONE_TIME_JOB_PREFIX + ruleId));
    }

    /**
     * (Re)schedules a periodic or cycle rule; other policy types have no lasting job.
     */
    public void addScheduler(BaseRule rule) throws SchedulerException {
        // The old job goes first so scheduleJob does not fail on an existing key. If the new
        // policy then fails to parse, the rule is left with no lasting job.
        cancelScheduler(rule.getRuleId());
        TriggerBuilder<Trigger> builder = TriggerBuilder.newTrigger().withIdentity(TRIGGER_PREFIX + rule.getRuleId());
        String policyStr = rule.getPolicyStr() == null ? "" : rule.getPolicyStr().trim();
        Trigger trigger;
        if (rule.getPolicyType() == SCHEDULER_TYPE_PERIODIC) {
            // Quartz cron has a seconds field first, and an invalid expression throws here. A
            // misfired firing is dropped, and the job waits for the next cron time.
            trigger = builder.withSchedule(CronScheduleBuilder.cronSchedule(policyStr)
                    .withMisfireHandlingInstructionDoNothing()).build();
        } else if (rule.getPolicyType() == SCHEDULER_TYPE_CYCLE) {
            // A null or non-numeric policy throws NumberFormatException. Example: "600" gives a
            // first run ten minutes after this call and then one every 600 s. The 1000L keeps the
            // millisecond product in long.
            int seconds = Integer.parseInt(policyStr);
            if (seconds <= 0) {
                throw new IllegalArgumentException("cycle interval must be positive: " + policyStr);
            }
            trigger = builder.startAt(new Date(System.currentTimeMillis() + seconds * 1000L))
                    .withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(seconds)
                            .withMisfireHandlingInstructionNextWithRemainingCount()).build();
        } else {
            // Any other policy type ends here, with the old job already removed.
            return;
        }
        scheduler.scheduleJob(buildJob(JOB_PREFIX + rule.getRuleId(), rule.getRuleId(), START_FLAG_START), trigger);
        logger.info("rule {} scheduled, policy {} '{}'", rule.getRuleId(), rule.getPolicyType(), policyStr);
    }

    /**
     * Removes the rule's periodic or cycle job; a run in progress goes on.
     */
    public void cancelScheduler(String ruleId) throws SchedulerException {
        scheduler.deleteJob(JobKey.jobKey(JOB_PREFIX + ruleId));
    }
}
