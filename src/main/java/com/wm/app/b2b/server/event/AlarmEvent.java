/*
 * Describes an alarm the server detected as a timestamp, service name, session ID and message, all
 * public strings. toString joins them with spaces, and getEventData exposes them as an IData built
 * once and then reused. The message is the signature that subscriber filters match against.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Date;

/**
 *
 * <code>AlarmEvent</code> will be queued whenever the server detects
 * alarm conditions.
 *
 */
public class AlarmEvent extends BaseEvent
{

    public String gTimeStamp;	// 0
    public String gServiceName;	// 1
    public String gSessionID;	// 2
    public String gMsg;  	// 3

    private IData gEventData;

    public AlarmEvent()
    {
	// The no-argument form passes the placeholder "sample" as the event source and leaves every
	// field null.
	super(new String("sample"));
	// no-op
    }

    public AlarmEvent(Date timeStamp, String svcname,
		      String ssnid, String msg)
    {
	super(timeStamp);

	// The Date stays as the event source, and the field keeps its text in the shared yyyy/MM/dd
	// HH:mm:ss.SS format.
	gTimeStamp = formatDate(timeStamp);
	gServiceName  = svcname;
	gSessionID = ssnid;
	gMsg = msg;
    }


    public String toString()
    {
	String retval = gTimeStamp + " " + gServiceName + " " + gSessionID
		        + " " + gMsg;
	return retval;
    }


    public IData getEventData()
    {
	// Built only on the first call and cached, so public fields changed afterwards do not appear
	// in the returned IData.
	if (gEventData == null) {
            gEventData = IDataFactory.create();
	    IDataCursor c = gEventData.getCursor();
	    c.last();
	    c.insertAfter("time", gTimeStamp);
	    c.insertAfter("service", gServiceName);
	    c.insertAfter("sessionID", gSessionID);
	    c.insertAfter("msg", gMsg);
	    c.destroy();
	}
        return gEventData;
    }

    public String getSignature()
    {
	return gMsg;
    }
}
