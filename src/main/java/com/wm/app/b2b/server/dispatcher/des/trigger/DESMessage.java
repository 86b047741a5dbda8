package com.wm.app.b2b.server.dispatcher.des.trigger;

import com.wm.data.IData;
import com.wm.msg.Header;
import com.wm.msg.IMessage;
import com.wm.util.Values;

public class DESMessage implements IMessage {
	private IData _data;
	private String _eventId;
	private String _messageId;
	private String _type;

	/**
	 * 
	 * @param data    the message content
	 * @param eventId is EventId when wm-message-id is not present
	 * @param messageId is a wm-message-id
	 * @param type    the message type
	 */
	public DESMessage(IData data, String eventId, String messageId, String type) {
		_data = data;
		_eventId = eventId;
		_messageId = messageId;
		_type = type;
	}

	public Header getHeader(String name) {
		return null;
	}

	public Header[] getHeaders() {
		return null;
	}

	@Override
	public String getType() {
		return _type;
	}

	@Override
	public Object getData() {
		return _data;
	}

	/**
	 * The data is fixed at construction; this setter has no effect.
	 */
	public void setData(Object data) {
	}

	/**
	 * WmMessageId on consumed event
	 */
	@Override
	public String getMsgID() {
		return _messageId;
	}

	/**
	 * WmMessageId or Event Id on consumed event.
	 */
	public String getUId() {
		// The message ID is preferred; the event ID is used only when the message ID is null.
		return _messageId != null ? _messageId : _eventId;
	}

	@Override
	public Values getValues() {
		return null;
	}

	public int getDeliveryCount() {
		// Every message reports one delivery and no redelivery, whatever the transport did.
		return 1;
	}

	public IData getIData() {
		return _data;
	}

	public boolean isRedelivered() {
		return false;
	}

}
