package com.wm.app.b2b.server.event;

import com.wm.util.event.Event;
import com.wm.util.event.EventQueue;

/**
  * BaseEventQueue would be the base class for other event types to
  * inherit its functionality.
  */
public class BaseEventQueue extends EventQueue
{

  /**
   * This queue delivers on the caller's thread; sendEvent returns only after every enabled
   * subscriber has run.
   */
  public BaseEventQueue()
  {
    super();
  }

  /** To be over-ridden by subclasses if necessary. Developers should think
      about using AsyncEventQueue instead; this as a default base class
      does very simple notification.
      Subclasses can do event propagation in an async mode by queueing in
      a threadpool.
      queue objects are EventSubscribers
      enumeration over the queue objects and send them notifications
      Each application can decide these aspects (e.g., wrt if they should
      actually be notified etc.)
  */
  public void sendEvent(Event event)
  {
    // This function propagates the event synchronously.
    // Override it - and change it to send the notification
    // asynchronously.
    new BaseEventThread(getSubscribers(), event).run();
  }

}
