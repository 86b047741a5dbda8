package com.wm.app.b2b.server.dispatcher.des.trigger;

import com.zallador.events.Event;
import com.zallador.events.common.EventException;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.ReceiveInfo;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.util.Config;

public class DESConsumerEvent 
{

	private Event _event;
	private ReceiveInfo _receiveInfo;

	/**
	 * Control whether to support auto-ack of unreliable messages. If set to 
	 * <code>true</code> then unreliable messages are not ack'ed or rolled
	 * back by this client. If set to <code>false</code> then the auto-ack
	 * functionality will not be available.
	 */
	private static final boolean USE_AUTO_ACK = Config.getBooleanProperty(false, "watt.beta.server.messaging.des.autoAck");

	/**
	 * A flag to indicate if auto-ack should be used. The value is based on
	 * the USE_AUTO_ACK setting and the value of the 'reliable' flag within
	 * the ReceiveInfo object. When USE_AUTO_ACK is set to <code>true</code>
	 * and the message is not reliable, the flag is set to indicate that the
	 * client does not (and need not) call into the DeliveryCompleteHandler
	 * for ACK/ROLLBACK.
	 */
	private boolean _autoAck;
	private DeliveryCompleteHandler _deliveryCompleteHandler;

	public DESConsumerEvent(Event event, ReceiveInfo receiveInfo, DeliveryCompleteHandler deliveryCompleteHandler) throws MessagingSubsystemException
	{
		if (event == null) throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "DESConsumerEvent event");
		if (receiveInfo  == null) throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "DESConsumerEvent receiveInfo");
		if (deliveryCompleteHandler  == null) throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "DESConsumerEvent deliveryCompleteHandler");
			
		_event = event;
		_receiveInfo = receiveInfo;
		_deliveryCompleteHandler = deliveryCompleteHandler;
		_autoAck = false;
		// Auto-ack applies only to unreliable deliveries and only when the property is on;
		// reliable messages always need an explicit ack or rollback.
		if (USE_AUTO_ACK && !receiveInfo.isReliable()) {
			_autoAck = true;
		}
	}

	public Event getEvent() {
		return _event;
	}

	/**
	 * Returns null when the event id cannot be read.
	 */
	public String getEventId() {
		String eventId = null;
		try {
			eventId = _event.getEventId();
		} catch(EventException ex) {
			//return null
		}
		return eventId;
	}
	
	/**
	 * Any failure reading the message id, not only EventException, yields null.
	 */
	public String getMessageId() {
		String messageId = null;
		try {
			messageId = _receiveInfo.getMessageId();
		} catch (Throwable t) {
			//return null
		}
		return messageId;
	}

	public int getRedeliveryCount() {
	  return _receiveInfo.getRedeliveryCount();
	}
	
	public boolean isRedelivered() { return _receiveInfo.isRedelivered(); }

	public boolean isReliable() { return _receiveInfo.isReliable(); }
	
	public boolean isAutoAck() {
		return _autoAck;
	}

	/**
	 * Each of ack and rollback calls the handler directly; nothing here stops both, or either one
	 * twice, from being called.
	 */
	public void ack() {
		_deliveryCompleteHandler.onSuccess();
	}

	/**
	 * Rollback reports failure to the handler with no cause attached.
	 */
	public void rollback() {
		_deliveryCompleteHandler.onFailure(null);
	}
}
