/*
 * Thread pool for the event manager that creates EMPooledThread workers and lets work run on the
 * caller's thread.
 */
package com.wm.app.b2b.server.event;

import com.wm.util.pool.PooledObject;
import com.wm.util.pool.ThreadPool;

/**
 * A specific thread pool for the event manager
 */
class EMThreadPool extends ThreadPool
{
  public EMThreadPool(int min, int max)
  {
    super(min, max, "Event Manager Thread Pool");
  }

  public PooledObject createObject()
  {
    return new EMPooledThread(this, getPoolName());
  }

  /**
   * Allows work to run on the requesting thread itself.
   */
  public boolean runOnCallerThreadEnabled()
  {
    return true;
  }

}
