/*
 * Singleton subscriber that converts server events into IS monitoring events and hands each to
 * ISMonEvtMgr.dispatch with a type code. Alarm events use the code stored by setRegisteredEvent;
 * exception, error, journal and shutdown events use the fixed codes 2, 4, 5 and 0. processEvent
 * returns false for events that are not BaseEvent subclasses, for BaseEvent subclasses outside
 * these five types, and for exception events the filter rejects.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.AlarmEvent;
import com.wm.app.b2b.server.event.BaseEvent;
import com.wm.app.b2b.server.event.BaseSubscriber;
import com.wm.app.b2b.server.event.ErrorEvent;
import com.wm.app.b2b.server.event.ExceptionEvent;
import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.event.ShutDownEvent;
import com.wm.app.b2b.server.mon.filter.ServiceExceptionFilter;
import com.wm.util.event.Event;

public class ServerEventSubscriber extends BaseSubscriber
{
  public static final boolean gDbg = false;
  static ServerEventSubscriber _instance = null;
  /**
   * Defaults to 0, so alarm events are dispatched with code 0 until setRegisteredEvent is called.
   */
  int gRegisteredEvent = 0;

  public void setRegisteredEvent(int eventType)
  {
    this.gRegisteredEvent = eventType;
  }

  /**
   * Synchronized so concurrent first calls create only one instance.
   */
  public static synchronized ServerEventSubscriber getInstance()
  {
    if (_instance == null)
      _instance = new ServerEventSubscriber();
    return _instance;
  }

  @Override
  public boolean processEvent(Event event)
  {
    ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
    boolean status = false;
    if ((event instanceof BaseEvent))
    {
      if ((event instanceof AlarmEvent))
      {
        AlarmEvent ae = (AlarmEvent)event;
        ISAlarmEvent isae = new ISAlarmEvent(null, ae.getSource(), ae.gServiceName, ae.gSessionID, ae.gMsg);
        evtMgr.dispatch(this.gRegisteredEvent, isae);
        status = true;
      }
      else if ((event instanceof ExceptionEvent))
      {
        ExceptionEvent ee = (ExceptionEvent)event;
        ServiceExceptionFilter sef = ServiceExceptionFilter.create();
        // The ServiceExceptionFilter decides by the exception event's signature whether it is
        // forwarded at all.
        if (!(sef.hasAccess(ee.getSignature())))
          return false;
        ISServiceExceptionEvent sse = new ISServiceExceptionEvent(null, ee.getSource(), ee.getEventData());
        evtMgr.dispatch(2, sse);
        status = true;
      }
      else if ((event instanceof ErrorEvent))
      {
        ISServiceErrorEvent see = new ISServiceErrorEvent(((ErrorEvent)event).getEventData());
        evtMgr.dispatch(4, see);
        status = true;
      }
      else if ((event instanceof JournalEvent))
      {
        try
        {
          ISJournalLogEvent jle = JournalLogEventFactory.create((JournalEvent)event);
          evtMgr.dispatch(5, jle);
        }
        catch (Exception ex)
        {
          // This branch returns true whether or not creating or dispatching the journal event
          // threw, because status is set again after the catch.
          status = false;
        }
        status = true;
      }
      else if ((event instanceof ShutDownEvent))
      {
        ShutDownEvent sde = (ShutDownEvent)event;
        ISShutdownEvent sse = new ISShutdownEvent(null, sde.getSource(), 1);
        evtMgr.dispatch(0, sse);
        status = true;
      }
    }
    else if (event instanceof Event)
    {
      return false;
    }
    return status;
  }
}
