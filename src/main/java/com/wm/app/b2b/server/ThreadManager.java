package com.wm.app.b2b.server;

import com.wm.control.ControlException;
import com.wm.util.pool.ThreadPool;


/**
 * Manages the thread pool.  This class is a wrapper around the
 * actual implementation, which allows calls to be inlined and makes
 * swapping the implementation easier.
 *
 * @see         com.wm.app.b2b.server.ThreadManagerImpl
 */

public final class ThreadManager
{
    /**
     * Kept as strings because they serve as defaults for System.getProperty before parsing.
     */
    static final String DEFAULT_THREAD_POOL_MAX = "75";
    static final String DEFAULT_THREAD_POOL_MIN = "10";

    /**
     * Created at class load, but it has no pool until init() runs. Pool methods called before
     * init() hit a null pool.
     */
    static ThreadManagerImpl globalThreadMgr = new ThreadManagerImpl();

    /**
     * Initialize the thread pool.
     */
    public static void init()
    {
        globalThreadMgr.init();
    }

    /**
     * Release all threads of the global pool.
     */
    public static void shutdown()
    {
        // Releases the pool threads only. The id table in the implementation is left as it is.
        getThreadPool().releaseAll();
    }

    /**
     * Adjust the minimum size of the global pool.
     *
     * @param minPool of global pool
     */
    public static void setPoolMin(int minPool)
    {
        globalThreadMgr.setPoolMin(minPool);
    }

    public static ThreadManagerImpl getThreadManagerImpl() {
    	return globalThreadMgr;
    }
    /**
     * Adjust the maximum size of the global pool.
     *
     * @param maxPool max number of threads
     */
    public static void setPoolMax(int maxPool)
    {
        globalThreadMgr.setPoolMax(maxPool);
    }

    /**
     * Adjust the maximum and minimum size of the global pool
     *
     * @param maxPool max number of threads
     * @param minPool min number of threads
     */
    public static void setBounds(int minPool, int maxPool)
    {
        globalThreadMgr.setBounds(minPool, maxPool);
    }

    /**
     * Get the minimum size of the global pool.
     *
     * @return get minimum number of threads
     */
    public static int getPoolMin()
    {
    	return globalThreadMgr.getPoolMin();
    }

    /**
     * Gets the maximum size of the global pool.
     *
     * @return get maximum number of threads
     */
    public static int getPoolMax()
    {
        return globalThreadMgr.getPoolMax();
    }

    /**
     * Run the given target a thread in the global pool.
     * Blocks waiting for a free thread if the pool max
     * has been reached.
     * @param target the target to run in a thread
     * @return the id of the thread running the target
     */
    public static String runTarget(Runnable target)
    {
        // Waits until a thread is free. The timed variant below throws ISRuntimeException instead
        // when none is allocated in time.
        return globalThreadMgr.runTarget(target, 0);
    }

    /**
     * Run the given target a thread in the global pool.
     * Waits at most 'time' milliseconds for a free thread.
     * @param target the target to run in a thread
     * @param time the maximum number of milliseconds to wait for a free thread
     * @return the id of the thread running the target
     * @exception ISRuntimeException If there is not a thread available
     */
    public static String runTarget(Runnable target, long time)
        throws ISRuntimeException
    {
        return globalThreadMgr.runTarget(target, time);
    }

    /**
     *
     * Get the global thread pool
     */
    public static ThreadPool getThreadPool()
    {
        return globalThreadMgr.getThreadPool();
    }


    /**
     * Cleanup the previously running thread after a request has finished.
     */
    static void cleanup(String id)
    {
        globalThreadMgr.cleanup(id);
    }


    /**
     * Interrupt the thread that has the given id.
     */
    public static void interrupt(String id)
    {
        globalThreadMgr.interrupt(id);
    }

    public static void stepUp(int units) throws ControlException {
        globalThreadMgr.stepUp(units);
    }

    public static void stepDown(int units) throws ControlException {
        globalThreadMgr.stepDown(units);
    }

    public static void reset() throws ControlException {
        globalThreadMgr.reset();
    }

}
