package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.control.ControlledThreadPool;

/**
 * This singleton ensures rationalization of the available threads for
 * trigger consumption.
 */
public class ControlledConsumerThreadPool extends ControlledThreadPool {
  /** The shared instance. */
  private static ControlledConsumerThreadPool _singleton;
 
  /** The name of this shared thread pool. */
  public static String NAME = "JMS_DISPATCH_POOL";
 
  /**
   * Constructor.
   * 
   * @param threadCnt	The max number of threads.
   */
  private ControlledConsumerThreadPool(int threadCnt) {
    // The pool's maximum equals threadCnt, the second limit is one less, and the upper bound is
    // the server's total thread pool size. A threadCnt of 0 gives a second limit of -1.
    super(NAME, threadCnt, threadCnt-1, ThreadManager.getThreadPool().getMaxSize());
  }
  
  /**
   * Gets the singleton or creates it if missing.
   * 
   * @param percentMax	The percent of the total available threads.
   * @return	Returns the "master" thread pool for triggers.
   */
  public static synchronized ControlledConsumerThreadPool create(int percentMax) {
    // Only the first call's percentMax counts; later calls return the existing pool whatever
    // percentage they pass.
    if (_singleton == null) {
      // round to the nearest whole number of threads:
      int threadCnt = Math.round((percentMax / 100f) * ThreadManager.getThreadPool().getMaxSize());
      _singleton = new ControlledConsumerThreadPool(threadCnt);
    }

    return _singleton;
  }
  
  /**
   * Runs the target using the parent pool.
   * 
   *  @param target The Runnable object to invoke.
   *  @return The id identifying this task.
   *  @see com.wm.app.b2b.server.control.ControlledThreadPool#runTarget(java.lang.Runnable)
   */
  @Override
  public String runTarget(Runnable target) {
    return super.runTarget(target);
  }
  
  /**
   * Does nothing.
   */
  public void interrupt(String id) {
    
  }
}
