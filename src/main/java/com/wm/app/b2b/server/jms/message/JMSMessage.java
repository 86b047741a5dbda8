/*
 * Holds one decoded JMS message: a coder fills in the document, message id, delivery count,
 * activation id and possibly the raw javax.jms.Message through setters, and callers read them
 * back. getAsData and getValues expose only type, data and message id, while getIDataContainer
 * wraps the data under one key. Header lookups return new empty Header objects.
 */
package com.wm.app.b2b.server.jms.message;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.msg.Header;
import com.wm.msg.IMessage;
import com.wm.util.Values;

import javax.jms.Message;

/**
 * Simple encapsulation of a javax.jms.Message
 */
public class JMSMessage implements IMessage {
	
    private IData _data;
    private Message _message;
    private String _msgID;
    private String _type;
    /**
     * Coders set this to JMSXDeliveryCount when present, 1 for a first delivery, or -1 when
     * redelivered without a count.
     */
    private int _deliveryCount;
    private String _activationID;	
       		
	public static final String KEY_HDR = "header";
	public static final String KEY_DATA = "data";
	public static final String KEY_TYPE = "type";
	public static final String KEY_CODER = "coder";	
	public static final String KEY_DATA_SRC = "dataSource";
   	public static final String KEY_MSGID = "msgId";
	public static final String MESSAGE_CONTAINER = "JMSMessage";
	
	public Message getMessage() {
		return _message;
	}

	public void setMessage(Message message) {
		this._message = message;
	}

	public int getDeliveryCount() {
		return _deliveryCount;
	}

	public void setDeliveryCount(int deliveryCount) {
		this._deliveryCount = deliveryCount;
	}

	public String getMsgID() {
		return _msgID;
	}
	
	public String getActivationID() {
		return _activationID;
	}

	public void setActivationID(String activationId) {
		this._activationID = activationId;
	}

	public Header getHeader(String name){
       return new Header();
	}
	
	public Header[] getHeaders(){
       return new Header[] {new Header()};
	}

	public Values getValues() {
		return Values.use(getAsData());
	}
	
	public IData getAsData() {
		// Null fields appear as null values; delivery count, activation id and the raw message are
		// left out.
		Object[][] entries = {{KEY_TYPE, _type}, {KEY_DATA, _data}, {KEY_MSGID, _msgID}};
		return IDataFactory.create(entries);
	}
	
	public String getType() {
		return _type;
	}
	
	public void setMsgID(String msgID) {
		this._msgID = msgID;
	}

	public Object getData() {
		return _data;
	}
	
	public IData getIData() {
		return _data;
	}
	
	public IData getIDataContainer() {
		// Without data there is nothing to wrap, so null is returned instead of an empty document.
		if (_data == null) {
			return null;
		}
		IData inputs = IDataFactory.create();
		IDataCursor inputsCr = inputs.getCursor();
		inputsCr.insertAfter(MESSAGE_CONTAINER, _data);
		inputsCr.destroy();
		return inputs;
	}
	
	public void setData(Object data) {
		// A non-IData argument throws ClassCastException; null passes.
		this._data = (IData) data;
	}
	
	public void setIData(IData data) {
		this._data = data;
	}
	
	public void setType(String type) {
		this._type = type;
	}
}
