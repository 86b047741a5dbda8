package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

/**
Represents the delivery failure of a JMS CSQ item to its destination.
@see <a href=BaseEvent.html>com.wm.app.b2b.server.event.BaseEvent</a>
**/
public class JMSDeliveryFailureEvent extends BaseEvent {

  // Sample instance used to register the event type
  public JMSDeliveryFailureEvent() {
    super(new String("sample"));
  }

  /**
  Creates a new JMSDeliveryFailureEvent.
  **/

  public JMSDeliveryFailureEvent(String aliasName, String destinationName, String destinationType,
                                  Date timeStamp,
                                  Throwable exception,
                                  IData data) {
    super(timeStamp);

    _aliasName = aliasName;
    _destinationName = destinationName;
    _destinationType = destinationType;
    // The timestamp is formatted once here, so toString and the event data share the same text.
    _timeStampString = formatDate(timeStamp);
    _exception = exception;
    _data = data;
  }

  public String toString() {
    String retval = _aliasName + " "
                  + _destinationName + " "
                  + _destinationType + " "
                  + _timeStampString + " "
                  + _exception + " "
                  + _data;

    return retval;
  }

  /**
  Returns the event data for the event, which contains entries for:
  connectionAliasName (String)
  destinationName (String)
  destinationType (String)
  time (String)
  exceptionMessage (String)
  data (IData)
  **/
  public IData getEventData() {
    // A new IData is built on every call; nothing is cached.
    IData retdata = IDataFactory.create();
    IDataCursor idc = retdata.getCursor();

    IDataUtil.put(idc, "connectionAliasName", _aliasName);
    IDataUtil.put(idc, "destinationName", _destinationName);
    IDataUtil.put(idc, "destinationType", _destinationType);
    IDataUtil.put(idc, "time", _timeStampString);
    // The exception must not be null here, or building the data throws a NullPointerException.
    IDataUtil.put(idc, "exceptionMessage", _exception.toString());
    IDataUtil.put(idc, "data", _data);

    idc.destroy();
    return retdata;
  }

  /**
  Returns the connection alias name as the signature.
  **/

  public String getSignature() {
    // Subscribers match on the connection alias name.
    return(_aliasName);
  }

  private String _aliasName;
  private String _destinationName;
  private String _destinationType;
  private String _timeStampString;
  private Throwable _exception;
  private IData _data;
}
