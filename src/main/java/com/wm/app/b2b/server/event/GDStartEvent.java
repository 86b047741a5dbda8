package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 Represents a GD start event.
 @see <a href=BaseEvent.html>com.wm.app.b2b.server.event.BaseEvent</a>
**/
public class GDStartEvent extends BaseEvent {

  public String gTimeStamp;
  public String gTID;
  public String gResult;
  public String gSvcName;
  public IData gEventData;


  // Sample instance used to register the event type
  public GDStartEvent() {
	super(new String("sample"));
  }


  /**
   Creates a new GDStartEvent.
   @param timeStamp time of the sendEvent()<br>
   @param tid Thread ID (String)<br>
   @param result Result of the transaction (String)<br>
  **/
  public GDStartEvent(String timeStamp, String tid, String result) {
	// Leaves the service name null, which also makes the signature null.
	this(timeStamp, tid, null, result);
  }


  /**
   Creates a new GDStartEvent.
   @param timeStamp time of the sendEvent()<br>
   @param tid Thread ID (String)<br>
   @param svcName Service name of the GD start (String)
   @param result Result of the transaction (String)
  **/
  public GDStartEvent(String timeStamp, String tid, String svcName, String result) {
	super(timeStamp);
	this.gTimeStamp = timeStamp;
	this.gTID = tid;
	this.gResult = result;
	this.gSvcName = svcName;
	this.gEventData = null;
  }


  public String toString() {
	String retval = this.gTimeStamp + " " + this.gTID + " " 
	+ this.gSvcName + " " + this.gResult;
				 
	return retval;
  }


  /**
   Returns the IData of the GDStartEvent, which contains entries 
   for:
   time (String), TID (String), svcname (String), result (String)
  **/
  public IData getEventData() {
	// Built once and cached; later changes to the public fields are not reflected.
	if (this.gEventData == null) {
	  this.gEventData = IDataFactory.create();
	  IDataCursor c = this.gEventData.getCursor();
	  c.last( );

	  c.insertAfter("time", this.gTimeStamp);
	  c.insertAfter("TID",this.gTID);
	  c.insertAfter("svcname", this.gSvcName);
	  c.insertAfter("result", this.gResult);
	  c.destroy();
	}
	return this.gEventData;
  }

  public String getSignature() {
	// Subscribers match on the service name, so an event built without one has a null signature.
	return gSvcName;
  }
}
