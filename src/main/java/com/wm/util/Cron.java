package com.wm.util;

import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The job scheduler: a daemon thread that waits for the next due CronJob and hands it to a pool
 * of between minThreads and maxThreads worker threads. When more than threshold runs are waiting
 * for a worker, a warning is logged.
 */
public class Cron
{
    private final PriorityQueue<CronJob> queue = new PriorityQueue<CronJob>();
    private final ArrayList<CronJob> running = new ArrayList<CronJob>();
    private final ThreadPoolExecutor pool;
    private final Thread daemon;
    private final int threshold;
    private volatile boolean stopped;

    public Cron(int minThreads, int maxThreads, int threshold, String name)
    {
        if (minThreads < 1)
            minThreads = 1;
        if (maxThreads < minThreads)
            maxThreads = minThreads;
        this.threshold = threshold;
        final String base = name == null ? "Cron" : name;
        // The pool's queue is unbounded, and a ThreadPoolExecutor only adds threads beyond its
        // core size when its queue is full, so the core size is maxThreads for the pool to reach
        // it.
        pool = new ThreadPoolExecutor(maxThreads, maxThreads, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new java.util.concurrent.ThreadFactory() {
                    private int n;

                    // Synchronized because n is shared by every worker this factory creates.
                    public synchronized Thread newThread(Runnable r)
                    {
                        Thread t = new Thread(r, base + " Worker " + (++n));
                        // Daemon threads, so neither the workers nor the scheduler keep the JVM
                        // alive.
                        t.setDaemon(true);
                        return t;
                    }
                });
        // With a range given, idle workers, core ones included, end after 60 seconds.
        pool.allowCoreThreadTimeOut(maxThreads > minThreads);
        daemon = new Thread(new Runnable() {
            public void run()
            {
                loop();
            }
        }, base);
        daemon.setDaemon(true);
        daemon.start();
    }

    /** Adds a job; it runs at its time. */
    public void scheduleTask(CronJob job)
    {
        if (job == null)
            return;
        synchronized (this) {
            if (stopped)
                return;
            job.setCron(this);
            // Clears any cancellation, so a cancelled job that is scheduled again runs.
            job.setScheduled();
            // PriorityQueue does not reorder an element whose nextRun changed, and it removes by
            // identity here; taking the job out first re-sorts it and keeps one entry.
            queue.remove(job);
            queue.add(job);
            // Wakes the loop so it recomputes its wait for a job due sooner.
            notifyAll();
        }
    }

    /** Removes a job: it runs no more. */
    public void cancelTask(CronJob job)
    {
        if (job == null)
            return;
        synchronized (this) {
            // A job under way is in no queue; this flag keeps its run from putting it back.
            job.setCancelled();
            queue.remove(job);
            notifyAll();
        }
    }

    /** The jobs scheduled or running. */
    public synchronized CronJob[] getTaskList()
    {
        ArrayList<CronJob> all = new ArrayList<CronJob>(queue);
        // A job scheduled again while it runs is in both lists; it is listed once.
        for (CronJob j : running)
            if (!all.contains(j))
                all.add(j);
        return all.toArray(new CronJob[all.size()]);
    }

    public synchronized CronJobExt[] getExtTaskList()
    {
        CronJob[] jobs = getTaskList();
        CronJobExt[] ext = new CronJobExt[jobs.length];
        for (int i = 0; i < jobs.length; i++)
            ext[i] = new CronJobExt(jobs[i]);
        return ext;
    }

    /** Stops the scheduler: no job runs after this; runs under way finish. */
    public void interrupt()
    {
        synchronized (this) {
            stopped = true;
            queue.clear();
            notifyAll();
        }
        // Ends a wait at once; the loop also returns on stopped.
        daemon.interrupt();
        // Accepts no new runs; runs already submitted to the pool still complete.
        pool.shutdown();
    }

    /**
     * Wakes the scheduler so it looks at its jobs again, after putting the given job (if any)
     * back on the schedule at its next run time.
     */
    public void interruptAndReschedule(CronJob job)
    {
        if (job != null)
            scheduleTask(job);
        wake();
    }

    synchronized void wake()
    {
        notifyAll();
    }

    private void loop()
    {
        while (true) {
            final CronJob job;
            synchronized (this) {
                try {
                    while (!stopped) {
                        CronJob head = queue.peek();
                        long now = System.currentTimeMillis();
                        if (head != null && head.getNextRun() <= now)
                            break;
                        // wait(0) means no timeout and is used only when nothing is queued, so a
                        // positive wait is floored at 1 ms. Every wakeup, by timeout, notifyAll or
                        // spurious, leads to a fresh check.
                        wait(head == null ? 0 : Math.max(1, head.getNextRun() - now));
                    }
                } catch (InterruptedException e) {
                    return;
                }
                if (stopped)
                    return;
                job = queue.poll();
                // Added to running before the lock drops, so getTaskList shows the job at every
                // moment.
                running.add(job);
            }
            // Only a warning, and the run is still queued; a threshold of 0 or below turns it off.
            if (pool.getQueue().size() > threshold && threshold > 0)
                JournalLogger.log(9999, 25, 3, "Scheduler " + daemon.getName() + ": "
                                  + pool.getQueue().size() + " tasks are waiting for a thread");
            try {
                pool.execute(new Runnable() {
                    public void run()
                    {
                        boolean again = false;
                        try {
                            again = job.execute();
                        } finally {
                            synchronized (Cron.this) {
                                running.remove(job);
                                // Only a job that asks to run again and was neither cancelled nor
                                // stopped meanwhile goes back on the queue.
                                if (again && !job.isCancelled() && !stopped) {
                                    queue.add(job);
                                    Cron.this.notifyAll();
                                }
                            }
                        }
                    }
                });
            } catch (java.util.concurrent.RejectedExecutionException e) {
                // Rejection comes after shutdown; the job is dropped and the loop ends.
                synchronized (this) {
                    running.remove(job);
                }
                return;
            }
        }
    }
}
