/*
 * Keeps a subscriber list plus the ID of one default subscriber and delivers each event
 * synchronously on the calling thread through DefaultEventThread. The default ID is saved with the
 * rest of the queue's persisted IData and restored from it under the "defaultID" key.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.event.Event;
import com.wm.util.event.EventQueue;

/**
  * DefaultEventQueue is the queue of subscribers that has a default
  * subscriber.
  */
public class DefaultEventQueue extends EventQueue
{
  public static final int NO_DEFAULT = -1;

  int defaultID; // if -1, there is no default

  public DefaultEventQueue()
  {
    super();
    defaultID = NO_DEFAULT;
  }

  public void sendEvent(Event event)
  {
    // The default ID is read at send time, so a setDefault call affects only later events.
    new DefaultEventThread(getSubscribers(), event, defaultID).run();
  }

  public void setDefault(int def)
  {
    defaultID = def;
  }

  public int getDefault()
  {
    return defaultID;
  }

  public IData getIData()
  {
    IData idata = super.getIData();
    IDataCursor idc = idata.getCursor();
    idc.last();
    // Stored as an Integer because setIData casts the stored value straight back to Integer.
    idc.insertAfter("defaultID", new Integer(defaultID));
    idc.destroy();
    return idata;
  }

  public void setIData(IData idata)
  {
    super.setIData(idata);
    IDataCursor idhc = idata.getCursor();
    // Any stored value that is not an Integer makes the cast throw ClassCastException.
    if (idhc.first("defaultID"))
        defaultID = ((Integer)idhc.getValue()).intValue();
    else
        defaultID = 0; // no default stored
    idhc.destroy();
  }
}
