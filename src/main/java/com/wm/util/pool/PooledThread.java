package com.wm.util.pool;

/**
 * A pooled worker thread. runTarget hands it a task; the thread, made by newThread on first use,
 * runs the task and then gives itself back to the pool from its own thread (poolReturn), or takes
 * itself out of the pool (poolRelease) when the task ended with an error. Freeing it ends the
 * thread once it is idle.
 */
public class PooledThread extends PooledObject implements Runnable {

    private final String _name;
    private Thread _thread = null;
    private Runnable _target = null;
    private boolean _done = false;
    private int _priority = Thread.NORM_PRIORITY;

    public PooledThread(ObjectPool pool, String name) {
        super(pool);
        this._name = name;
    }

    /** Makes the thread that runs the tasks; subclasses supply their own thread class. */
    public Thread newThread(Runnable target) {
        return new Thread(target, this._name);
    }

    /** Runs the target on this pooled thread and returns at once. */
    public synchronized void runTarget(Runnable target) {
        this._target = target;
        this._done = false;
        // A thread is made on first use, and again when the last one has ended, for example after
        // poolFree let its loop return.
        if (this._thread == null || !this._thread.isAlive()) {
            this._thread = newThread(this);
            // A daemon thread, so idle pooled threads do not keep the JVM running.
            this._thread.setDaemon(true);
            this._thread.setPriority(this._priority);
            this._thread.start();
        } else {
            this._thread.setPriority(this._priority);
            // Wakes the existing thread, which waits in run for a target.
            notifyAll();
        }
    }

    /** The priority the thread runs its next and current task at. */
    public synchronized void setPriority(int priority) {
        // Thread.setPriority throws IllegalArgumentException outside MIN_PRIORITY..MAX_PRIORITY,
        // so values are clamped first. For example, 15 becomes 10.
        if (priority < Thread.MIN_PRIORITY)
            priority = Thread.MIN_PRIORITY;
        if (priority > Thread.MAX_PRIORITY)
            priority = Thread.MAX_PRIORITY;
        this._priority = priority;
        if (this._thread != null)
            this._thread.setPriority(priority);
    }

    public synchronized void interrupt() {
        if (this._thread != null)
            this._thread.interrupt();
    }

    /** The loop of the pooled thread: wait for a task, run it, go back to the pool. */
    public void run() {
        while (true) {
            Runnable task;
            synchronized (this) {
                // The loop also covers wakeups that bring no target. It ends when a target arrives
                // or when poolFree has set _done.
                while (this._target == null && !this._done) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // an interrupt aimed at a finished task is dropped
                    }
                }
                // Getting here with no target means _done was set, so the thread ends. A target
                // set before the free still runs.
                if (this._target == null)
                    return;
                task = this._target;
            }
            boolean failed = false;
            try {
                beforeTask();
                task.run();
            } catch (Throwable t) {
                failed = true;
            } finally {
                synchronized (this) {
                    // Cleared before poolReturn. Once returned, the next holder may call
                    // runTarget, and clearing after that would erase its task.
                    this._target = null;
                }
                // Drops any interrupt left by the task or by interrupt(), so the next task does
                // not start interrupted.
                Thread.interrupted();
            }
            // A task that threw takes its thread out of the pool instead of handing it back.
            if (failed)
                poolRelease();
            else
                poolReturn();
        }
    }

    /** Runs on the pooled thread before each task; subclasses prepare their thread for it. */
    protected void beforeTask() {
    }

    public void poolInit() {
    }

    /** Ends the thread once it has no task. */
    public synchronized void poolFree() {
        // A running task is not stopped. The loop reads _done only while it waits for a target.
        this._done = true;
        notifyAll();
    }
}
