package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 Represents a GD end event.
 @see <a href=BaseEvent.html>com.wm.app.b2b.server.event</a>
**/
public class GDEndEvent extends BaseEvent {

  public String gTimeStamp;
  public String gTID;
  public String gSvcName;
  public String gResult;
  public IData gEventData;


  // Sample instance used to register the event type
  public GDEndEvent() {
    super(new String("sample"));
  }


  /**
   Creates a new GDEndEvent.
   @param timeStamp Time of the sendEvent(). (String)
   @param tid Thread ID (String)
   @param result Result of the transaction
  **/
  public GDEndEvent(String timeStamp, String tid, String result) {
	  // Leaves the service name null; it is kept in gSvcName but not included in toString or the
	  // event data.
	  this(timeStamp, tid, null, result);
  }


  /**
   Creates a new GDEndEvent.
   @param timeStamp Time of the sendEvent(). (String)
   @param tid Thread ID (String)
   @param svcName Service name of the GD end
   @param result Result of the transaction
  **/
  public GDEndEvent(String timeStamp, String tid, String svcName, String result) {
	super(timeStamp);
	this.gTimeStamp = timeStamp;
	this.gTID = tid;
	this.gSvcName = svcName;
	this.gResult = result;
	this.gEventData = null;
  }


  public String toString() {
	return this.gTimeStamp + " " + this.gTID + " " + this.gResult;
  }


  /**
   Returns the event data for the GD end, which contains entries for:
   time (String), TID (String), result (String)
  **/
  public IData getEventData() {
	// Built once and cached; fields are public, so later direct changes are not reflected.
	if (this.gEventData == null) {
	  this.gEventData = IDataFactory.create();
	  IDataCursor c = this.gEventData.getCursor();
	  c.last( );

	  c.insertAfter("time", this.gTimeStamp);
	  c.insertAfter("TID",this.gTID);
	  c.insertAfter("result", this.gResult);
	  c.destroy();
	}
	return this.gEventData;
  }


  /**
   Returns a NULL signature that can only match a NULL signature subscriber.
  **/
  public String getSignature() {
	return null;
  }
}
