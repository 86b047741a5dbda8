/*
 * Publishes IData documents of one document type as digital events over a DES connection alias.
 * The constructor fixes the alias, the document type name and its event description;
 * publishMessage checks the message, the channel name and that the alias is enabled, then send
 * validates the document, encodes it with DigitalEventManager, registers a status observer and
 * emits it. Timing totals are static, so they are shared by every producer, and they grow only
 * after enableProducerStats(true).
 */
package com.wm.app.b2b.server.dispatcher.des.producer;

import com.zallador.events.Event;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.digital.event.services.DigitalEventManager;
import com.wm.app.b2b.server.dispatcher.Dispatcher;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.ResourceUnavailableException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.DESConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.app.b2b.services.ValidationServiceImpl;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.Validator;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;

public class DESProducer 
{
	private DESConnectionAlias _alias;
	private EventDescription _ed = null;
	private NSName _name = null;
	
	private static final boolean _debug = false;
	
	/**
	 * Control whether produced DES messages are validated before being sent.
	 * Validation can be done for every message, only for documents that
	 * request client validation, or not at all.
	 */
	private static final Dispatcher.VALIDATION _validateSetting = Dispatcher.getValidationSetting();
	
	/**
	 * Control how DES message are published. When the default false is used,
	 * then messages are emitted in non-blocking mode. Alternatively, when set
	 * to true, the sending thread may block while emitting.
	 */
	private static final boolean USE_BLOCK_ON_PUB = Config.getBooleanProperty(false, "watt.beta.server.messaging.des.blockOnPublish");
	/**
	 * Static counters hold milliseconds summed over all producers since the last resetTimes call.
	 */
	private static boolean enableStats = false;
	private static long encodeTime = 0;
	private static long sendTime = 0;
	
	/**
	 * Returns the encode total first and the send total second.
	 */
	public static String[] getTimes() {
		return new String[]{String.valueOf(encodeTime),	String.valueOf(sendTime)};
	}
	public static void resetTimes() {
			encodeTime = 0;
			sendTime = 0;
	}
	public static void enableProducerStats(boolean enable) {
		enableStats = enable;
	}
	
	/**
	 * @param alias The connection alias to use for publishing
	 * @param name The name of the document type to publish
	 * @param ed The event description of the document type
	 * @throws MessagingSubsystemException
	 */
	public DESProducer(DESConnectionAlias alias, NSName name, EventDescription ed)
	throws MessagingSubsystemException 
	{
		if ( alias == null )
		{
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "alias");
		}
		
