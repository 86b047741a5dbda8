/*
 * Service thread pool that creates TMPooledThread workers and holds the manager they clean up
 * through.
 */
package com.wm.app.b2b.server;

import com.wm.util.pool.PooledObject;
import com.wm.util.pool.ThreadPool;

class TMThreadPool extends ThreadPool
{
    private ThreadManagerImpl threadMgr;    

	public TMThreadPool(int init, int max)
    {
		super(init, max, "Service Thread Pool");
	}

	public PooledObject createObject()
	{
		return new TMPooledThread(this, this.getPoolName());
	}
    
	/**
	 * Set this before workers are released or returned, since they call its cleanup.
	 */
	void setThreadManagerImpl(ThreadManagerImpl mgr)  
	{
		this.threadMgr = mgr;
	}
    
	ThreadManagerImpl getThreadManagerImpl()  
	{
		return this.threadMgr;
	}    
}
