package com.wm.app.b2b.server;

import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.app.b2b.server.tx.TXDBJobStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.resources.TXJobExceptionBundle;
import com.wm.util.sync.CountingSemaphore;
import com.wm.util.text.UUID;
import com.wm.util.tx.TXJob;
import com.wm.util.tx.TXJobException;
import com.wm.util.tx.TXJobStore;

import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

/**
 * The TX Job Manager releases InfoService from having to know about
 * the implementation details of guarenteed invocation.
 */
public class TXJobMgr
    implements Runnable
{
    public static final int TRXJOB0010 = 10;
    public static final int TRXJOB0011 = 11;
    public static final int TRXJOB0012 = 12;
    public static final int TRXJOB0013 = 13;
    public static final int TRXJOB0014 = 14;
    public static final int TRXJOB0015 = 15;
    public static final int TRXJOB0016 = 16;
    public static final int TRXJOB0017 = 17;
    public static final int TRXJOB0018 = 18;
    public static final int TRXJOB0019 = 19;
    public static final int TRXJOB0020 = 20;
    public static final int TRXJOB0021 = 21;
    public static final int TRXJOB0022 = 22;
    public static final int TRXJOB0023 = 23;
    public static final int TRXJOB0024 = 24;
    public static final int TRXJOB0025 = 25;
    public static final int TRXJOB0026 = 26;
    public static final int TRXJOB0039 = 39;

    static final String XML_INPUT_FIELD = "$xmldata";

    /** singleton */
    private static TXJobMgr jobMgr;
    /** number of singleton references */
    private static int mgrRefs;
    /** synchronizer (countingsemaphore so that we get cleanup on signals) */
    private CountingSemaphore jobsObj = new CountingSemaphore(0);
    /** minimum time to wait for job to start execution */
    private static long ttlx;
    /** job cleanup thread */
    private Thread cleanup;
    /** sweep time or thread wakeup */
    private int timeout;
    /** default time in milliseconds before expiring jobs */
    private long defaultTTL;
    /** if true, transactions are retried on startup/cluster failover (default:true) */
    private boolean heuristicRetry;
    /** database access methods */
    private TXJobStore jobStore = new TXDBJobStore("IN ");
    /** date formatting for debugging */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SS");

    private TXJobMgr()
        throws TXJobException
    {
        String val;

        /*
         * In the event of a startup failure, retry the transaction (default).
         *
         * If the server crashes after the transaction has started, the implementation cannot guarantee execution
         * by retrying the transaction. If watt.server.tx.heuristicFailRetry is true, the startup detection code
         * will automatically retry (invoke the transaction using TXID). If the system property is false,
         * the service is not retried upon restart and the service is marked as permanently failed.
         */
        val = System.getProperty("watt.server.tx.heuristicFailRetry", "true");
        // Read first because cleanRestart() below uses it to decide how to treat jobs left pending
        // by a crash.
        heuristicRetry = Boolean.parseBoolean(val);

        // Jobs are loaded and recovered before the cleanup thread exists, so no sweep can run
        // during recovery.
        jobStore.loadJobs();
        cleanRestart();

        // Sweep interval in seconds, converted to milliseconds for semWait; the default of 60
        // gives 60000.
        int seconds = Integer.getInteger("watt.server.tx.sweepTime",60).intValue();
        timeout = seconds * 1000;
        // The default TTL of 30 minutes gives 30 * 60 * 1000 = 1800000 ms.
        Long minutes = Long.getLong("watt.server.tx.defaultTTLMins",30);
        defaultTTL = minutes.longValue() * 60 * 1000;
        // One minute added to every explicit TTL, so a stopped job outlives its TTL until the next
        // sweep.
        ttlx = 60000;
    }

    // --------------------------------------------------------------------
    // Object Lifecycle Management
    // --------------------------------------------------------------------


    /**
     * Start IS TX transactions.
     */
    public synchronized static TXJobMgr init()
        throws TXJobException
    {
        // Reference counted: only the first caller builds the manager and starts the thread, and
        // later callers share it.
        try
        {
            mgrRefs++;

            if (mgrRefs > 1)
            {
                // we're already initialized
                JournalLogger.logDebugPlus(3,TXJobMgr.TRXJOB0010,63);
                return jobMgr;
            }

            // create it
            jobMgr = new TXJobMgr();

            // start job cleanup thread
            jobMgr.cleanup = new Thread(jobMgr,"webM IS TX Job Manager");
            // The daemon thread does not keep the JVM alive. It runs below normal priority because
            // it only sweeps.
            jobMgr.cleanup.setPriority(Thread.NORM_PRIORITY-1);
            jobMgr.cleanup.setDaemon(true);
            jobMgr.cleanup.start();

            JournalLogger.logInfo(TXJobMgr.TRXJOB0011,63);
            AuditLogManager.txInLog(1,"TXJobManager",null);
            return jobMgr;
        }
        catch (TXJobException ex)
        {
            // do not keep this count if there is an exception.
            mgrRefs = 0;
            // The count was reset above, so a failed start leaves getInstance() returning null.
            throw ex;
        }
    }


    /**
     * Get the global singleton Job Manager.
     */
    public static TXJobMgr getInstance()
    {
        // Returns null whenever the count is zero, even if an instance was built earlier.
        return (mgrRefs > 0 ? jobMgr : null);
    }


    /**
     * Terminate IS TX transactions. This is only called by
     * classes that called init() and when they are no longer
     * using IS TXs.
     */
    public void terminate()
    {
        terminate(false);
    }

    /**
     * Terminate IS TX transactions. This is only called by
     * classes that called init() and when they are no longer
     * using IS TXs.
     */
    public synchronized void terminate(boolean logError)
    {
        // decrement singleton reference count
        if (enabled()) mgrRefs--;

        // Only the last holder of a reference gets past this point and shuts down.
        if (enabled())
        {
            JournalLogger.logDebugPlus(3,TXJobMgr.TRXJOB0012,63);
            return;
        }
        shutdown(logError); // really shutdown
    }


    /**
     * If this Job manager is enabled. The Job Manager must be enabled
     * before any job methods can be used.
     */
    public boolean enabled()
    {
        return mgrRefs > 0;
    }

    /**
     * Terminate processing -- don't treat it as an error
     */
    public void shutdown(boolean logError)
    {
        JournalLogger.logInfo(TXJobMgr.TRXJOB0013,63);

        // inform cleanup that we're really closing.
        mgrRefs = 0;

        // The count is zeroed first so run() leaves its loop after the interrupt. The join is
        // skipped when the cleanup thread itself calls this through disable(), because the thread
        // cannot wait for itself to end.
        if (cleanup != Thread.currentThread())
        {
            cleanup.interrupt();
            try
            {
                cleanup.join();
            }
            catch (InterruptedException x) {}
        }

        // save jobs...
        jobStore.shutdown();

        // Store shutdown happens only after the sweeper has stopped, so no sweep overlaps it.
        if (!logError)
            AuditLogManager.txInLog(2,"TXJobManager",null);
    }

    /**
     * Disable the Job Manager. This will happen if the job manager
     * detects some fatal error that would cause it to loose transactions.
     */
    private void disable(Throwable x) {
        disable(x,false);
    }

    /**
     * The error is logged on every call, but shutdown happens only while enabled. When normal is
     * true, both audit entries are skipped.
     */
    private void disable(Throwable x, boolean normal)
    {
        Server.logError(x);
        JournalLogger.logCritical(TXJobMgr.TRXJOB0014,63,x);

        if (!enabled()) return;
        if (!normal)
            AuditLogManager.txInLog(3,"TXJobManager",x.toString());
        shutdown(normal);
    }


    // --------------------------------------------------------------------
    // Job Control
    // --------------------------------------------------------------------

    /**
     * Start IS TX transactions. A call to this method begins
     * a new transaction. The returned transaction id must be
     * used for all subsequent calls within this transaction.
     * The transaction will be automatically terminted after
     * the number of minutes specified has expired since the last call.
     * If the transaction has completed, it will not be terminated
     * until the client calls the endTransaction method or the
     * timeout is reached.
     *
     * If the <code>startTransaction()</code> method is called,
     * it must also be paired with a call to the subsequent
     * <code>endTransaction()</code> method.
     *
     * @param ttl the number of minutes the server should keep
     *            the transaction. If 0 the server will choose a
     *            default timeout for the transaction. The server
     *            will always wait at least one minute before closing
     *            a transaction.
     * @return the transaction id
     * @exception TXJobException if the server is unable to
     *            create a transaction id.
     */
    public String startJob(long ttl)
        throws TXJobException
    {
        // must adjust transaction time slightly so that a
        // stopped transaction won't close before we get to
        // the cleanup routine

        if (ttl == 0)
            ttl = defaultTTL;

        else
            ttl = ttlx + ttl * 60 * 1000;

        // create a new transaction
        String tid = UUID.generate();

        try
        {
            // A job with 0 gets defaultTTL. With ttl = 5 it gets 60000 + 5 * 60000 = 360000 ms.
            TXJob job = new TXJob(tid,ttl);

            // A duplicate id is treated like any store failure: the manager is disabled and the
            // exception rethrown.
            if (!jobStore.addJob(tid,job))
            {
                JournalLogger.logDebugPlus(3,TXJobMgr.TRXJOB0015,63,tid);
                throw new TXJobException(TXJobExceptionBundle.class,
                        TXJobExceptionBundle.TXJOB_TXMGR_CREATE_DUPTRANSID,
                        "",
                        tid);
            }

            // log the status
            AuditLogManager.txInLog(4,job.getStatusMsg(),null);

            wakeRunner(); // wake up cleanup run()
        }
        catch (TXJobException ex)
        {
            disable(ex);
            throw ex;
        }
        return tid;
    }


    /**
     * Run a service with the given transaction id. This service
     * execution does not count in the number of executions for
     * the given transaction id except for the first time the
     * service is called.
     *
     * @param tid the transaction id
     * @param ifc the interface for the service
     * @param svc the service name to execute
     * @param data the service input data
     * @return the service result
     * @exception TXJobException if unable to execute service with
     *            given transaction id and service name
     */
    public IData executeJob(String tid,
                            String ifc,
                            String svc,
                            IData data)
            throws TXJobException
    {
        // remember current state
        boolean restoreState = false;
        InvokeState state;
        NSService saveService;
        IData saveData;
        IData out = null;
        String errMsg = null;

        // get transaction
        TXJob job = (TXJob)jobStore.getJob(tid);
        // This lookup is outside the lock. It is checked again below because endJob() or a sweep
        // may remove the job in between.
        if (job == null)
        {
            JournalLogger.logDebugPlus(3,TXJobMgr.TRXJOB0016,63,tid);
            return ErrorManager.handleError(
                    new ServiceException(ServiceExceptionBundle.class,
                                        ServiceExceptionBundle.TX_NONEXIST_TID,
                                        ""));
        }

        synchronized (job)
        {
            if (jobStore.jobGone(tid))
            {
                JournalLogger.logDebugPlus(3,TXJobMgr.TRXJOB0016,63,tid);
                return ErrorManager.handleError(
                        new ServiceException(ServiceExceptionBundle.class,
                                                ServiceExceptionBundle.TX_EXPIRED_TRANS,
                                                ""));
            }

            // A finished job returns its stored result without running the service again. The
            // finally releases the job on both paths.
            if (job.isDone())
            {
                try
                {
                    out = jobStore.getJobData(job);

                    JournalLogger.logDebugPlus(3,TXJobMgr.TRXJOB0017,63,tid);
                    AuditLogManager.txInLog(14,job.getStatusMsg(),null);
                    return out;
                }
                catch (TXJobException ex)
                {
                    AuditLogManager.txInLog(15,job.getStatusMsg(),null);
                    throw ex; // report the exception
                }
                finally
                {
                    // this will either remove the job or release it
                    jobStore.releaseJob(tid);
                }
            }
            else if (job.isFailed())
            {
                // Failed jobs return an error result here instead of throwing, and they stay in
                // the store until endJob().
                JournalLogger.logDebugPlus(3,TXJobMgr.TRXJOB0018,63,tid);
                jobStore.releaseJob(tid);  // we remove it when the client ends it..
                TXJobException ex = new TXJobException("[Tx] Heuristic Failure");
                return ErrorManager.handleError(ex);
            }
            else if (job.isNew() || isJobFailover(job))
            {
                // New jobs and jobs whose original node no longer answers are started here and
                // claimed by this store's owner.
                job.start(jobStore.getOwner());
                try {
                    // The node's address and port are recorded so that another cluster node can
                    // probe it in isJobFailover().
                    if (ClusterManager.isClusterAware())
                    {
                        // Grab the port number
                        int port = ListenerAdmin.getPrimaryListener().getPort();
                        job.setInvokedPort(Integer.toString(port));
                        job.setInvokedServer(Config.getLocalHost().getHostAddress());
                    }
                } catch (Exception e) {
                    // without a known location the job is not re-run on failover
                    job.setInvokedPort(null);
                    job.setInvokedServer(null);
                }
                // The started state is written before the lock is released, so a concurrent
                // request for the same id does not see the job as new.
                jobStore.updateJob(job); // update database with new status
                AuditLogManager.txInLog(16,job.getStatusMsg(),null);
            }
            else
            {
                // Anything else is a job already started by another request.
                JournalLogger.logDebugPlus(3,TXJobMgr.TRXJOB0019,63,tid);
                jobStore.releaseJob(tid);  // we remove it when the client ends it..
                return ErrorManager.handleError(
                        new TXJobException(TXJobExceptionBundle.class,
                                            TXJobExceptionBundle.TXJOB_TXMGR_DUP_REQ,
                                            ""));
            }
        }

        // The service runs outside the job lock, so a sweep or a status call is not blocked while
        // it executes.
        try
        {
            // make sure we have a valid nsname
            NSName svcName = NSName.create(ifc,svc);

            state = InvokeState.getCurrentState();
            state.setCheckAccess(true);
            saveService = state.getService(); // save for restore at end

            // Need to check for XML embedded as needs to overwrite pipeline if true
            saveData = data; // save contents of pipeline...need to overwrite if doing an XML embedded flush the pipeline to simulate the decode function
            IDataCursor hc  = data.getCursor();
            try {
                // An embedded XML payload is decoded against the target service, and its values
                // are added to the pipeline.
                if ( hc.first(XML_INPUT_FIELD) )
                {
                    ContentHandler ch = ServerAPI.getContentHandler("text/xml");
                    if ( ch != null )
                    {
                        // make service available to the decoder via InvokeState
                        state.setService(Namespace.getService(svcName));
                        // Set as soon as the InvokeState service is replaced, so that the finally
                        // block restores it even if decoding throws.
                        restoreState = true;

                        // invoke the decoder
                        String xml = (String) hc.getValue();
                        if (ch instanceof ContentHandler_XML)
                        {
                            Values valuesIn = ((ContentHandler_XML)ch).getEmbeddedInput(xml,state);
                            if (valuesIn != null)
                                IDataUtil.append(valuesIn.getIData(),data);
                        }
                    }
                }
                // we need to insert the transaction id into the request
                // parameters in case a new transaction is started.

                hc.last();
                // The id is added so that a service called inside this job can see which
                // transaction it belongs to.
                hc.insertAfter("$tid",tid);
                hc.destroy();
                if (data instanceof Values && ((Values)data).containsKey("$tid") == false)
                    ((Values)data).put("$tid",tid);

                out = Service.doInvoke(svcName, data);
            }
            catch (Exception ex)
            {
                // Service errors become the job's result and are recorded below like a success.
                // errMsg only selects the audit entry.
                out = ErrorManager.handleError(ex);
                errMsg = ex.toString();
            }
            finally
            {
                if (restoreState)
                {
                    // restore pipeline (for embedded XML that may have overwritten pipeline)...restore even if the decode was an exception - as we did not get to originals state without try also
                    state.setService(saveService);
                    state.setPipeline(saveData);
                }
            }

            // The job is fetched again because it may have been removed while the service ran. If
            // it is gone, the output is returned unrecorded.
            job = (TXJob)jobStore.getJob(tid);
            if (job == null)
                return out;

            synchronized (job)
            {
                // update the transaction, checking if it expired during our
                // execution.
                if (jobStore.jobGone(tid))
                {
                    JournalLogger.logDebugPlus(3,TXJobMgr.TRXJOB0016,63,tid);

                    // In this case the user will NOT get the data passed in.
                    // In the case of updates it might be OK since the update
                    // has occurred, however if the update is read only, or
                    // the subsequest client session looks in the database
                    // for updated data, he will find it not there. Since
                    // the problem is the fact that the bad session data
                    // has caused a problem, the whole transaction fails.
                    // The subsequent client request data will be lost.

                    return ErrorManager.handleError(
                            new ServiceException(ServiceExceptionBundle.class,
                                                ServiceExceptionBundle.TX_EXPIRED_AFTER_EXEC,
                                                ""));
                }
                // The stored outcome is what later calls with this id receive from the isDone()
                // branch.
                job.done(out);  // complete the transaction
                jobStore.updateJob(job); // update database access time

                if (errMsg != null)
                {
                    JournalLogger.logDebugPlus(3,TXJobMgr.TRXJOB0020,63,tid);
                    AuditLogManager.txInLog(17,job.getStatusMsg(),errMsg);
                }
                else
                {
                    JournalLogger.logDebugPlus(3,TXJobMgr.TRXJOB0021,63,tid);
                    AuditLogManager.txInLog(18,job.getStatusMsg(),null);
                }
            }
            wakeRunner(); // wake up cleanup run()
        }
        catch (TXJobException ex)
        {
            // Only store failures reach this point. They release the job, disable the whole
            // manager, and propagate.
            jobStore.releaseJob(tid);
            disable(ex);
            throw ex;
        }

        return out;
    }


    /**
     * End IS TX transactions. A call to this method
     * destroys the transaction and may take place any time during
     * the transaction. Any exeuctions after a call to the endTransaction
     * method will result in an error.
     *
     * If the <code>startTransaction()</code> method is called,
     * it must also be paired with a call to the subsequent
     * <code>endTransaction()</code> method.
     */
    public void endJob(String tid)
    {
        TXJob job;
        try
        {
            job = (TXJob)jobStore.getJob(tid);
            // An unknown id is ignored. A store failure disables the manager but is not thrown to
            // the caller.
            if (job == null)
                return; // will expire eventually.
            jobStore.removeJob(tid);
            AuditLogManager.txInLog(5,job.getStatusMsg(),null);
        }
        catch (TXJobException ex)
        {
            disable(ex);
        }
    }


    /**
     * Get the status of the given transaction. The returned status
     * string is a tab separated list with Transaction ID, status,
     * the status of the service execution and a any error message.
     * The transaction status can be one of: DONE, ACTIVE, NEW, or FAILED.
     * The service execution status can be one of DONE, DONE-ERROR, RUNNING,
     * IDLE.  The string may also have breif error information in it. If
     * the transaction is unknown or cannot be read, null is returned.
     * This method does not throw an exception.
     *
     * @param tid the transaction id
     * @return The status of the given transaction
     */
    public String getStatusMsg(String tid)
    {
        TXJob job;
        String msg = null;
        try
        {
            // Returns null for an unknown id or a store failure. A failure still disables the
            // manager.
            job = (TXJob)jobStore.getJob(tid);
            if (job != null)
                msg = job.getStatusMsg();
        }
        catch (TXJobException ex)
        {
            disable(ex);
        }
        return msg;
    }


    /**
     * Restart a job transaction. This occurs when an InfoService server
     * that is still processing an active job begins recovery. The
     * server wasn't killed, had a crash, and the transaction hasn't
     * completed. We must behave as if the Info Service server had
     * gone away and we are now talking to a new one.
     */
    public void restartJob(String tid,
                            long ttl)
        throws TXJobException
    {
        // must adjust transaction time slightly so that a
        // stopped transaction won't close before we get to
        // the cleanup routine

        if (ttl == 0)
            ttl = defaultTTL;
        else
            ttl = ttlx + ttl * 60 * 1000;

        // remember this transaction in the log
        try
        {
            // The caller supplies the id, and the TTL follows the same rule as startJob(). An id
            // already in the store is an error that disables the manager.
            TXJob job = new TXJob(tid,ttl);

            if (!jobStore.addJob(tid,job))
            {
                throw new TXJobException(TXJobExceptionBundle.class,
                                        TXJobExceptionBundle.TXJOB_TXMGR_RESTART_ACTIVEJOB,
                                        "");
            }

            // log the result
            AuditLogManager.txInLog(19,job.getStatusMsg(),null);
        }
        catch (TXJobException ex)
        {
            disable(ex);
            throw ex;
        }

        // Reached only when the job was added.
        wakeRunner();  // wake up cleanup run()
    }


    // --------------------------------------------------------------------
    // Cleanup thread
    // --------------------------------------------------------------------

    /**
     * Remove expired jobs and release the locks on the remaining ones.
     */
    private void cleanup()
        throws TXJobException
    {
        // skip over if already running
        if (!jobStore.startSweep()) return;

        try
        {
            // get all the jobs
            Enumeration tids = jobStore.jobKeys();
            while (tids.hasMoreElements())
            {
                String tid = (String)tids.nextElement();
                TXJob job  = (TXJob)jobStore.getJob(tid);
                if (job == null) continue;

                synchronized (job)
                {
                    // jobs get removed by endJob() and removeJob()
                    if (jobStore.jobGone(tid))
                    {
                        JournalLogger.logDebugPlus(3,TXJobMgr.TRXJOB0016,63,tid);
                        continue;
                    }

                    // Expired jobs are removed whether or not they are still pending. Only the log
                    // and audit entries differ.
                    if (job.isExpired())
                    {
                        if (job.isPending())
                        {
                            JournalLogger.logDebugPlus(3,TXJobMgr.TRXJOB0022,63,tid);
                            AuditLogManager.txInLog(20,job.getStatusMsg(),null);
                        }
                        else
                        {
                            JournalLogger.logDebugPlus(3,TXJobMgr.TRXJOB0023,63,tid);
                            AuditLogManager.txInLog(6,job.getStatusMsg(),null);
                        }
                        jobStore.removeJob(tid);
                    }
                    else
                    {
                        // not gone, not expired - reset db "lock"
                        jobStore.releaseJob(tid);
                    }
                }
            }

            // for those db implementations that don't auto-cleanup
            jobStore.cleanup();
        }
        catch (Throwable ex)
        {
            // Any failure is wrapped, so run() disables the manager.
            throw new TXJobException(TXJobExceptionBundle.class,
                                    TXJobExceptionBundle.TXJOB_TXMGR_CLEANUP,
                                    "",
                                    ex);
        }
        finally
        {
            // Runs even when the sweep fails, so a failed pass cannot block later sweeps.
            jobStore.endSweep();
        }
    }


    /**
     * Perform the startup clean as the program starts.
     */
    private void cleanRestart()
        throws TXJobException
    {
        try
        {
            // get all the pending jobs
            Enumeration tids = jobStore.jobKeys();
            while (tids.hasMoreElements())
            {
                String tid = (String)tids.nextElement();
                TXJob job  = (TXJob)jobStore.getJobIfMine(tid);
                if (job == null) continue;

                // if job is pending and this server started it, reset it back for invocation
                if (job.isPending() && job.isMine(jobStore.getOwner()))
                {
                    // With heuristicRetry, the job is reset so the next executeJob() runs it
                    // again. Otherwise it is marked failed, and executeJob() then reports a
                    // heuristic failure.
                    if ( heuristicRetry )
                    {
                        JournalLogger.logDebugPlus(3,TXJobMgr.TRXJOB0024,63,tid);
                        AuditLogManager.txInLog(21,job.getStatusMsg(),null);
                        job.reset();
                        jobStore.updateJob(job, false, true);
                    }
                    else
                    {
                        JournalLogger.logDebugPlus(3,TXJobMgr.TRXJOB0025,63,tid);
                        AuditLogManager.txInLog(22,job.getStatusMsg(),null);
                        job.fail();
                        jobStore.updateJob(job);
                    }
                }
                else
                    jobStore.releaseJob(tid);
            }
        }
        catch (Throwable ex)
        {
            // A failure here aborts construction, and init() then resets the reference count.
            throw new TXJobException(TXJobExceptionBundle.class,
                                    TXJobExceptionBundle.TXJOB_TXMGR_CLEAN_RESTART,
                                    "",
                                    ex);
        }
    }

    private void wakeRunner()
    {
        // wake up cleanup run()
        jobsObj.semPost();
    }

    /**
     * Each pass sweeps and then waits until the timeout or an earlier wakeRunner() post.
     * Interrupts are ignored; the mgrRefs check ends the loop after shutdown.
     */
    public void run()
    {
        while (true)
        {
            try
            {
                cleanup();
                jobsObj.semWait(timeout);
            }
            catch (TXJobException ex)
            {
                // Disabling from this thread calls shutdown() on it, which is why shutdown()
                // checks currentThread before joining.
                disable(ex); // mark this job error
                return;
            }
            catch (InterruptedException ex) {}
            catch (Throwable x)
            {
                disable(x);
                return;
            }

            // are we still open?
            if (mgrRefs == 0) return;
        }
    }

    protected boolean isJobFailover(TXJob job) {
        // Returns false when not clustered or no invoking location was recorded.
        if (!ClusterManager.isClusterAware())
            return false;
        if (job.getInvokedServer() == null || job.getInvokedPort() == null)
            return false;

        int port = Integer.parseInt(job.getInvokedPort());
        try {
            // A successful connection counts as the original node still being alive, so the job is
            // left alone.
            Socket sock = new Socket(job.getInvokedServer(), port);
            sock.close();
            sock = null;

        } catch (IOException ioe) {
            // previous request not responding, restart
            job.reset();
            // log that the job was failed-over
            JournalLogger.logError(9999,63,"Job "+job.getTid()+" failed-over from "+job.getInvokedServer());
            return true;
        }
        return false;
    }

    public String getStatus(String tid)
    {
        // Reads through viewJob(). Returns "UNKNOWN" for a missing job or any failure, and never
        // disables the manager.
        try {
            TXJob txj = (TXJob)jobStore.viewJob(tid);
            if (txj == null)
                return "UNKNOWN";
            return txj.getStatus();
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }
}
