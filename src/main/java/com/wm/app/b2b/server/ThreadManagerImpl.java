package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.pool.ThreadPool;
import com.wm.util.sync.LatchedSemaphore;
import com.wm.util.text.UUID;

import java.util.Hashtable;

/**
 * Manages the thread pool
 *
 * @see         com.wm.app.b2b.server.ThreadManager
 */

public class ThreadManagerImpl
    implements IControlObject
{

    private TMThreadPool pool;
    private Hashtable jobs;

    private int threadPriority = Thread.NORM_PRIORITY;
    private String id = "Default";

    private LatchedSemaphore controlLatch = new LatchedSemaphore(true);
    /**
     * Initialize the thread pool.
     */
    public void init()
    {
        int tPoolMax = 0;
        int tPoolMin = 0;

        try
        {
            // A bad value in either property replaces both bounds with the defaults. For example,
            // a min of "abc" gives 10 and 75, even if the max was valid.
            tPoolMin = Integer.parseInt(
                    System.getProperty(  "watt.server.threadPoolMin",
                    ThreadManager.DEFAULT_THREAD_POOL_MIN));

            tPoolMax = Integer.parseInt(
                    System.getProperty(  "watt.server.threadPool",
                    ThreadManager.DEFAULT_THREAD_POOL_MAX));
        }
        catch (Exception e)
        {
            tPoolMin = Integer.parseInt(ThreadManager.DEFAULT_THREAD_POOL_MIN);
            tPoolMax = Integer.parseInt(ThreadManager.DEFAULT_THREAD_POOL_MAX);
        }

        // update config
        Config.setProperty("watt.server.threadPoolMin",String.valueOf(tPoolMin));
        // The effective values are written back so that the config reflects what the pool actually
        // uses.
        Config.setProperty("watt.server.threadPool",String.valueOf(tPoolMax));

        // create pool
        init(tPoolMin, tPoolMax);
    }

    /**
     * Replaces the pool and the id table. Ids handed out before this are no longer known.
     */
    public void init(int min, int max)
    {
        pool = new TMThreadPool(min, max);
        pool.setThreadManagerImpl(this);
        jobs = new Hashtable();
    }

    public void setId(String id) {
    	this.id = id;
    }
    public String getId() {
    	return this.id;
    }
    /**
     * Adjust the minimum size of the global pool.
     *
     * @param minPool of global pool
     */
    public void setPoolMin(int minPool)
    {
        // Only the minimum changes, and the pool's current maximum is kept.
        pool.setBounds(minPool, pool.getMaxSize());
    }

    /**
     * Adjust the maximum size of the global pool.
     *
     * @param maxPool max number of threads
     */
    public void setPoolMax(int maxPool)
    {
        pool.setBounds(pool.getMinSize(), maxPool);
    }

    /**
     * Adjust the maximum and minimum size of the global pool.
     *
     * @param maxPool max number of threads
     * @param minPool min number of threads
     */
    public void setBounds(int minPool, int maxPool)
    {
        pool.setBounds(minPool, maxPool);
    }

    /**
     * Get the minimum size of the global pool.
     *
     * @return get minimum number of threads
     */
    public int getPoolMin()
    {
        return pool.getMinSize();
    }

    /**
     * Gets the maximum size of the global pool.
     *
     * @return get maximum number of threads
     */
    public int getPoolMax()
    {
        return pool.getMaxSize();
    }

    /**
     * Set the thread priority for pool threads.
     * Only threads created by this class will be set at this level.
     *
     * @param priority new thread priority
     */
    public void setPriority(int priority)
    {
        // Affects only later runTarget calls. Threads already running keep their priority.
        threadPriority = priority;
    }

    /**
     * Run the given target a thread in the global pool.
     * Blocks waiting for a free thread.
     * @param target the target to run in a thread
     * @return the id of the thread running the target
     */
    public String runTarget(Runnable target)
    {
        return runTarget(target, 0, threadPriority);
    }

    /**
     * Run the given target a thread in the global pool.
     * Waits at most 'time' milliseconds for a free thread.
     * @param target the target to run in a thread
     * @param time the maximum number of milliseconds to wait for a free thread
     * @return the id of the thread running the target
     * @exception ISRuntimeException If there is not a thread available
     */
    public String runTarget(Runnable target, long time)
    {
        return runTarget(target, time, threadPriority);
    }

    public String runTarget(Runnable target, long time, int priority)
        throws ISRuntimeException
    {

        try
        {
            // Blocks while the manager is suspended. The latch starts signaled. An exception from
            // the wait is ignored, so the call goes on to allocate anyway.
            controlLatch.semWait();
        }
        catch (Exception e) {

        }


        // A null result means no thread became free within the wait, and the caller gets
        // ISRuntimeException.
        TMPooledThread newThread = (TMPooledThread)pool.allocate(time);
        if (newThread == null)
            throw new ISRuntimeException(ServerExceptionBundle.SRV_NO_THREAD,
              "com.wm.app.b2b.server.resources.ServerExceptionBundle");

        String id = UUID.generate();
        newThread.setId(id);
        newThread.setPriority(priority);
        // Registered before the target starts, so interrupt() can find the thread as soon as it
        // runs.
        jobs.put(id, newThread);

        newThread.runTarget(target);
        return id;
    }


    /**
     *
     * Get the global thread pool
     */
    public ThreadPool getThreadPool()
    {
        return pool;
    }


    /**
     * Cleanup the previously running thread after a request has finished.
     */
    void cleanup(String id)
    {
        if (id != null)
        {
            jobs.remove(id);
        }
    }


    /**
     * Interrupt the thread that has the given id.
     * Unknown ids are ignored.
     */
    public void interrupt(String id)
    {
        if (id == null) {
        	return;
        }

        TMPooledThread pt = (TMPooledThread)jobs.get(id);
        if (pt != null) {
            // The entry is removed first, so a second interrupt with the same id does nothing.
            cleanup(id);
        	pt.interrupt();
        }
    }

    public int getActive() throws ControlException {
    	return this.pool.used();
    }

	public int getMax() throws ControlException {
		return this.pool.getMaxSize();
	}

	public int getMin() throws ControlException {
		return this.pool.getMinSize();
	}

	public int getStepSize() throws ControlException {
		return this.pool.getStepSize();
	}

	public boolean isActive() throws ControlException {
		return !this.isSuspended();
	}

	public boolean isSuspended() throws ControlException {
		return !this.controlLatch.isSignaled();
	}

	public void setMax(int max) throws ControlException {
		this.setPoolMax(max);
	}

	public void setMin(int min) throws ControlException {
		this.setPoolMin(min);
	}

	public void setStepSize(int size) throws ControlException {
		this.pool.setStepSize(size);
	}

	public void stepTo(int value) throws ControlException {
	    // A value of zero or less leaves the maximum unchanged, but the current maximum is still
	    // logged.
	    if (value > 0) {
            setPoolMax(value);
        }
	    Object[] args = {getId(), Integer.toString(getPoolMax())};
        JournalLogger.logDebug(46, 14, args);	}

	public String getIdentity() throws ControlException {
		return this.pool.getPoolName();
	}

	public int getPriority() {
		return threadPriority;
	}

	public void reset() throws ControlException {
		this.pool.reset();
	}

	public void resume() throws ControlException {
		// Reopens the latch that runTarget waits on after suspend().
		this.controlLatch.semPost();
	}

	public void stepDown() throws ControlException {
		this.pool.stepDown();
	}

	public void stepDown(int units) throws ControlException {
		this.pool.stepDown(units);
	}

	public void stepUp() throws ControlException {
		this.pool.stepUp();
	}

	public void stepUp(int units) throws ControlException {
		this.pool.stepUp(units);
	}

	public void suspend() throws ControlException {
		// Closes the latch, so new runTarget calls block until resume(). Threads already running
		// are not affected.
		this.controlLatch.semReset();
	}

}
