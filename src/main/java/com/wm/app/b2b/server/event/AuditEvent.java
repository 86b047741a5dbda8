/*
 * Describes one audited service call: timestamp, TID, service, session, result, user name and the
 * pipeline as encoded bytes. getIData decodes those bytes on demand and caches the result.
 * getEventData builds and caches a keyed IData for subscribers that carries the decoded pipeline.
 * The service name is the signature that filters match against.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;

/**
 *
 * <code>AuditEvent</code> is the event that will be used to
 * queue audit activity.
 *
 */
public class AuditEvent extends BaseEvent
{

    public String gTimeStamp;	// 0
    public int gTID;            // 1
    public String gServiceName; // 2
    public String gSessionID;   // 3
    public byte[] gData;        // 4
    public String gResult;      // 5
    public String gUserName;     // 6
    // 7
    public IData gIData;
    // 8
    public IData gEventData;

    public AuditEvent()
    {
	super(new String("sample"));
	// Nothing to do
    }

    public AuditEvent(String timeStamp, int tid, String svcname,
		      String ssnid, byte[] data, String result,
		      String userName)
    {
	// The timestamp string also serves as the event source.
	super(timeStamp);
	gTimeStamp = timeStamp;
	gTID = tid;
	gServiceName  = svcname;
	gSessionID = ssnid;
	gData = data;
	gResult = result;
	gUserName = userName;
	// Both caches start empty so the first getIData or getEventData call fills them.
	gIData = null;
	gEventData = null;
    }


    public String toString()
    {
	// Calling getIData here may trigger the binary decode as a side effect of building the string.
	String retval = gTimeStamp + " " + gTID + " " + gServiceName + " "
			+ "<<<" + getIData() + ">>> " + gResult;
	return retval;
    }

    public IData getIData()
    {
	// Without encoded bytes there is no pipeline, so null comes back and nothing is decoded.
	if (gData == null) return null;

	if (gIData == null) {
	    try {
	    	// decode the pipeline lazily; a failed decode leaves gIData null
		IDataBinCoder idbc = new IDataBinCoder();
		gIData = idbc.decode(new ByteArrayInputStream(gData));
	    } catch (Exception e) {
		// Because a failure stores null, every later call tries the decode again instead of
		// remembering the failure.
		gIData = null;
	    }
	}
	return gIData;
    }

    public IData getEventData()
    {
	if (gEventData == null) {
            gEventData = IDataFactory.create();
	    IDataCursor c = gEventData.getCursor();
	    c.last();
	    c.insertAfter("time", gTimeStamp);
	    // The TID is stored as decimal text, so 42 becomes "42".
	    c.insertAfter("TID", new Integer(gTID).toString());
	    c.insertAfter("service", gServiceName);
	    c.insertAfter("sessionID", gSessionID);
	    c.insertAfter("result", gResult);
	    // use IData instead of byte[] so subscribers get the
	    // pipeline without decoding it themselves
	    c.insertAfter("pipeline", getIData());
	    c.insertAfter("userName", gUserName);
	    c.destroy();
	}
        return gEventData;
    }

    public String getSignature()
    {
	// Filters therefore select audit events by service name.
	return gServiceName;
    }

}