		if ( name == null )
		{
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "ns name");
		}
		
		if ( ed == null )
		{
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "eventDescription");
		}
		
		_alias = alias;
		_name = name;
		_ed = ed;
	}
	
	/**
	 * Publishes a message. If the message is <code>null</code> or there is no
	 * channel name information exception will be thrown.
	 *
	 * @param msg The message to publish
	 * @param publishOnSuccess Ignored
	 * @throws MessagingSubsystemException
	 * @throws ResourceUnavailableException
	 */
	public void publishMessage(IData msg, boolean publishOnSuccess)
			throws MessagingSubsystemException, ResourceUnavailableException {

		if ( msg == null )
		{
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "message");
		}
		
		// The event type name serves as the channel name; it is only checked here and is not
		// passed on to send.
		Name name = _ed.getBrokerEventTypeName();	
			
		if ( name == null )
		{
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "EventDescription: Channel Name");
		}
		
		if ( !_alias.isEnabled() )
		{
			throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_DISABLED, _alias.getName() );
		}

		// Every failure from send, including an invalid document, reaches the caller as a
		// MessagingSubsystemException that carries the alias name; a ResourceUnavailableException
		// only escapes from the disabled-alias check above.
		try {
			send(msg, publishOnSuccess);
		} catch (ResourceUnavailableException rue) {
			throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_SEND, new String[] {_alias.getName(), rue.toString()});
		} catch (Throwable t) {
			throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_SEND, new String[] {_alias.getName(), t.toString()});
		}
	}
	
	private void send(IData msg, boolean publishOnSuccess) 
	throws MessagingSubsystemException, ResourceUnavailableException, InvalidDocumentException
	{
		if ( _name == null )
		{
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "name (in DESProducer.send)");
		}
		
		// Validation runs before encoding, so an invalid document is never encoded or emitted.
		validate(_name, msg);

		Namespace nameSpace = Namespace.current();
		// The node is cast to NSRecord; a node of another kind throws here, and publishMessage
		// wraps that failure as well.
		NSRecord pubRecord = (NSRecord) nameSpace.getNode(_name);
		if ( pubRecord == null )
		{
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "pubRecord (in DESProducer.send)");
		}
		try 
		{
			DigitalEventManager desManager = DigitalEventManager.instance();
			long start	= System.currentTimeMillis();
			Event digitalEvent = desManager.encode(pubRecord, msg);
			// Example: with start at 1000 ms and encoding done at 1012 ms, phase1 is 12.
			long phase1 = System.currentTimeMillis() - start;
			
			// The observer is registered before the event is emitted.
			desManager.registerProducerStatusObserver(digitalEvent);
			
			// emit may block the calling thread, while tryEmit is used in the default non-blocking
			// mode.
			if ( USE_BLOCK_ON_PUB ) {
				desManager.getEventRoutingInstance().emit(digitalEvent);				
			} else {
				desManager.getEventRoutingInstance().tryEmit(digitalEvent);
			}
			// Subtracting phase1 leaves only the emit time; with emit done at 1030 ms, phase2 is
			// 1030 - 1000 - 12 = 18.
			long phase2 = System.currentTimeMillis() - start - phase1;
			if (enableStats) {
				JournalLogger.log(9999, 98, "[DES.PRODUCER.STATS] encode: " + phase1 + ", send: " + phase2);
				encodeTime += phase1;
				sendTime += phase2;
			}
		} 
		catch(Throwable t) {
			Server.logError(t);
			// The error is logged first, then rethrown wrapped with the original as its cause.
			throw new MessagingSubsystemException(t);
		}
	}
	
	protected void validate(NSName pubRecordName, IData msg) throws InvalidDocumentException
	{
		// A null name skips validation silently rather than failing.
		if (pubRecordName == null) {
	      return;
		}
		
		// With NEVER set, no namespace lookup is done at all.
		if (_validateSetting.equals(Dispatcher.VALIDATION.NEVER))
		{
			return;
		}
		
		Namespace nameSpace = Namespace.current();
		NSRecord pubRecord = (NSRecord) nameSpace.getNode(pubRecordName);
		if (pubRecord == null) {
			throw new InvalidDocumentException(DispatchExceptionBundle.class, 
											   DispatchExceptionBundle.NO_PUBRECORD, 
											   "",
											   pubRecordName.getFullName());
		}
		
		// Under PER_DOC, only records that ask for client validation are checked; every other
		// setting apart from NEVER validates each message.
		if (_validateSetting.equals(Dispatcher.VALIDATION.PER_DOC))
		{
			if ( !pubRecord.isClientValidation())
			{
				return;
			}
		}
		
		Validator v = Validator.create(msg, pubRecord);
		v.setNamespace(nameSpace);
		// Validation stops at the first error, so the exception message reports only that one.
		v.setMaximumErrors(1);
		try 
		{
			IData result = v.validate();
			IDataCursor rdc = result.getCursor();
			
			// A result without an isValid entry counts as valid; only an explicit false raises
			// INVALID_DOCUMENT.
			if(rdc.first("isValid") && !IDataUtil.getBoolean(rdc)) {
				Object[] args = new Object[]{pubRecordName,  ValidationServiceImpl.formatResults(result)};
				throw new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.INVALID_DOCUMENT, "", args);
			}
			
			rdc.destroy();
		} 
		catch (WMDocumentException e) 
		{
			// Document parsing problems are logged at debug level only and then surface to the
			// caller as InvalidDocumentException.
			JournalLogger.logDebug(8, 98, e);
			throw new InvalidDocumentException(e);
		}
	}
	
	/**
	 * Nothing to release; kept for callers that close producers.
	 */
	public void close()
	{
	}	

}
