/*
 * Pooled worker whose tasks run on ServerThread instances; it starts each task's lifecycle and, on
 * release or return, cleans up its manager record and thread state.
 */
package com.wm.app.b2b.server;

import com.wm.util.pool.ObjectPool;
import com.wm.util.pool.PooledThread;

class TMPooledThread extends PooledThread
{
	String id;
    private TMThreadPool pool;    

	TMPooledThread(ObjectPool pool, String pname)
    {
		super(pool, pname);
        // The cast fails unless the pool is a TMThreadPool, whose manager both cleanups need.
        this.pool = (TMThreadPool)pool;        
	}

    public void setId(String id)
	{ 
		this.id = id;
	}

	public Thread newThread(Runnable target)
	{
		return new ServerThread(target);
	}

	@Override
	protected void beforeTask()
	{
		// the request's start, which the thread's status reports until the cleanup below
		((ServerThread)Thread.currentThread()).initLifecycle();
	}

	@Override
	public void poolRelease()
	{
		pool.getThreadManagerImpl().cleanup(id);		
        ((ServerThread)Thread.currentThread()).cleanup();
		super.poolRelease();
	}

	@Override
	public void poolReturn()
    {
		pool.getThreadManagerImpl().cleanup(id);		        
        ((ServerThread)Thread.currentThread()).cleanup();
		super.poolReturn();
	}
}
