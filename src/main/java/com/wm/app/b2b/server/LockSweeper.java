package com.wm.app.b2b.server;

import com.webmethods.sc.distributedlocking.Lock;

import java.util.concurrent.Semaphore;

// -----------------------------------------------------------------------------
// LockSweeper
// -----------------------------------------------------------------------------
/**
 * This thread periodically looks for storage locks that have exceeded
 * their usage duration and releases them.
 *
 * The sweeper deactivates as soon as it finds no locks to sweep, and
 * waits until it is activated again.
 */
class LockSweeper extends Thread {
    private boolean cancelled;
    private boolean _active;
    private Semaphore _sem;

    /**
     * Default maximum lock age in milliseconds: 180000 ms is three minutes.
     */
    private static final long DEFAULT_DURATION = 180000;
    /**
     * Default pause between sweeps in seconds, also used when the property is below 1.
     */
    private static final int DEFAULT_PAUSE = 10;

    LockSweeper() {
	cancelled = false;
	_active = false;
	_sem = new Semaphore(0);
    }

    boolean isActive() {
	return _active;
    }

    /**
     * Blocks the sweeper thread until activate() releases a permit; an interrupt simply ends the
     * wait.
     */
    private void deactivate() {
	_active = false;
	try {
	    _sem.acquire();
	} catch (InterruptedException exc) {}
    }

    /**
     * Releases a permit only while the sweeper is idle, so repeated calls during a sweep do not
     * pile up extra wake-ups.
     */
    void activate() {
	if(!_active) {	
	    _sem.release();
	}
    }

    void cancel() {
	cancelled = true;
    }

    public void run() {
	try {
	    while (!cancelled) {
		_active = true;

		// get current setting for max duration
		long maxDuration = Long.getLong("watt.server.storage.lock.maxDuration", DEFAULT_DURATION);
		Lock[] locks = null;
		// A max duration of -1 or lower turns sweeping off; locks stays null in that case.
		if (maxDuration > -1) {
		    locks = DataStore._lockMgr.listLocks();
		    if (locks.length > 0) {
			for (Lock lock : locks) {
			    long lockDuration = System.currentTimeMillis() - lock.getLockTime().getTime();
			    if (lockDuration > maxDuration) {
				DataStore._lockMgr.releaseLock(lock);
			    }
			}
		    }
		}
		// The -1 check comes first so locks.length is never read while locks is null.
		if (maxDuration != -1 && locks.length != 0) {
		    // how long to sleep before checking again? read property each time
		    // in case it changes
		    int pause = Integer.getInteger("watt.server.storage.lock.sweepInterval", DEFAULT_PAUSE).intValue();
		    if (pause < 1) {
			pause = DEFAULT_PAUSE; // disallow negative and 0
		    }
		    // The interval is in seconds, so 10 becomes a 10000 ms sleep.
		    Thread.sleep(pause * 1000);
		    continue;
		}
		deactivate();
	    }
	} catch (Exception e) {
	    if(!(e instanceof InterruptedException)) {
		AuditLogManager.errorLog(e);
	    }
	    // Clearing the shared reference on any exit lets a new sweeper be created later.
	    DataStore._lockSweeper = null;
	}
    }
}
