package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.control.ControlledThreadPool;

/**
 * <code>ControlledInboundSvcThreadPool</code> is a thread pool for reader
 * threads used within a Dispatcher invoking services on documenttype types.
 */
public class ControlledInboundSvcThreadPool extends ControlledThreadPool {

  private static ControlledInboundSvcThreadPool _instance; //controlled threadpool
  private Throttle _executorCount; // not used

  /**
   * The private constructor. Use getInstance to obtain the instance of this
   * class.
   *
   * @param maxLimit
   *          The maximum size of this pool
   */
  private ControlledInboundSvcThreadPool(int maxLimit) {
    // The second limit is one below the maximum; a maxLimit of 0 makes it -1.
    super( "ControlledInboundSvcThreadPool",  maxLimit, maxLimit-1, ThreadManager.getThreadPool().getMaxSize());
  }

  /**
   * Get instance of the singleton.
   *
   * @return The singleton object
   */
  public static ControlledInboundSvcThreadPool getInstance() {
    // Lazy creation is not synchronized; concurrent first calls can create more than one pool.
    if (_instance == null) {
      // maxLimit is the configured percentage of the server thread pool, e.g. 25 percent of 200
      // threads gives 50.
      int maxLimit = Math.round((float) Configurator.getMaxInboundReaderThreads() / 100.0f * ThreadManager.getThreadPool().getMaxSize());
      _instance = new ControlledInboundSvcThreadPool(maxLimit);
    }
    return _instance;
  }
}
