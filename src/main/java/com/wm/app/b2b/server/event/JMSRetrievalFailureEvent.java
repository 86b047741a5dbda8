package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

/**
Represents the failure of a JMS trigger to retrieve or process a message.
@see <a href=BaseEvent.html>com.wm.app.b2b.server.event.BaseEvent</a>
**/
public class JMSRetrievalFailureEvent extends BaseEvent {

  // Sample instance used to register the event type
  public JMSRetrievalFailureEvent() {
    super(new String("sample"));
  }

  /**
  Creates a new JMSRetrievalFailureEvent.
  **/

  public JMSRetrievalFailureEvent( String triggerName, int destinationIndex,
                                  int deliveryCount, Date timeStamp,
                                  Throwable exception,
                                  IData data) {
    super(timeStamp);

    _triggerName = triggerName;
    _destinationIndex = destinationIndex;
    _deliveryCount = deliveryCount;
    _timeStampString = formatDate(timeStamp);
    // A null exception leaves exceptionClass and exceptionMessage null instead of failing.
    if (exception != null) {
      // Class.toString gives "class " followed by the name, for example "class
      // java.lang.Exception".
      _exceptionClass = exception.getClass().toString();
      _exceptionMessage = exception.getLocalizedMessage();
    }
    _data = data;
  }

  public JMSRetrievalFailureEvent( String triggerName, int destinationIndex,
    int deliveryCount, Date timeStamp,
    String exceptionClass,
    String exceptionMessage,
    IData data) {
    // Lets a caller supply the exception class and message as plain strings, for example when no
    // Throwable object is available.
    super(timeStamp);

    _triggerName = triggerName;
    _destinationIndex = destinationIndex;
    _deliveryCount = deliveryCount;
    _timeStampString = formatDate(timeStamp);
    _exceptionClass = exceptionClass;
    _exceptionMessage = exceptionMessage;
    _data = data;
  }

  public String toString() {
    String retval = _triggerName + " "
                  + _destinationIndex + " "
                  + _deliveryCount + " "
                  + _timeStampString + " "
                  + _exceptionClass + " "
                  + _exceptionMessage + " "
                  + _data;

    return retval;
  }

  /**
  Returns the event data for the event, which contains entries for:
  triggerName (String)
  triggerDestinationIndex
  deliveryCount
  time (String)
  exceptionClass (String)
  exceptionMessage (String)
  data (IData)
  **/
  public IData getEventData() {
    // A new IData is built on every call; nothing is cached.
    IData retdata = IDataFactory.create();
    IDataCursor idc = retdata.getCursor();

    IDataUtil.put(idc, "triggerName", _triggerName);
    // Both int values are passed to IDataUtil.put, which takes an Object, so they are stored boxed
    // as Integer objects.
    IDataUtil.put(idc, "triggerDestinationIndex", _destinationIndex);
    IDataUtil.put(idc, "deliveryCount", _deliveryCount);
    IDataUtil.put(idc, "time", _timeStampString);
    IDataUtil.put(idc, "exceptionClass", _exceptionClass);
    IDataUtil.put(idc, "exceptionMessage", _exceptionMessage);
    IDataUtil.put(idc, "data", _data);

    idc.destroy();
    return retdata;
  }

  /**
  Returns the trigger name as the signature.
  **/

  public String getSignature() {
    // Subscribers match on the trigger name.
    return(_triggerName);
  }

  private String _triggerName;
  private int _destinationIndex;
  private int _deliveryCount;
  private String _timeStampString;
  private String _exceptionClass;
  private String _exceptionMessage;
  private IData _data;
}
