package com.wm.util.tx;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * One guaranteed-delivery transaction: its id, how long it lives, its state and the result of
 * the service run under it. The state is NEW until a server starts it (ACTIVE, the service
 * RUNNING), then DONE when the service has finished (DONE, or DONE-ERROR when the result is an
 * error), or FAILED when it cannot be retried. The owner is the store of the server running it.
 * A store that keeps jobs writes them as IData (getIData) and reads them back with setIData.
 */
public class TXJob implements IDataCodable {

    /**
     * States are compared with equals, so a state read back by setIData matches the constants.
     */
    private static final String NEW = "NEW";
    private static final String ACTIVE = "ACTIVE";
    private static final String DONE = "DONE";
    private static final String FAILED = "FAILED";

    private final String _tid;
    private long _ttl;
    private long _accessed;
    private String _status = NEW;
    /**
     * IDLE, RUNNING, DONE or DONE-ERROR; kept apart from the state.
     */
    private String _execStatus = "IDLE";
    private String _error = null;
    private String _owner = null;
    private String _invokedServer = null;
    private String _invokedPort = null;
    private IData _data = null;

    /**
     * @param ttl how long, in milliseconds since it was last used, the transaction is kept
     */
    public TXJob(String tid, long ttl) {
        this._tid = tid;
        this._ttl = ttl;
        // Until the first use, the age counts from creation.
        this._accessed = System.currentTimeMillis();
    }

    public String getTid() {
        return this._tid;
    }

    /** NEW, ACTIVE, DONE or FAILED. */
    public synchronized String getStatus() {
        return this._status;
    }

    /** The id, the state, the state of the service run and any error, separated by tabs. */
    public synchronized String getStatusMsg() {
        return this._tid + "\t" + this._status + "\t" + this._execStatus + "\t" + (this._error == null ? "" : this._error);
    }

    public synchronized boolean isNew() {
        return NEW.equals(this._status);
    }

    /** Started and not yet finished. */
    public synchronized boolean isPending() {
        return ACTIVE.equals(this._status);
    }

    public synchronized boolean isDone() {
        return DONE.equals(this._status);
    }

    public synchronized boolean isFailed() {
        return FAILED.equals(this._status);
    }

    public synchronized boolean isExpired() {
        // Expired only once strictly more than ttl ms have passed since the last use. With ttl
        // 60000, a job last used 61 s ago is expired and one used exactly 60 s ago is not.
        return System.currentTimeMillis() - this._accessed > this._ttl;
    }

    /** Whether the given store owner started this transaction. */
    public synchronized boolean isMine(String owner) {
        // A job with no owner is nobody's, even when the owner asked about is null.
        return this._owner != null && this._owner.equals(owner);
    }

    public synchronized void start(String owner) {
        this._status = ACTIVE;
        this._execStatus = "RUNNING";
        this._owner = owner;
        // Clears an error left from an earlier run, so a restarted job reports none.
        this._error = null;
        this._accessed = System.currentTimeMillis();
    }

    /** Records the result of the service; a result holding $error marks the run DONE-ERROR. */
    public synchronized void done(IData out) {
        this._status = DONE;
        this._data = out;
        this._error = null;
        if (out != null) {
            IDataCursor c = out.getCursor();
            // Only the presence of $error counts. A null value is kept as "", which still gives
            // DONE-ERROR.
            if (c.first("$error")) {
                Object e = c.getValue();
                this._error = e == null ? "" : e.toString();
            }
            c.destroy();
        }
        this._execStatus = this._error == null ? "DONE" : "DONE-ERROR";
        this._accessed = System.currentTimeMillis();
    }

    /** Back to NEW, so the next request runs the service again. */
    public synchronized void reset() {
        // Dropping the owner makes isMine false for every store until the job is started again.
        this._status = NEW;
        this._execStatus = "IDLE";
        this._owner = null;
        this._error = null;
        this._data = null;
        this._accessed = System.currentTimeMillis();
    }

    /** Marks the transaction as failed for good. */
    public synchronized void fail() {
        this._status = FAILED;
        // Keeps the owner, error and result of the last run.
        this._execStatus = "IDLE";
        this._accessed = System.currentTimeMillis();
    }

    public synchronized String getInvokedServer() {
        return this._invokedServer;
    }

    public synchronized void setInvokedServer(String server) {
        this._invokedServer = server;
    }

    public synchronized String getInvokedPort() {
        return this._invokedPort;
    }

    public synchronized void setInvokedPort(String port) {
        this._invokedPort = port;
    }

    synchronized IData getData() {
        return this._data;
    }

    /**
     * Called by the store's updateJob when a job is written with touch set.
     */
    synchronized void touch() {
        this._accessed = System.currentTimeMillis();
    }

    /** The job's state and result, as a store keeps them. */
    public synchronized IData getIData() {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        // Numbers are stored as strings because setIData parses them back. Null fields are put as
        // they are.
        IDataUtil.put(c, "ttl", Long.toString(this._ttl));
        IDataUtil.put(c, "accessed", Long.toString(this._accessed));
        IDataUtil.put(c, "status", this._status);
        IDataUtil.put(c, "execStatus", this._execStatus);
        IDataUtil.put(c, "error", this._error);
        IDataUtil.put(c, "owner", this._owner);
        IDataUtil.put(c, "invokedServer", this._invokedServer);
        IDataUtil.put(c, "invokedPort", this._invokedPort);
        IDataUtil.put(c, "data", this._data);
        c.destroy();
        return d;
    }

    /** Takes the state and result that getIData gave; the id stays. */
    public synchronized void setIData(IData d) {
        IDataCursor c = d.getCursor();
        // A missing or non-numeric ttl or accessed throws NumberFormatException, after earlier
        // fields may already have been set.
        this._ttl = Long.parseLong(IDataUtil.getString(c, "ttl"));
        this._accessed = Long.parseLong(IDataUtil.getString(c, "accessed"));
        // Taken as stored. A value other than the four states makes every is-method false.
        this._status = IDataUtil.getString(c, "status");
        this._execStatus = IDataUtil.getString(c, "execStatus");
        this._error = IDataUtil.getString(c, "error");
        this._owner = IDataUtil.getString(c, "owner");
        this._invokedServer = IDataUtil.getString(c, "invokedServer");
        this._invokedPort = IDataUtil.getString(c, "invokedPort");
        this._data = IDataUtil.getIData(c, "data");
        c.destroy();
    }
}
