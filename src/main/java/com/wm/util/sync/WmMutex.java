package com.wm.util.sync;

/**
 * A mutual exclusion lock owned by the thread that took it. It is not reentrant: a thread that
 * locks it twice waits for itself. unlock from a thread that does not own it does nothing, so
 * cleanup code may call it unconditionally.
 */
public class WmMutex {
    private Thread _owner = null;

    public synchronized void lock() {
        boolean interrupted = false;
        while (this._owner != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt does not end the wait for the lock. The flag is set again once the
                // lock is owned.
                interrupted = true;
            }
        }
        this._owner = Thread.currentThread();
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    public synchronized void unlock() {
        // A thread that does not own the lock cannot free it for the owner.
        if (this._owner != Thread.currentThread())
            return;
        this._owner = null;
        // notify is enough: every waiter waits for the same condition, and only one can take the
        // lock.
        notify();
    }

    /** True when the calling thread holds the lock. */
    public synchronized boolean isAcquired() {
        return this._owner == Thread.currentThread();
    }
}
