package com.wm.util.tx;

import com.wm.data.IData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Where the transaction manager keeps its jobs. This base keeps them in memory for the life of
 * the server; a subclass that keeps them in a database overrides the methods that read and write
 * them, and uses getJob/releaseJob as its row lock. Only one sweep for expired jobs runs at a
 * time (startSweep/endSweep).
 */
public class TXJobStore {

    /**
     * Hashtable locks each call itself. addJob and jobKeys also lock it around their steps so that
     * those steps stay together.
     */
    private final Hashtable _jobs = new Hashtable();
    private final String _owner;
    private boolean _sweeping = false;

    protected TXJobStore() {
        // Built from the identity hash, so it differs between stores in one process as a rule but
        // not across restarts.
        this._owner = "store" + Integer.toHexString(System.identityHashCode(this));
    }

    /** Reads the jobs kept from an earlier run; the memory store has none. */
    public void loadJobs() throws TXJobException {
    }

    /** Called when the manager stops. */
    public void shutdown() {
    }

    /** The name under which this store's server starts jobs. */
    public String getOwner() {
        return this._owner;
    }

    /** @return false when a job with the id exists already */
    public boolean addJob(String tid, TXJob job) throws TXJobException {
        synchronized (this._jobs) {
            // Check and put happen under one lock, so two threads adding the same id cannot both
            // succeed.
            if (this._jobs.containsKey(tid))
                return false;
            this._jobs.put(tid, job);
            return true;
        }
    }

    /** The job with the id, or null. Its use time is updated when the job is written. */
    public Object getJob(String tid) throws TXJobException {
        // In memory, getJob, getJobIfMine and viewJob are the same lookup: no owner is checked and
        // no lock is taken.
        return this._jobs.get(tid);
    }

    /** The job with the id, or null, if this store's server may work on it. */
    public Object getJobIfMine(String tid) throws TXJobException {
        return this._jobs.get(tid);
    }

    /** The job with the id, or null, read without updating or locking it. */
    public Object viewJob(String tid) throws TXJobException {
        return this._jobs.get(tid);
    }

    /** Whether the job has been removed since it was read. */
    public boolean jobGone(String tid) throws TXJobException {
        return !this._jobs.containsKey(tid);
    }

    /** The result the job's service returned. */
    public IData getJobData(TXJob job) throws TXJobException {
        return job.getData();
    }

    public void updateJob(TXJob job) throws TXJobException {
        updateJob(job, true, false);
    }

    /**
     * Writes the job's state.
     * @param touch whether its use time is updated
     * @param release whether the job is released afterwards
     */
    public void updateJob(TXJob job, boolean touch, boolean release) throws TXJobException {
        // The use time is updated before the release, so another server never sees the job
        // released with the old time.
        if (touch)
            job.touch();
        if (release)
            releaseJob(job.getTid());
    }

    /** Lets other servers work on the job again; the memory store holds no lock. */
    public void releaseJob(String tid) {
    }

    public void removeJob(String tid) throws TXJobException {
        this._jobs.remove(tid);
    }

    /** The ids of all jobs, as they are now. */
    public Enumeration jobKeys() throws TXJobException {
        synchronized (this._jobs) {
            // Returns a copy, so jobs added or removed while the ids are walked do not affect the
            // walk.
            return new Vector(this._jobs.keySet()).elements();
        }
    }

    /** @return false when a sweep is running already */
    public synchronized boolean startSweep() {
        // Every successful startSweep must be followed by endSweep; otherwise no later sweep can
        // start.
        if (this._sweeping)
            return false;
        this._sweeping = true;
        return true;
    }

    public synchronized void endSweep() {
        this._sweeping = false;
    }

    /** Removes what a sweep leaves behind; nothing for the memory store. */
    public void cleanup() throws TXJobException {
    }
}
