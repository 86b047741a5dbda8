package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.ServerThread;
import com.wm.util.pool.ObjectPool;
import com.wm.util.pool.PooledThread;

/**
  * The EMPooledThread class
  */
class EMPooledThread extends PooledThread
{

  /**
    * Creates a new instance of <CODE>EMPooledThread</CODE> for
    * the given pool.
    */
  EMPooledThread(ObjectPool pool, String poolName)
  {
    // Every pooled thread gets this fixed name; poolName is not used.
    super(pool, "Event Manager Thread");
  }


  /**
    * Creates a new <CODE>ServerThread</CODE> object based on
    * the passed runnable target.
    * @param target the target for the thread
    * @return a new instance of <CODE>ServerThread</CODE>
    */
  public Thread newThread(Runnable target)
  {
    // Pool threads are ServerThreads so cleanup can run when they are released or returned.
    return new ServerThread(target);
  }

  public void poolRelease()
  {
    Thread t = Thread.currentThread();
    // Release checks the thread type before cleanup.
    if (t instanceof ServerThread)
      ((ServerThread)t).cleanup();
    super.poolRelease();
  }

  /**
   * Must be called on a ServerThread; any other thread fails the cast.
   */
  public void poolReturn()
  {
    ((ServerThread)Thread.currentThread()).cleanup();
    super.poolReturn();
  }
}
