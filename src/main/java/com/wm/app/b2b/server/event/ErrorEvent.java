package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Extends BaseEvent to implement an ErrorEvent.
 * This class is supposed to capture errors in background threads.
 * These events are then sent on to all subscribers for processing
 * with an interface to IData objects.
 * Therefore, data of interest is presented as key value pairs in IData
 */
public class ErrorEvent extends BaseEvent
{
    static final long serialVersionUID = 1L;

    private String stackTrace;
    private String errorMessage;
    private String serviceName;
    public static final String STACKTRACE = "stackTrace";
    public static final String ERRORMSG = "errorMessage";
    public static final String SERVICENAME = "serviceName";

    /**
     * Constructor used for converting data from the repository to
     * Java Object.
     *
     */
    public ErrorEvent()
    {
      // Both constructors use the same fixed source string.
      super("Error Event");
      this.stackTrace = null;
      this.errorMessage = null;
      this.serviceName = null;
    }

    public ErrorEvent(String stackTrace, String errorMessage, String serviceName)
    {
      this();
      this.stackTrace = stackTrace;
      this.errorMessage = errorMessage;
      this.serviceName = serviceName;
    }

    /**
     * getEventData will return all useful data of this event in
     * IData format that is consistent across all the subscribers
     * for such event
     *
     * @return <code>IData</code> containing the event data
     */
    public IData getEventData()
    {
      // A new IData is built on each call, and toString calls this method too.
      IData data = IDataFactory.create();
      IDataCursor cur = data.getCursor();

      // Inserted into an empty IData, the keys come out in the order stackTrace, errorMessage,
      // serviceName.
      cur.insertAfter(STACKTRACE, this.stackTrace);
      cur.insertAfter(ERRORMSG, this.errorMessage);
      cur.insertAfter(SERVICENAME, this.serviceName);

      return data;
    }
    /**
     * Returns the signature of the event, used by subscribers
     * as a first level filter.
     *
     * @return error message
     */
    public String getSignature()
    {
      // Subscribers filter on the message; a null message matches every subscriber.
      return this.errorMessage;
    }
    
    /**
     * String value of event
     */
    public String toString()
    {
      return this.getEventData().toString();
    }
}
