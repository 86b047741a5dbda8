package com.wm.app.b2b.server.dispatcher.des.trigger;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.digital.event.services.DigitalEventManager;
import com.wm.app.b2b.server.dispatcher.AbstractExecutionTask;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.dispatcher.um.trigger.WmMessagingProtocolInfoImpl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.TriggerStatTracker;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.IMessage;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

public class DESExecutionTask extends AbstractExecutionTask 
{
  /**
	 * Control whether to allow duplicate detection for DES. The existing support
	 * for duplicate detection can be leveraged, but this should only be
	 * happening when the delivery is reliable (duplicates are possible). The
	 * DESExecutionTask must know if the DESconsumerEvent is reliable prior to
	 * performing this check, hence the default will be to disable this support.
	 */
	private static final boolean ALLOW_DES_DUP_DETECTION = Config.getBooleanProperty(false, "watt.beta.server.messaging.des.allowDuplicateDetection");

	protected DESConsumerEvent _consumerEvent;

	protected DESExecutionTask(ConnectionAlias alias, DESConsumerEvent consumerEvent, String pdtName, Trigger trigger, TriggerOutputControl toc, ControlledTriggerSvcThreadPool threadPool, boolean debugTrace ) throws CommException
	{
		super(alias, pdtName, trigger, toc, threadPool, debugTrace);
		
		if (pdtName == null)
		{
			throw new CommException("Missing required input: pdtName");
		}

		_consumerEvent = consumerEvent;
	}
	
	@Override
	protected void processMessage()
	{
		// A task built with a null consumer event does nothing; the other methods dereference it
		// without a check.
		if (_consumerEvent == null)
		{
			return; // nothing to process.
		}
		super.processMessage();
	}
	
	public ProtocolInfoIf getProtocolInfoIf(DESMessage desMessage)
	{
		return new WmMessagingProtocolInfoImpl(WmMessagingProtocolInfoImpl.SubProtocol.DES, _alias.getName(), _trigger.getName(), _pdtName, desMessage.getDeliveryCount(), null);
	}
	
	@Override
	protected IMessage preprocess() throws ISRuntimeException, MessagingCoderException {	
		boolean status = true;
		IData data = null;

		NSName pdt = NSName.create(_pdtName);
		NSNode node = Namespace.current().getNode(pdt);

		//Decode incoming Digital Event
		try 
		{
			DigitalEventManager desManager = DigitalEventManager.instance();
			// The node is cast to NSRecord without a type or null check; any decode problem,
			// including a failed cast, becomes a MessagingCoderException.
			data = desManager.decode(_consumerEvent.getEvent(), (NSRecord)node);
		} 
		catch (Exception ex) 
		{
			throw new MessagingCoderException(ex);
		}

		DESMessage desMessage = new DESMessage(data, _consumerEvent.getEventId(), _consumerEvent.getMessageId(), _pdtName);

		// setup must see the message before the duplicate check runs.
		setup(desMessage);

		// check if the message has been previously processed
		/*
		 * Only perform this duplicate detection when desired and we know the 
		 * delivery is reliable so that duplicates are possible.
		 */
		if (_consumerEvent.isReliable() && ALLOW_DES_DUP_DETECTION) {
  		// Duplicate checking needs reliable delivery, because only then can a message come again;
  		// it also has to be turned on by the property, which is off by default.
  		status = checkForDuplicates(desMessage, _consumerEvent.isRedelivered());
		}
		
		// return the processed message if it was successfully processed and was not a duplicate message
		if ( status )
			return desMessage; 
		// Returning null means the message is a duplicate and should not be processed.
		return null;
	}
	
	

	@Override
	protected void postprocess(IMessage message, boolean success, boolean ack) throws Exception {
		if (success) {
			// In-doubt history is updated only for successful runs, and before the ack or rollback
			// is sent.
			completeInDoubtResolver(message, ack);
		}
		
		// Auto-acked events are not ACKed or rolled back here, and the ACK and ROLLBACK stats are
		// not incremented for them.
		if ( !_consumerEvent.isAutoAck() )
		{
			if ( ack )
			{
				_consumerEvent.ack();
				_stats.increment(TriggerStatTracker.Type.ACK);
				if (_debugTrace) JournalLogger.logDebugPlus(2, 45, 153, _trigger.getName());
			}
			else
			{
				_consumerEvent.rollback();
				_stats.increment(TriggerStatTracker.Type.ROLLBACK);
				JournalLogger.log(46, 153, _trigger.getName());
			}
		}
	}
	
	private void completeInDoubtResolver(IMessage message, boolean ack) {
		// History entries are touched only for a non-null message on a persistent delivery whose
		// trigger has in-doubt detection with history. Errors are logged and swallowed so that the
		// later ack or rollback still runs.
		if ((message != null) && _trigger.getInDoubtDetection() && _trigger.getResolveWithHistory() && isPersistent()) {
			if (ack) {
				try {
					ackInDoubtResolver(message);
				} catch (Exception ex) {
					JournalLogger.logError(84, 153, ex);
				}
			} else {
				try {
					removeInDoubtResolverEntry(message);
				} catch (Exception ex) {
					JournalLogger.logError(85, 153, ex);
				}
			}
		}
	}

	/**
	 * Determine whether to suspend on error.  
	 * 
	 */
	public static boolean isSuspendOnError() {
		return _preprocessingSuspendOnError;
	}

	@Override
	protected boolean isPersistent()
	{
		// Only reliable delivery counts as persistent, which drives in-doubt history handling.
		return _consumerEvent.isReliable();
	}

}
