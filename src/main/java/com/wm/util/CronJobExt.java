package com.wm.util;

import java.util.Date;

/**
 * A snapshot of a scheduled CronJob for reports: its name, target, times and state.
 */
public class CronJobExt
{
    private final CronJob job;
    private final long nextRun;
    private final long lastRun;
    private final boolean running;

    public CronJobExt(CronJob job)
    {
        this.job = job;
        // Times and the running flag are fixed when the snapshot is made; name, interval and run
        // count are read from the job on each call.
        this.nextRun = job.getNextRun();
        this.lastRun = job.getLastRun();
        this.running = job.isRunning();
    }

    public CronJob getJob()
    {
        return job;
    }

    public String getName()
    {
        return job.getName();
    }

    public String getTargetName()
    {
        Runnable r = job.getTarget();
        // For an anonymous Runnable this is a generated name such as Outer$1.
        return r == null ? null : r.getClass().getName();
    }

    public long getInterval()
    {
        return job.getInterval();
    }

    public Date getNextRun()
    {
        return new Date(nextRun);
    }

    public Date getLastRun()
    {
        // 0 means the job has never run.
        return lastRun == 0 ? null : new Date(lastRun);
    }

    public boolean isRunning()
    {
        return running;
    }

    public int getRunCount()
    {
        return job.getRunCount();
    }
}
