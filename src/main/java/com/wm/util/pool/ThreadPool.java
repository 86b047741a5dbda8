package com.wm.util.pool;

/**
 * A pool of PooledThreads that can be steered while it runs: stepUp and stepDown with a number
 * of units move the maximum size by that many step sizes; without a number they raise or lower
 * the priority the threads run at. suspend holds back allocation until resume; reset brings the
 * bounds and the priority back to those the pool was made with.
 */
public abstract class ThreadPool extends ObjectPool {

    private final int _initialMin;
    private final int _initialMax;
    private int _stepSize = 1;
    private int _priority = Thread.NORM_PRIORITY;
    private boolean _suspended = false;
    private final Object _control = new Object();

    public ThreadPool(int min, int max, String poolName) {
        super(min, max, poolName);
        this._initialMin = min;
        this._initialMax = max;
    }

    /** Waits while the pool is suspended, then allocates a thread at the pool's priority. */
    public PooledObject allocate(boolean wait, long timeoutExpiry) {
        // resume notifies _control, which ends this wait. suspend and resume need only _control,
        // not the pool's own monitor.
        synchronized (this._control) {
            while (this._suspended) {
                if (!wait)
                    return null;
                // timeoutExpiry is an absolute time in milliseconds, or 0 or below for none. A
                // left of 0 waits without limit, as Object.wait(0) does.
                long left = 0L;
                if (timeoutExpiry > 0) {
                    left = timeoutExpiry - System.currentTimeMillis();
                    if (left <= 0)
                        return null;
                }
                try {
                    this._control.wait(left);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set for the caller and gives up, as an expired wait
                    // does.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        // Suspension is checked only before allocation. A suspend that comes after this point does
        // not stop this call.
        PooledObject o = super.allocate(wait, timeoutExpiry);
        if (o instanceof PooledThread)
            ((PooledThread) o).setPriority(getPriority());
        return o;
    }

    public String getIdentity() {
        return getPoolName();
    }

    public int getStepSize() {
        return this._stepSize;
    }

    public void setStepSize(int size) {
        // Sizes of 0 or below are ignored and the old step size stays.
        if (size > 0)
            this._stepSize = size;
    }

    /** Raises the maximum by units step sizes. */
    public void stepUp(int units) {
        if (units <= 0)
            return;
        // For example, max 10 with step size 5 and stepUp(2) gives max 20.
        setBounds(getMinSize(), getMaxSize() + units * this._stepSize);
    }

    /** Lowers the maximum by units step sizes, to no less than one thread. */
    public void stepDown(int units) {
        if (units <= 0)
            return;
        // For example, max 10, min 8, step size 5 and stepDown(2) give 0, raised to 1. min also
        // drops to 1 so it never exceeds max.
        int max = Math.max(1, getMaxSize() - units * this._stepSize);
        setBounds(Math.min(getMinSize(), max), max);
    }

    /** Raises the priority of the pool's threads by one. */
    public synchronized void stepUp() {
        if (this._priority < Thread.MAX_PRIORITY)
            this._priority++;
    }

    /** Lowers the priority of the pool's threads by one. */
    public synchronized void stepDown() {
        if (this._priority > Thread.MIN_PRIORITY)
            this._priority--;
    }

    public synchronized int getPriority() {
        return this._priority;
    }

    public void suspend() {
        synchronized (this._control) {
            this._suspended = true;
        }
    }

    public void resume() {
        synchronized (this._control) {
            this._suspended = false;
            this._control.notifyAll();
        }
    }

    /** Back to the bounds and priority the pool was made with, and not suspended. */
    public void reset() {
        synchronized (this) {
            this._priority = Thread.NORM_PRIORITY;
        }
        setBounds(this._initialMin, this._initialMax);
        // Resumes last, so callers released here allocate under the restored bounds.
        resume();
    }
}
