package com.webmethods.sc.auditing.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.webmethods.sc.auditing.api.config.IWmQueueConfig;
import com.webmethods.sc.auditing.api.config.IWmQueueProvider;
import com.webmethods.sc.auditing.api.queue.IWmAuditQueueAdmin;

/**
 * Stand-in for a running audit queue: an in-process bounded queue whose reader
 * threads hand records to the queue's destination, retrying with the configured
 * back-off; a record that still fails goes to the failed-audit destination.
 */
class AuditQueue implements IWmAuditQueueAdmin
{
    private final String name;
    private final AuditingRuntime runtime;
    private volatile IWmQueueConfig config;
    private volatile long readTimeout;
    private final LinkedBlockingQueue<AuditRecord> records;
    private final List<Thread> readers = new ArrayList<Thread>();
    private volatile boolean stopped;

    AuditQueue(IWmQueueConfig config, int capacity, long readTimeout, AuditingRuntime runtime)
    {
        this.name = config.getName();
        this.config = config;
        this.readTimeout = readTimeout <= 0 ? 1000 : readTimeout;
        this.runtime = runtime;
        this.records = new LinkedBlockingQueue<AuditRecord>(capacity <= 0 ? Integer.MAX_VALUE : capacity);
        IWmQueueProvider p = config.getProvider();
        setReaderThreadsCount(p == null ? 1 : p.getNumReaderThreads());
    }

    void reconfigure(IWmQueueConfig config, long readTimeout)
    {
        this.config = config;
        this.readTimeout = readTimeout <= 0 ? 1000 : readTimeout;
        IWmQueueProvider p = config.getProvider();
        setReaderThreadsCount(p == null ? 1 : p.getNumReaderThreads());
    }

    void enqueue(AuditRecord rec) throws IOException
    {
        if (stopped || !records.offer(rec)) {
            throw new IOException("Audit queue " + name + " is full or stopped");
        }
    }

    public synchronized int getReaderThreadsCount()
    {
        return readers.size();
    }

    public synchronized void setReaderThreadsCount(int count)
    {
        if (count < 1) {
            count = 1;
        }
        while (readers.size() > count) {
            readers.remove(readers.size() - 1).interrupt();
        }
        while (readers.size() < count && !stopped) {
            Thread t = new Thread(this::read, "AuditQueueReader-" + name + "-" + readers.size());
            t.setDaemon(true);
            readers.add(t);
            t.start();
        }
    }

    /** Stops the readers and writes what is left straight to the destination. */
    void stop()
    {
        synchronized (this) {
            stopped = true;
            for (Thread t : readers) {
                t.interrupt();
            }
            readers.clear();
        }
        AuditRecord rec;
        while ((rec = records.poll()) != null) {
            deliver(rec, false);
        }
    }

    private void read()
    {
        Thread me = Thread.currentThread();
        while (!stopped) {
            synchronized (this) {
                if (!readers.contains(me)) {
                    return;
                }
            }
            AuditRecord rec;
            try {
                rec = records.poll(readTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                continue;
            }
            if (rec != null) {
                deliver(rec, true);
            }
        }
    }

    private void deliver(AuditRecord rec, boolean mayWait)
    {
        IWmQueueConfig cfg = config;
        int tries = Math.max(0, cfg.getRetries()) + 1;
        IOException last = null;
        for (int i = 0; i < tries; i++) {
            AuditDestination dest = runtime.destination(cfg.getDestination());
            if (dest != null) {
                try {
                    dest.write(rec);
                    return;
                } catch (IOException e) {
                    last = e;
                }
            } else {
                last = new IOException("Audit destination " + cfg.getDestination() + " is not configured");
            }
            if (i + 1 < tries && mayWait && cfg.getBackoff() > 0) {
                try {
                    Thread.sleep(cfg.getBackoff());
                } catch (InterruptedException e) {
                    mayWait = false;
                }
            }
        }
        runtime.failed(rec, name, last);
    }
}
