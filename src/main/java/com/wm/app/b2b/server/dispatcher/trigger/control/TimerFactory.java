/*
 * Each create() call returns a new Timer with its own task queue; no thread runs until the caller
 * invokes start() on the returned scheduler.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalSchedulerFactory;

public class TimerFactory implements IDmRetrievalSchedulerFactory {

  /**
   * Create an IDmRetrievalScheduler.
   * @return a new IDmRetrievalScheduler
   * @exception CommException
   */
  public IDmRetrievalScheduler create() throws CommException {
    // Timer's constructor starts no thread, so scheduled tasks wait until start() is called.
    return new Timer();
  }

}
