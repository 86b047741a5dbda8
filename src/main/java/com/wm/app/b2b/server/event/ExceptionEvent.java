package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.ErrorInfo;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 Represents an exception event in the server.
 @see <a href=BaseEvent.html>com.wm.app.b2b.server.event.BaseEvent</a>
**/
public class ExceptionEvent extends BaseEvent {
  public ErrorInfo e;
  public String gServiceName;
  public String url;
  public String source;
  public String iface;
  public String binding;
  public IData gIData; // Cached IData


  /** Constructor that is used to obtain a sample event and
      get the class name
  **/
  public ExceptionEvent(){
    super(new String("sample"));
  }

  /**
   Creates a new ExceptionEvent.
   @param ei com.wm.app.b2b.server.ErrorInfo that contains the
          exception details.
   @param sn String service name where the exception occurred.
  **/
  public ExceptionEvent(ErrorInfo ei, String sn ) {
    super(ei);
    e = ei;
    gServiceName = sn;
    gIData = null;
    url = null;
    source = null;
    iface = null;
    binding = null;
  }

  public String toString() {
    // A sample instance has no ErrorInfo, so it prints as an empty string.
    if (e == null) {
      return "";
    }

    String retval=e.getErrorMsg()+ " "+e.getLocalizedMsg()+ " "+e.getErrorType()+" "+
                   e.getService()+ " "+e.getUser()+" "+
                   e.getTime();
    return retval;
  }

  /**
   * Sets the WIDL source, interface and binding for this exception.
   */
  public void setWIDLInfo(String s, String i, String b) {
    source = s;
    iface = i;
    binding = b;
    // Each setter clears the cached IData so the next getEventData call rebuilds it with the new
    // values.
    gIData = null;
  }

  /**
   * Sets the invocation URL for this exception.
   */
  public void setURL(String u) {
    url = u;
    gIData = null;
  }

  /**
   * Sets the service for this exception event.
   */
  public void setService(String s) {
    gServiceName = s;
    gIData = null;
  }

  /**
   Returns the IData of the event, which contains entries for:
   time, error, localizedError, ssnid, threadID, errorType, errorDump,
   user, callStack, pipeline and service, plus url, source, iface and
   binding when set.
  **/
  public IData getEventData() {
    // The map is built once and cached; changes to fields made directly, without a setter, are not
    // reflected until a setter runs.
    if (gIData == null) {
      gIData = IDataFactory.create();
      IDataCursor idc = gIData.getCursor();
      idc.last( );
	  
	  idc.insertAfter("time", e.getTime());
	  idc.insertAfter("error", e.getErrorMsg());
	  idc.insertAfter("localizedError", e.getLocalizedMsg());
	  idc.insertAfter("ssnid", e.getSSNID());
	  idc.insertAfter("threadID", e.getTID());
	  idc.insertAfter("errorType", e.getErrorType());
      idc.insertAfter("errorDump", e.getErrorDump());
      idc.insertAfter("user", e.getUser());
      idc.insertAfter("callStack", e.getCallStack());
      idc.insertAfter("pipeline", e.getPipeline());
      idc.insertAfter("service", gServiceName);
      if (url != null)
        idc.insertAfter("url", url);
      // iface and binding are written only when source is set, even if they alone are not null.
      if (source != null) {
        idc.insertAfter("source", source);
        idc.insertAfter("iface", iface);
        idc.insertAfter("binding", binding);
      }
      idc.destroy();
    }
    return gIData;
  }


 /**
  Returns the service name associated with this exception as the signature.
 **/

  public String getSignature() {
    // Subscribers match on the service name, which setService can replace after construction.
    return gServiceName;
  }
}
