package com.wm.util.sync;

/**
 * A signal that latches: once posted it stays set until semReset, and every waiter passes through
 * while it is set. Each leaving waiter wakes the next one, so a single notify reaches all of them
 * in turn.
 */
public class LatchedSemaphore {
    int _waiters = 0;
    boolean _signaled = false;

    public LatchedSemaphore(boolean state) {
        this._signaled = state;
    }

    public LatchedSemaphore() {}

    public synchronized void semWait() throws InterruptedException {
        semWait(0);
    }

    /**
     * A time of 0 waits until signaled. Otherwise the method waits at most once and may return
     * unsignaled, so callers check isSignaled.
     */
    public synchronized void semWait(int time) throws InterruptedException {
        this._waiters++;
        try {
            while (!this._signaled) {
                if (time <= 0) {
                    wait();
                    continue;
                }
                wait(time);
                break;
            }
        } finally {
            this._waiters--;
        }
        if (this._signaled && this._waiters > 0)
            notify();
    }

    public synchronized void semPost() {
        this._signaled = true;
        if (this._waiters > 0)
            notify();
    }

    public synchronized boolean isSignaled() {
        return this._signaled;
    }

    public synchronized void semReset() {
        this._signaled = false;
    }

    /**
     * The wait and reset happen under one lock, so only one waiter consumes the signal before it
     * is cleared.
     */
    public synchronized void semWaitReset() throws InterruptedException {
        semWait(0);
        semReset();
    }

    public synchronized void semWaitReset(int time) throws InterruptedException {
        semWait(time);
        semReset();
    }
}
