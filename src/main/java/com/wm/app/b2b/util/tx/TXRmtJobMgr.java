package com.wm.app.b2b.util.tx;

import com.wm.util.tx.TXJobException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The client side of guaranteed delivery: the manager of the outbound jobs, kept as files in a
 * job directory, with a log of what happens to them. There is one per process.
 */
public class TXRmtJobMgr
{
    private static TXRmtJobMgr gCurrent;

    private final File jobDir;
    private final String logFile;
    private Writer log;
    private boolean running = true;

    private TXRmtJobMgr(File jobDir, String logFile, Writer log)
    {
        this.jobDir = jobDir;
        this.logFile = logFile;
        this.log = log;
    }

    /**
     * Starts the manager over the job directory (made when missing); a running manager is
     * replaced.
     */
    public static synchronized TXRmtJobMgr init(String jobDir, String logFile, Writer log) throws TXJobException
    {
        // The old manager is stopped with force, so its pending jobs never block a restart and its
        // log is closed first.
        if (gCurrent != null)
            shutdown(true);
        // Without a directory, "logs/jobsout" is used relative to the working directory.
        File dir = new File(jobDir == null ? "logs/jobsout" : jobDir);
        // An existing directory is reused. If mkdirs fails, the exception leaves no current
        // manager, because the old one was already cleared.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new TXJobException("Cannot create the job directory " + dir.getAbsolutePath());
        gCurrent = new TXRmtJobMgr(dir, logFile, log);
        gCurrent.log("Job manager started on " + dir.getAbsolutePath());
        return gCurrent;
    }

    public static synchronized TXRmtJobMgr getCurrent()
    {
        return gCurrent;
    }

    /**
     * Stops the manager. Without force it refuses while jobs wait in the job directory.
     */
    public static synchronized void shutdown(boolean force) throws TXJobException
    {
        TXRmtJobMgr m = gCurrent;
        if (m == null)
            return;
        // Only files ending in ".job" count as pending. Other files never block a shutdown.
        if (!force && m.pendingJobs() > 0)
            throw new TXJobException("Outbound jobs are still pending in " + m.jobDir.getAbsolutePath());
        m.log("Job manager stopped");
        // Callers still holding this instance can see it stopped; getCurrent returns null from
        // here on.
        m.running = false;
        if (m.log != null) {
            try {
                m.log.close();
            } catch (IOException e) {
                // the log is gone already
            }
        }
        gCurrent = null;
    }

    public File getJobDir()
    {
        return jobDir;
    }

    public String getLogFile()
    {
        return logFile;
    }

    public boolean isRunning()
    {
        return running;
    }

    /** The job files waiting in the job directory. */
    public int pendingJobs()
    {
        // list gives null when the directory is gone or unreadable, which counts as no pending
        // jobs.
        String[] names = jobDir.list();
        int n = 0;
        for (int i = 0; names != null && i < names.length; i++)
            if (names[i].endsWith(".job"))
                n++;
        return n;
    }

    synchronized void log(String msg)
    {
        // Without a writer, logging does nothing.
        if (log == null)
            return;
        try {
            // A fresh SimpleDateFormat is made per call, as instances are not thread-safe. The
            // lock keeps lines from interleaving.
            log.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg
                    + System.getProperty("line.separator"));
            log.flush();
        } catch (IOException e) {
            // the log cannot be written; the jobs go on
        }
    }
}
