package com.wm.app.b2b.server.dispatcher.um.producer;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nConstants;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nRequestTimedOutException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionNotConnectedException;
import com.pcbsys.nirvana.client.nSessionPausedException;
import com.pcbsys.nirvana.client.nTransaction;
import com.pcbsys.nirvana.client.nTransactionAttributes;
import com.pcbsys.nirvana.client.nTransactionException;
import com.pcbsys.nirvana.client.nTransactionFactory;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.Dispatcher;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.ResourceUnavailableException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessageCoder;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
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

import java.util.Vector;

/**
 * Producer supports the sending of data to the Universal Messaging Server.
 */
public class Producer {
	private UMConnectionAlias _alias = null;
	private EventDescription _ed = null;
	private NSName _name = null;

	private static final boolean _debug = false;
	private final static Dispatcher.VALIDATION _validateSetting = Dispatcher.getValidationSetting();
	private final static RuntimeConfiguration _rt = DispatchFacade.getRuntimeConfiguration();

	
    // Number of retries a tx.commit() should occur after unable to commit since a transient failure.
	// The retry is made only when tx.commit() fails because the session is not connected or the request timed out.
    public static final String TXCOMMITRETRYCOUNT = "watt.server.um.producer.transaction.commitRetryCount";
    
	/**
	 * Values below 1, including the default of 0, turn retrying off (0). Values above 9 are capped
	 * at 9. For example, 12 becomes 9 and 3 stays 3.
	 */
	private final static int txCommitRetryCount = getIntegerInRange( Config.getPositiveIntProperty( 0, TXCOMMITRETRYCOUNT), 1,9); 
	/**
	 * This is the client's wait time for one request. It is the unit for both the transaction
	 * timeout and the retry budget in commitRetry.
	 */
	private final static int clientTimeout = (int) nConstants.getEVENTWAIT(); // time of a post cmd. 
	/**
	 * With retries enabled, the transaction must outlive the first commit plus every retry, so its
	 * timeout is clientTimeout * (retries + 1). For example, with a 5000 ms wait and 2 retries it
	 * is 15000 ms. With retries off, the fixed 1000 is used.
	 */
	int txTimeout = (txCommitRetryCount == 0 ? 1000 : (clientTimeout * (txCommitRetryCount + 1))); // timeout of tx.commit() if commit is not called within this time ,1000 is default value.
	

	
	/**
	 * Instantiate a Producer with the given UMConnectionAlias, NSName,
	 * and EventDescription parameters.
	 * @param alias the UMConnectionAlias of the connection the Producer should use.
	 * @param name the NSName of the document the Producer should use.
	 * @param ed the EventDescription the Producer should use.
	 * @throws MessagingSubsystemException
	 * @see UMConnectionAlias
	 * @see EventDescription
	 */
	public Producer(UMConnectionAlias alias, NSName name, EventDescription ed)
		throws MessagingSubsystemException {
		if (alias == null) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "alias");
		}
		if (name == null) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "ns name");
		}
		if (ed == null) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "eventDescription");
		}
		_alias = alias;
		_name = name;
		_ed = ed;
	}

	/**
	 * Instantiates a Producer with the specified UMConnectionAlias.
	 * @param alias the UMConnectionAlias of the connection the Producer should use.
	 * @throws MessagingSubsystemException
	 * @see UMConnectionAlias
	 */
	public Producer(UMConnectionAlias alias) throws MessagingSubsystemException {
		if (alias == null) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "alias");
		}
		_alias = alias;
	}

	/**
	 * Instantiates a Producer with the specified UMConnectionAlias name. 
	 * @param aliasName the Name of the UMConnectionAlias the Producer should use.
	 * @throws MessagingSubsystemException
	 * @see UMConnectionAlias
	 */
	public Producer(String aliasName) throws MessagingSubsystemException {
		if (aliasName == null  ||  aliasName.length() < 1 ) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}
		_alias = _rt.getUMConnectionAlias(aliasName);
	}

	/**
	 * Sends a message to the UMConnectionAlias with the message id specified.
	 * @param msg an IData containing the message to send
	 * @param msgId a String with the message id of the message to send
	 * @param publishOnSuccess a boolean specifying whether or not to publish on 
	 *	success
	 * @throws MessagingSubsystemException
	 * @throws ResourceUnavailableException
	 */
	public void publishMessage(IData msg, String msgId, boolean publishOnSuccess)
		throws MessagingSubsystemException, ResourceUnavailableException {
		this.publishMessage( _ed, msg, msgId, _alias.getDefaultClientID(), null, publishOnSuccess, _alias.useCSQ());
	}

	/**
	 * Sends a message to the UMConnectionAlias with the message id,
	 * tag and source id specified.
	 * @param msg an IData containing the message to send
	 * @param msgId a String with the message id of the message to send
	 * @param tag a String with the tag of the message to send
	 * @param publishOnSuccess a boolean specifying whether or not to publish on
	 *	success
	 * @throws MessagingSubsystemException
	 * @throws ResourceUnavailableException
	 */
	public void publishMessage(IData msg, String msgId, String tag, boolean publishOnSuccess) 
		throws MessagingSubsystemException, ResourceUnavailableException {
		this.publishMessage(	_ed, 
								msg,
								msgId, 
								_alias.getDefaultClientID(),
								tag, 
								publishOnSuccess,
								_alias.useCSQ()
			);
	}

	/**
	 * Publish message with the message id and source id specified.
	 *
	 * @param ed
	 * @param msg
	 * @param msgId
	 * @param pubId
	 * @param tag
	 * @param publishOnSuccess
	 * @param useCSQ
	 * @throws MessagingSubsystemException
	 * @throws ResourceUnavailableException
	 */
	public void publishMessage(EventDescription ed, IData msg, String msgId, String pubId, String tag, boolean publishOnSuccess, boolean useCSQ)
		throws MessagingSubsystemException, ResourceUnavailableException {
		if (ed == null) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "eventDescription");
		}
		if (msg == null) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "message");
		}
		Name name = ed.getBrokerEventTypeName();
		if (name == null) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "EventDescription: Channel Name");
		}
		String channelName = name.toString();
		// Storage type 1 marks a guaranteed document. Any other value is published as volatile.
		boolean isGuaranteed = (ed.getStorageType() == 1);
		
		if (useCSQ  &&  isGuaranteed ) {
			ClientSideQueue csq = _alias.getOutboundCSQ();
			if (csq == null) {
				throw new MessagingSubsystemException(MessagingBundle.NO_CSQ_FOUND, _alias.getName());
			}
			// A disabled alias with a CSQ does not fail the call. The message is stored to be
			// forwarded later.
			if (_alias.isEnabled() == false) {
				try {
					csq.persist(ed, msg, msgId, pubId, tag);
				} catch( Exception ex ) {
					throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
				}
			} else {
				// this alias is enabled, but is the CSQ drained ?
				if (csq.storeIsDrained() == false) {
					try {
						csq.persist(ed, msg, msgId, pubId, tag);
					} catch( Exception ex ) {
						throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());				
					}
				} else {
					// CSQ is drained, send this message (bypass CSQ)
					try {
						send(	_alias, channelName, 
									isGuaranteed, ed.getTimeToLive(), msg, 
									msgId, pubId, null, tag, publishOnSuccess, false);
					} catch( ResourceUnavailableException rue ) {
						// runtime state may have changed for the alias between the time we started the send
						// and now, persist to the CSQ
						try {
							csq.persist(ed, msg, msgId, pubId, tag);
						} catch( Exception ex ) {
							throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());				
						}
					} catch( Exception ex ) {
						throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_SEND, new String[] {_alias.getName(), ex.toString()});
					}
				}
			}
		} else {
			// CSQ is NOT being used, bypass it and send directly

			if (_alias.isEnabled() == false) {
				throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_DISABLED, _alias.getName() );				
			}

			int publishWaitTime = _alias.getPublishWaitTime();
			if (_alias.canSend(publishWaitTime) == false) {
				throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_NOT_CONNECTED, _alias.getName() );
			}

			try {
				send(	_alias, channelName, 
						isGuaranteed, ed.getTimeToLive(), msg, 
						msgId, pubId, null, tag, publishOnSuccess, false);
			} catch( ResourceUnavailableException rue ) {
				// publishWaitTime not set in alias (0 or -1), so simply throw the exception back to the caller
				if (publishWaitTime <= 0) {
					throw rue;
				}
				if (_alias.canSend(publishWaitTime ) == false ) {
					// still no connection, throw the exception back to the caller
					throw rue;
				} 
				try {
					send(_alias, channelName, 
							isGuaranteed, ed.getTimeToLive(), msg,
							msgId, pubId, null, tag, publishOnSuccess, false);
				} catch( ResourceUnavailableException rue2 ) {
					throw rue2;
				} catch( Exception ex ) {
					throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_SEND, new String[] {_alias.getName(), ex.toString()});
				}
			} catch( Throwable t ) {
				throw new MessagingSubsystemException( MessagingBundle.UNABLE_TO_SEND, new String[] { _alias.getName(), t.toString() } );
			}
		}
	}

	/**
	 * Deliver a message to the specified destination id, with the message id specified.
	 *
	 * @param destId  -- the id of the specific subscriber we want to send this message to.
	 * 					 publishing client will only get this message if it is still subscribed
	 * 					 from the client id to the channel it was originally published as and has 
	 * 					 setup a wmDeliverSubscriber response to invoke the service on 
	 * 					 reciept of the delivered message.
	 * 
	 * @param msg
	 * @param msgId
	 * @param tag
	 * @param publishOnSuccess
	 * @throws MessagingSubsystemException
	 * @throws ResourceUnavailableException
	 */
	public void deliverMessage(String destId, IData msg, String msgId, String tag, boolean publishOnSuccess)
		throws MessagingSubsystemException, ResourceUnavailableException {
		this.deliverMessage(
						destId, 
						_ed, 
						msg, 
						msgId, 
						_alias.getDefaultClientID(), 
						tag, 
						publishOnSuccess, 
						_alias.useCSQ()
		);
	}

	/**
	 * Deliver a message to the specified destination id, with the message id and source id 
	 * specified via the paramaters.
	 *
	 * @param destId -- the id of the specific subscriber we want to send this message to.
	 * 				    publishing client will only get this message if it is still subscribed
	 * 					from the client id to the channel it was originally published as and has 
	 * 					setup a wmDeliverSubscriber response to invoke the service on 
	 * 					reciept of the delivered message.
	 * 
	 * @param ed
	 * @param msg
	 * @param msgId
	 * @param pubId
	 * @param tag
	 * @param publishOnSuccess
	 * @param useCSQ
	 * @throws MessagingSubsystemException
	 * @throws ResourceUnavailableException
	 */
	public void deliverMessage(String destId, EventDescription ed, IData msg, String msgId, String pubId, String tag, boolean publishOnSuccess, boolean useCSQ)
		throws MessagingSubsystemException, ResourceUnavailableException {
		if (destId == null) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "destId");
		}
		if (msg == null) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "message");
		}
		Name name = (ed != null) ? ed.getBrokerEventTypeName() : null;
		if (name == null) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "EventDescription: Channel Name");
		}
		String channelName = name.toString();
		// Without an event description, the message is volatile and has no time to live.
		boolean isGuaranteed = false;
		int ttl = 0;
		if (ed != null) {
			isGuaranteed = (ed.getStorageType() == 1);
			ttl = ed.getTimeToLive();
		}
		
		// Only guaranteed documents use the queue. The direct path below passes true so the
		// subscriber name is set on the event.
		if (useCSQ  &&  isGuaranteed ) {
			ClientSideQueue csq = _alias.getOutboundCSQ();
			if (csq == null) {
				throw new MessagingSubsystemException(MessagingBundle.NO_CSQ_FOUND, _alias.getName());
			}
			if (_alias.isEnabled() == false) {
				try {
					csq.persist(ed, msg, msgId, pubId, destId, tag);
				} catch( Exception ex ) {
					throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
				}
			} else {
				// this alias is enabled, but is the CSQ drained ?
				if (csq.storeIsDrained() == false) {
					try {
						csq.persist(ed, msg, msgId, pubId, destId, tag);
					} catch( Exception ex ) {
						throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());				
					}
				} else {
					// CSQ is drained, send this message (bypass CSQ)
					try {
						send(	_alias, channelName, 
									isGuaranteed, ttl, msg, 
									msgId, pubId, destId, tag, publishOnSuccess, true);
					} catch( ResourceUnavailableException rue ) {
						// runtime state may have changed for the alias between the time we started the send
						// and now, persist to the CSQ
						try {
							csq.persist(ed, msg, msgId, pubId, destId, tag);
						} catch( Exception ex ) {
							throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());				
						}
					} catch( Exception ex ) {
						throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_SEND, new String[] {_alias.getName(), ex.toString()});
					}
				}
			}
		} else {
			// CSQ is NOT being used, bypass it and send directly

			if (_alias.isEnabled() == false) {
				throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_DISABLED, _alias.getName() );				
			}

			int publishWaitTime = _alias.getPublishWaitTime();
			if (_alias.canSend(publishWaitTime) == false) {
				throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_NOT_CONNECTED, _alias.getName() );
			}

			try {
				send(	_alias, channelName, 
						isGuaranteed, ttl, msg, 
						msgId, pubId, destId, tag, publishOnSuccess, true);
			} catch( ResourceUnavailableException rue ) {
				// publishWaitTime not set in alias (0 or -1), so simply throw the exception back to the caller
				if (publishWaitTime <= 0) {
					throw rue;
				}
				if (_alias.canSend(publishWaitTime ) == false ) {
					// still no connection, throw the exception back to the caller
					throw rue;
				} 
				try {
					send(	_alias, channelName, 
							isGuaranteed, ttl, msg,
							msgId, pubId, destId, tag, publishOnSuccess, true);
				} catch( ResourceUnavailableException rue2 ) {
					throw rue2;
				} catch( Exception ex ) {
					throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_SEND, new String[] {_alias.getName(), ex.toString()});
				}
			} catch( Throwable t ) {
				throw new MessagingSubsystemException( MessagingBundle.UNABLE_TO_SEND, new String[] { _alias.getName(), t.toString() } );
			}
		}
	}

	/**
	 * Deliver a message to the request/reply channel of the specified destination id,
	 * with the message id specified.
	 * @param destId -- the id of the specific subscriber we want to send this message to. 
	 * 					the publishing client will only get this message if it is still 
	 * 					subscribed from the client id to the channel it was originally 
	 * 					published as and has setup a wmDeliverSubscriber response to 
	 * 					invoke the service on reciept of the delivered message.
	 * 
	 * @param msg
	 * @param msgId
	 * @param tag
	 * @param publishOnSuccess
	 */
	public void deliverMessageToRequestReplyChannel(String destId, IData msg, String msgId, String tag, boolean publishOnSuccess)
		throws MessagingSubsystemException, ResourceUnavailableException {
		if (destId == null) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "destId");
		}
		if (msg == null) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "message");
		}
		String channelName = "wm/is/" + destId;

		boolean isGuaranteed = false;
		int ttl = 0;
	
		if (_alias.isEnabled() == false) {
			throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_DISABLED, _alias.getName() );				
		}

		int publishWaitTime = _alias.getPublishWaitTime();
		if (_alias.canSend(publishWaitTime) == false) {
			throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_NOT_CONNECTED, _alias.getName() );
		}

		// Passes false, so no subscriber name is set. The channel itself selects the recipient.
		try {
			send(	_alias, channelName, 
					isGuaranteed, ttl, msg, 
					msgId, _alias.getDefaultClientID(), destId, tag, publishOnSuccess, false);
		} catch( ResourceUnavailableException rue ) {
			// publishWaitTime not set in alias (0 or -1), so simply throw the exception back to the caller
			if (publishWaitTime <= 0) {
				throw rue;
			}
			if (_alias.canSend(publishWaitTime ) == false ) {
				// still no connection, throw the exception back to the caller
				throw rue;
			} 
			try {
				send(	_alias, channelName, 
						isGuaranteed, ttl, msg,
						msgId, _alias.getDefaultClientID(), destId, tag, publishOnSuccess, false);
			} catch( ResourceUnavailableException rue2 ) {
				throw rue2;
			} catch( Exception ex ) {
				throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_SEND, new String[] {_alias.getName(), ex.toString()});
			}
		} catch( Throwable t ) {
			throw new MessagingSubsystemException( MessagingBundle.UNABLE_TO_SEND, new String[] { _alias.getName(), t.toString() } );
		}

	}
	
	/**
	 * Sends a message to the UMConnectionAlias.
	 * @param alias
	 * @param channelName
	 * @param isGuaranteed
	 * @param ttl
	 * @param msg
	 * @param msgId
	 * @param pubId
	 * @param destId
	 * @param tag
	 * @param publishOnSuccess
	 * @param deliverToDestId
	 * @throws MessagingSubsystemException
	 * @throws ResourceUnavailableException
	 * @throws InvalidDocumentException
	 */
	protected void send(UMConnectionAlias alias, String channelName, boolean isGuaranteed, int ttl, IData msg, String msgId, String pubId, String destId, String tag, boolean publishOnSuccess, boolean deliverToDestId)
		throws MessagingSubsystemException, ResourceUnavailableException, InvalidDocumentException {
			validate(_name, msg);
			MessageCoder coder;
			// The coder comes from the producer's own document type when it has one. Otherwise it
			// comes from the document type mapped to the channel name, or it is a default coder
			// when there is no alias.
			if (_name != null) {
				Namespace nameSpace = Namespace.current();
				NSRecord pubRecord = (NSRecord)nameSpace.getNode(_name);
				coder = MessageCoder.createMessageCoder(pubRecord);
			} else {
				if(alias == null) {
					coder = MessageCoder.createMessageCoder();
				} else {
			   	NSRecord pubRecord = alias.channelNameToDocType(alias.formatChannelName(channelName));
			   	coder = MessageCoder.createMessageCoder(pubRecord);
				}
			}
			nConsumeEvent evt = coder.encode(msg, msgId, pubId, destId, tag);
			evt.setPersistant(isGuaranteed);
			
			// Setting the subscriber name limits delivery to that one subscriber. A failure while
			// setting it is ignored, and the event still goes to the channel.
			if (deliverToDestId) {
				// Here we need to deliver it only to the correspondent Subscriber(destId)
				if (null != destId) {
					try {
						// Just in case UM is case sensitive, we are going to save destID down in lowercase.
						evt.setSubscriberName(destId.toLowerCase().getBytes());
					} catch (Throwable t) {
					}
				}
			}
			// The TTL is given in seconds and the event takes milliseconds, so 30 becomes 30000. A
			// value of 0 or less leaves the event's own TTL unchanged.
			if (ttl > 0) {
				evt.setTTL(ttl * 1000);
			}

			// Publish-on-success events are only handed to the manager here. Nothing reaches the
			// channel until the manager publishes them.
			if (publishOnSuccess) {
				PublishOnSuccessManager.getInstance().addEvent(evt, alias.getName(), channelName);
			} else {
				nSession session = alias.getProducerSession();
				nChannel channel = _alias.lookupChannel(session, channelName);
				if (isGuaranteed) {
					sendGuaranteed(channel, evt);
				} else {
					sendVolatile(channel, evt);
				}
			}
	}

	/**
	 * Validate a document.
	 * @param pubRecordName the NSName of the document to validate
	 * @param msg an IData containing the document to validate 
	 * @throws InvalidDocumentException
	 */
	protected void validate(NSName pubRecordName, IData msg) 
		throws InvalidDocumentException {

		if (pubRecordName == null) {
			return;
		}
		
		if (_validateSetting.equals(Dispatcher.VALIDATION.NEVER)) {
			return;
		}
		
		Namespace nameSpace = Namespace.current();
		NSRecord pubRecord;
		pubRecord = (NSRecord)nameSpace.getNode(pubRecordName);
		if (pubRecord == null) {
			throw new InvalidDocumentException( DispatchExceptionBundle.class,
								   DispatchExceptionBundle.NO_PUBRECORD,
								   "",
								   pubRecordName.getFullName() 
				);
		}
		
		if (_validateSetting.equals(Dispatcher.VALIDATION.PER_DOC) && 
			!pubRecord.isClientValidation())
			return;
			
		Validator validator = Validator.create(msg, pubRecord);
		validator.setNamespace(nameSpace);
	
		// Stops at the first error, so the exception reports a single problem.
		validator.setMaximumErrors(1);
		try {
			IData result = validator.validate();
			IDataCursor rdc = result.getCursor();
			// A result without an isValid entry counts as valid.
			if (rdc.first("isValid")) {
				boolean isValid = IDataUtil.getBoolean(rdc);
				if (!isValid) {
					Object args[] = {pubRecordName, ValidationServiceImpl.formatResults(result)};
					throw new InvalidDocumentException(DispatchExceptionBundle.class,
						DispatchExceptionBundle.INVALID_DOCUMENT, "", args);
				}
			}
			rdc.destroy();
		} catch (WMDocumentException e) {
			JournalLogger.logDebug(8, 98, e);
			throw new InvalidDocumentException(e);
		}
	}

	/**
	 * Publish an event on a channel.
	 * @param channel the nChannel to which we should publish the event
	 * @param evt the nConsumeEvent to publish on the channel
	 * @throws MessagingSubsystemException
	 * @throws ResourceUnavailableException
	 */
	private void sendVolatile(nChannel channel, nConsumeEvent evt) 
		throws MessagingSubsystemException, ResourceUnavailableException {
		try {
			channel.publish(evt);
		} catch(nSessionNotConnectedException e) {
			throw new ResourceUnavailableException(e);
		} catch(nSessionPausedException e) {
			throw new ResourceUnavailableException(e);
		} catch(nBaseClientException e) {
			throw new MessagingSubsystemException(e);
		}
	}

	/**
	 * Creates a guaranteed transaction to publish a document on a channel.
	 * @param myChannel the nChannel to which we should publish the event
	 * @param evt the nConsumeEvent to publish on the channel
	 * @throws MessagingSubsystemException
	 * @throws ResourceUnavailableException
	 */
	private void sendGuaranteed(nChannel myChannel, nConsumeEvent evt) 
		throws MessagingSubsystemException, ResourceUnavailableException {
		// Create a transaction Attrib
		nTransaction tx = null; 
		nTransactionAttributes TXAttrib = null;
		try 
		{
			// Uses txTimeout so the transaction stays open across all commit retries.
			TXAttrib = new nTransactionAttributes(myChannel,txTimeout);
		} catch (nTransactionException e) 
		{
			throw new ResourceUnavailableException(e);
		}
		
		tx = nTransactionFactory.create (TXAttrib);

		// Send the event to the channel
		try
		{
			tx.publish(evt);
		}
		catch(nSessionNotConnectedException e)
		{
			throw new ResourceUnavailableException(e);
		}
		catch(nSessionPausedException e)
		{
			throw new ResourceUnavailableException(e);
		}
		catch(nBaseClientException e)
		{
			throw new MessagingSubsystemException(e);
		}
		
		// Commit the event
		try
		{
			tx.commit();
		}
		catch(nSessionNotConnectedException e)
		{
			if (txCommitRetryCount == 0) {
				throw new ResourceUnavailableException(e);
			}
			else { // tx.commit() allowed to Retry
				commitRetry(tx, e);
			}
		}
		catch(nRequestTimedOutException e)
		{
			if (txCommitRetryCount == 0) {
				throw new ResourceUnavailableException(e);
			}
			else { // tx.commit() allowed to Retry
				commitRetry(tx, e);
			}
		}
		catch(nSessionPausedException e)
		{
			throw new ResourceUnavailableException(e);
		}
		catch(nBaseClientException e)
		{
			throw new MessagingSubsystemException(e);
		}
	}

	/**
	 * Publish an batch of events on the specified channel.
	 * @param channelName the name of the channel to which we should publish the event
	 * @param vevents a vector of the nConsumeEvents to publish on the channel
	 * @throws MessagingSubsystemException
	 * @throws ResourceUnavailableException
	 */
	public void sendBatch(String channelName, Vector<nConsumeEvent> vevents) 
		throws MessagingSubsystemException, ResourceUnavailableException {
		nSession session =_alias.getProducerSession();
		nChannel myChannel =_alias.lookupChannel(session, channelName);
		// Create a transaction Attrib
		nTransaction tx = null; 
		nTransactionAttributes TXAttrib = null;
		try 
		{
			TXAttrib = new nTransactionAttributes(myChannel,1000L);
		} catch (nTransactionException e) 
		{
			throw new ResourceUnavailableException(e);
		}
		
		tx = nTransactionFactory.create (TXAttrib);

		// Send the event to the channel
		try
		{
			tx.publish(vevents);
		}
		catch(nSessionNotConnectedException e)
		{
			throw new ResourceUnavailableException(e);
		}
		catch(nSessionPausedException e)
		{
			throw new ResourceUnavailableException(e);
		}
		catch(nBaseClientException e)
		{
			throw new MessagingSubsystemException(e);
		}
		
		// Commit the event
		try
		{
			tx.commit();
		}
		catch(nSessionNotConnectedException e)
		{
			throw new ResourceUnavailableException(e);
		}
		catch(nRequestTimedOutException e)
		{
			throw new ResourceUnavailableException(e);
		}
		catch(nSessionPausedException e)
		{
			throw new ResourceUnavailableException(e);
		}
		catch(nBaseClientException e)
		{
			throw new MessagingSubsystemException(e);
		}
			
	}

	/**
 	  * Close this Producer.
 	  */
	public void close() {
		// since our producers do not maintain persistant nSession object, nothing to do here
	}


	/**
	 * Retries the commit once per clientTimeout unit of budget, which gives exactly
	 * txCommitRetryCount attempts. For example, with 3 retries the budget starts at 3 units and
	 * the loop runs at 3, 2 and 1.
	 */
	private void commitRetry ( nTransaction tx, nBaseClientException bce) 
							throws  MessagingSubsystemException	{
		
		boolean done = false;
		int elapsedTime = txTimeout - clientTimeout;

		while ( ( ! done)  &&  ( elapsedTime >= clientTimeout ) ) {
		   try {
			 // An earlier attempt may have committed even though its reply was lost, so the commit
			 // is skipped when the transaction is already committed.
			 if (! tx.isCommitted()) {  // if no exception, commit succeded !
				 tx.commit();
			 }
			 done = true;				 
		   }
		   catch(nSessionNotConnectedException e) {
			   JournalLogger.logDebug(109, 153, tx.getTXID(), e);
		   }
		   catch(nRequestTimedOutException rte) {
			   JournalLogger.logDebug(109, 153, tx.getTXID(), rte);
		   }
		   catch(nBaseClientException bce2) {
			   JournalLogger.logDebug(109, 153, tx.getTXID(), bce2);
			   // Any other client error ends retrying at once.
			   throw new MessagingSubsystemException(bce2); // Retry failed with unexpected problems. abort retry. 
		   }
		    elapsedTime -= clientTimeout;
		}
		if (!done) { // The original commit exception is thrown to the caller. A retry attempt of the caller may succeed.
			throw new ResourceUnavailableException(bce);
		}
	}


	/**
	 * A value below min becomes 0 rather than min, which is how 0 stays "off" when min is 1. A
	 * value above max becomes max.
	 */
	private static int getIntegerInRange(int value, int min, int max ) {
		if (min > value) {
			value = 0;
		}else {
			if ( value > max ) {
				value = max;
			}
		}
		return value;
	}

}
