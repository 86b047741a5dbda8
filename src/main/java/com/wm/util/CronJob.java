package com.wm.util;

/**
 * A task for a Cron: a Runnable run first at an absolute time (0 or a past time for at once) and
 * then every interval milliseconds, or once when the interval is 0. Higher priorities run first
 * when several tasks are due together.
 */
public class CronJob implements Comparable<CronJob>
{
    private final String name;
    private final Runnable target;
    /**
     * nextRun is a key of Cron's queue order; change it only while the job is out of the queue, or
     * pass the job through scheduleTask.
     */
    private volatile long nextRun;
    private volatile long interval;
    private final int priority;
    private final boolean fixedRate;
    private volatile boolean cancelled;
    private volatile boolean running;
    private volatile long lastRun;
    private volatile int runCount;
    private final long seq;
    private Cron cron;

    private static long counter;

    public CronJob(String name, Runnable target, long when, long interval)
    {
        // The default priority is 5.
        this(name, target, when, interval, 5);
    }

    public CronJob(String name, Runnable target, long when, long interval, int priority)
    {
        this(name, target, when, interval, priority, null, false);
    }

    /**
     * A job for the given Cron; with fixedRate set, each next run is counted from the time the
     * run was due rather than from when it finished, so the runs keep to the interval's grid.
     */
    public CronJob(String name, Runnable target, long when, long interval, Cron cron, boolean fixedRate)
    {
        this(name, target, when, interval, 5, cron, fixedRate);
    }

    private CronJob(String name, Runnable target, long when, long interval, int priority, Cron cron, boolean fixedRate)
    {
        this.name = name;
        this.target = target;
        this.nextRun = when;
        // A negative interval is taken as 0, which means a single run.
        this.interval = interval < 0 ? 0 : interval;
        this.priority = priority;
        this.cron = cron;
        this.fixedRate = fixedRate;
        // The class lock gives each job a distinct, increasing seq, the last tie-break of
        // compareTo.
        synchronized (CronJob.class) {
            this.seq = ++counter;
        }
    }

    public String getName()
    {
        return name;
    }

    public Runnable getTarget()
    {
        return target;
    }

    public int getPriority()
    {
        return priority;
    }

    public long getInterval()
    {
        return interval;
    }

    /** Changes the interval; it applies from the next run on. */
    public void setInterval(long interval)
    {
        this.interval = interval < 0 ? 0 : interval;
        // Only wakes Cron; nextRun stays, so the new interval first counts from the end of the
        // coming run.
        Cron c = cron;
        if (c != null)
            c.wake();
    }

    /** The time of the next run. */
    public long getNextRun()
    {
        return nextRun;
    }

    public long getLastRun()
    {
        return lastRun;
    }

    public int getRunCount()
    {
        return runCount;
    }

    public boolean isRunning()
    {
        return running;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    /** Stops the job: it runs no more (a run under way finishes). */
    public void cancel()
    {
        // The flag is set even without a Cron; scheduleTask clears it again.
        cancelled = true;
        Cron c = cron;
        if (c != null)
            c.cancelTask(this);
    }

    // ----- used by Cron -----

    void setCron(Cron cron)
    {
        this.cron = cron;
    }

    Cron getCron()
    {
        return cron;
    }

    void setCancelled()
    {
        cancelled = true;
    }

    void setScheduled()
    {
        cancelled = false;
    }

    void setNextRun(long t)
    {
        nextRun = t;
    }

    /** Runs the target once; returns whether the job is to run again, with its next time set. */
    boolean execute()
    {
        long due = nextRun;
        running = true;
        lastRun = System.currentTimeMillis();
        try {
            target.run();
        } catch (Throwable t) {
            // Any Throwable is logged and swallowed, so a failing run still gets its next time.
            JournalLogger.log(9999, 25, 3, "Scheduled task " + name + " failed: " + t);
        } finally {
            running = false;
            runCount++;
        }
        // The interval is read once, so a concurrent setInterval applies to a whole computation.
        long iv = interval;
        // A job cancelled during its run, or one with interval 0, has no next run.
        if (cancelled || iv <= 0)
            return false;
        long now = System.currentTimeMillis();
        if (fixedRate) {
            // Example: due 1000, interval 300, run ends at 1750: 1300 and 1600 are past, so next
            // is 1900; missed slots are skipped, not run back to back. With due 0 or below, it
            // counts from the run's start.
            long next = (due <= 0 ? lastRun : due) + iv;
            while (next <= now)
                next += iv;
            nextRun = next;
        } else {
            // Counts from the end of the run, so a slow run pushes later ones back.
            nextRun = now + iv;
        }
        return true;
    }

    public int compareTo(CronJob o)
    {
        // Earlier time first, then higher priority, then the older job; the result is 0 only for
        // the same job.
        if (nextRun != o.nextRun)
            return nextRun < o.nextRun ? -1 : 1;
        if (priority != o.priority)
            return priority > o.priority ? -1 : 1;
        return seq < o.seq ? -1 : (seq == o.seq ? 0 : 1);
    }

    public String toString()
    {
        return name;
    }
}
