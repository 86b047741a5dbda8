package com.wm.util.sync;

/**
 * A counting semaphore. semWait blocks while the count is zero or below and takes one count when
 * it passes; semPost gives one back and wakes a waiter. semIncrBy and semDecrBy move the count by
 * any amount, so it may go below zero, in which case as many posts are needed before a waiter
 * passes again.
 */
public class CountingSemaphore {
    int _count;

    public CountingSemaphore() {
        this(0);
    }

    public CountingSemaphore(int count) {
        this._count = count;
    }

    public synchronized void semWait() throws InterruptedException {
        semWait(0);
    }

    /**
     * A time of 0 waits until a count is available. Otherwise the method waits at most that many
     * milliseconds; if no count became available it takes none and ends with an
     * InterruptedException, as an interrupt does, so the caller does not go on as if it passed.
     */
    public synchronized void semWait(int time) throws InterruptedException {
        if (time <= 0) {
            // semPost wakes every waiter, so a woken thread checks again in case another took the
            // count first.
            while (this._count <= 0)
                wait();
        } else {
            // For example, time 500 sets the end to now + 500. Each wakeup then waits only for
            // what is left.
            long end = System.currentTimeMillis() + time;
            while (this._count <= 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    throw new InterruptedException();
                wait(left);
            }
        }
        // The count is taken only once it is positive, so it never drops below zero through
        // semWait.
        this._count--;
    }

    public synchronized void semPost() {
        this._count++;
        notifyAll();
    }

    public synchronized void semIncrBy(int n) {
        this._count += n;
        // Wakes waiters only if one can now pass. A rise that leaves the count at 0 or below frees
        // no one.
        if (this._count > 0)
            notifyAll();
    }

    public synchronized void semDecrBy(int n) {
        // No notify is needed, since a lower count cannot let a waiter pass.
        this._count -= n;
    }

    public synchronized int getSignalCount() {
        return this._count;
    }
}
