package com.wm.app.b2b.server.event;

import com.wm.util.event.Event;
import com.wm.util.event.EventQueue;
import com.wm.util.pool.PooledThread;

/**
 * AsyncEventQueue for queuing events asynchronously
 * in the Event Manager thread pool.
  */
public class AsyncEventQueue extends EventQueue
{

  public AsyncEventQueue()
  {
    super();
  }


  public void sendEvent(Event event)
  {
    // Each event gets a thread from the Event Manager pool, so sendEvent returns without waiting
    // for subscribers to finish.
    PooledThread pt = (PooledThread) EventManager.threadPool.allocate();
    pt.runTarget(new BaseEventThread(getSubscribers(), event));
  }
}
