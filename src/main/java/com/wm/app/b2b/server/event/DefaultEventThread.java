/*
 * Delivers an event to every enabled subscriber except the default one, counting how many of them
 * accept it. The default subscriber receives the event only when that count is zero.
 */
package com.wm.app.b2b.server.event;

import com.wm.util.event.Event;

import java.util.Enumeration;

/**
 * This class is similar to BaseEventThread. However,
 * it also handles the default subscribers.
 */
public class DefaultEventThread implements Runnable
{
  Enumeration subscribers;
  Event event;
  int defaultID;
  /**
   * Counts subscribers whose processEvent returned true during this run.
   */
  public int count = 0;

  public DefaultEventThread(Enumeration subscribers, Event event, int def)
  {
    this.subscribers = subscribers;
    this.event = event;
    this.defaultID = def;
  }

  public void run()
  {
    BaseSubscriber defaultOne = null;
    if (subscribers == null) return;
    while(subscribers.hasMoreElements())
    {
      // Every element must be a BaseSubscriber, since the cast needs it for getID.
      BaseSubscriber bs = (BaseSubscriber) subscribers.nextElement();
      if (bs != null)
      {
        // The default is set aside before the enabled check. With defaultID 5 and a subscriber
        // with ID 3 that accepts the event, count becomes 1 and subscriber 5 is skipped.
        if (bs.getID() == defaultID)
        {
          defaultOne = bs;
          continue;
        }
        else
        {
          if (!bs.isEnabled()) continue;
          boolean status = bs.processEvent(event);
          if (status == true) count++;
	}
      }
    }
    // If no other subscribers have been informed
    if (defaultOne != null && count ==0)
    {
      defaultOne.processEvent(event);
    }
  }
}
