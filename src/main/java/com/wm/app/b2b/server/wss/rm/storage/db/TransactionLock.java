/*
 * Tracks whether a transaction lock is held with one flag: lock sets it, and release clears it and
 * calls notifyAll.
 */
package com.wm.app.b2b.server.wss.rm.storage.db;

public class TransactionLock {

    private boolean isAcquried;

    public void lock() {
        this.isAcquried = true;
    }

    public void release() {
        this.isAcquried = false;
        notifyAll();
    }

    public boolean isAcquried() {
        return this.isAcquried;
    }

}
