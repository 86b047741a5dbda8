/*
 * Holds one consumed UM event together with its decoded IData payload, type, message id, delivery
 * count, activation id and event description, and exposes them through IMessage. Callers fill the
 * fields through the setters. getValues and getAsData build a new IData from the type, data and
 * msgId keys, and getIDataContainer wraps the payload under MESSAGE_CONTAINER. The persistence and
 * redelivery checks read the wrapped event, so setMessage must be called before them or they throw
 * NullPointerException.
 */
package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.EventDescription;
import com.wm.msg.Header;
import com.wm.msg.IMessage;
import com.wm.util.Values;

/**
 * Implementation of IMessage for UM.
 */ 

public class UMMessage implements IMessage {

  private IData _data;

  private nConsumeEvent _event;

  private String _msgID;

  private String _type;

  private int _deliveryCount;

  private String _activationID;

  public final static String KEY_HDR = "header";
  public final static String KEY_DATA = "data";
  public final static String KEY_TYPE = "type";
  public final static String KEY_CODER = "coder";
  public final static String KEY_DATA_SRC = "dataSource";
  public final static String KEY_MSGID = "msgId";

  public static final String MESSAGE_CONTAINER = "UMMessage";
  
  private EventDescription eventDescription;
  
  
  public UMMessage() { }

  public nConsumeEvent getMessage() {
    return _event;
  }

  public void setMessage(nConsumeEvent event) {
    _event = event;
  }

  public int getDeliveryCount() {
    return _deliveryCount;
  }

  public void setDeliveryCount(int deliveryCount) {
    _deliveryCount = deliveryCount;
  }


  @Override
  public String getMsgID() {    
    return _msgID;
  }

  public String getActivationID() {
    return _activationID;
  }

  public void setActivationID(String activationId) {
    _activationID = activationId;
  }

  @Override
  public Values getValues() {
    return Values.use(getAsData());
  }

  public IData getAsData() {
    // Built anew on each call from the current fields, so an unset type, payload or id appears as
    // a null value.
    Object[][] o = {
        {KEY_TYPE, _type},
        {KEY_DATA, _data},        
        {KEY_MSGID, _msgID}};

    return IDataFactory.create(o);
  }


  public void setMsgID(String msgID) {
    _msgID = msgID;
  }

  @Override
  public Object getData() {
    return _data;
  }

  public IData getIData() {
    return _data;
  }


  /**
   * Return the data wrapped in an IData container of the form
   * <i>
   *  {@link UMMessage#MESSAGE_CONTAINER} : {getData()}
   * </i>
   * @return the container, or null when there is no data
   */
  public IData getIDataContainer() {
    // With no payload, null is returned instead of an empty container.
    if (_data == null)
      return null;

    IData inputs = IDataFactory.create();
    IDataCursor inputsCr = inputs.getCursor();

    inputsCr.insertAfter(MESSAGE_CONTAINER, _data);

    inputsCr.destroy(); 

    return inputs;
  }

  public void setData(Object data) {
    // Any argument that is not an IData throws ClassCastException here; null is stored as is.
    _data = (IData) data;    
  }

  public void setIData(IData data) {
    _data = data;
  }


  public Header getHeader(String name) {
    // The name is ignored and a new empty Header is returned on each call.
    return new com.wm.msg.Header();
  }


  public Header[] getHeaders() {
    // Always a one-element array holding a fresh empty Header.
    return new com.wm.msg.Header[] {new Header()}; 
  }


  @Override
  public String getType() {
    return _type;
  }

  public void setType(String type) {
    _type = type; 
  }

  public boolean isPersistent() {
    return getMessage().isPersistant();
  }

  public boolean isTransient() {
    return getMessage().isTransient();
  }

  public boolean isRedelivered() {
    // An event without a header counts as not redelivered.
    return getMessage().getHeader() != null && getMessage().getHeader().isRedelivered();
  }

	public EventDescription getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(EventDescription eventDescription) {
		this.eventDescription = eventDescription;
	}

}
