package com.wm.app.b2b.server.jms.consumer;

import com.webmethods.jms.WmMessage;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.JMSRetrievalFailureEvent;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ConnectionException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.indoubtresolver.impl.RedeliveryCountInDoubtResolver;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.invoke.RetryInterruptedException;
import com.wm.app.b2b.server.invoke.ServiceCompletionImpl;
import com.wm.app.b2b.server.jca.transactions.ISARTTransactionBridge;
import com.wm.app.b2b.server.jca.transactions.ServiceCompletionTMListener;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSCoderException;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JNDIConnectionAlias;
import com.wm.app.b2b.server.jms.ServiceCompletionJMSListener;
import com.wm.app.b2b.server.jms.TransactedSession;
import com.wm.app.b2b.server.jms.TransactedSessionMap;
import com.wm.app.b2b.server.jms.message.JMSMessage;
import com.wm.app.b2b.server.jms.message.MessageCoder;
import com.wm.app.b2b.server.jms.producer.ReplyContext;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.IMessage;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.lifecycle.LifecycleManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

class ExecutionTask extends ServiceCompletionJMSListener {
	// --- <<IS-START-SHARED>> ---
    // preprocessing options - check for watt.server.trigger.* configs for details 
    private static final boolean _preprocessingSuspendOnError =
        Config.getBooleanProperty(false,"watt.server.trigger.preprocess.suspendAndRetryOnError");
        
    private static final boolean _preprocessingMonitorOnConEx =
        Config.getBooleanProperty(false,"watt.server.trigger.preprocess.monitorDatabaseOnConnectionException");
        
    // maximum number of delivery attempts to be considered before dropping
    // a bad message 
    private static final int _maxDeliveryCount = 
        Config.getIntProperty(100,"watt.server.jms.trigger.maxDeliveryCount");

    // whether the trigger's server session is reused instead of creating
    // a new one for every task
    private static boolean _reuseSession = 
        Config.getBooleanProperty(false,"watt.server.jms.trigger.reuseSession");
        
    // whether an event should be raised when an exception occurs during the
    // processing of a message
    private static final boolean _raiseEventOnException = 
        Config.getBooleanProperty(true,"watt.server.jms.trigger.raiseEventOnException");
        
    // whether an event should be raised when all delivery attempts for a 
    // message have failed
    private static final boolean _raiseEventOnRetryFailure = 
        Config.getBooleanProperty(true,"watt.server.jms.trigger.raiseEventOnRetryFailure");

    protected static String[] _allowRollbackList;
    static {
        // load string array of exceptions from watt.server.jms.trigger.tx.allowRollbackList config setting
        String allowRollback =  System.getProperty("watt.server.jms.trigger.tx.allowRollbackList");
        // This list comes from a JVM system property rather than Config. An absent or empty value
        // falls through to the defaults below.
        if(allowRollback != null && allowRollback.length() > 0) {
            // Entries are split on a comma optionally followed by one whitespace character, so "a,
            // b,c" yields {"a","b","c"}. Matching in serviceFailed uses exact equals, so any extra
            // spaces stay part of the name.
            _allowRollbackList = allowRollback.split(",\\s|,");
        }

        // default exceptions we'll allow for rollback
        if(_allowRollbackList == null || _allowRollbackList.length < 1) {
            // These defaults apply whenever the property gave no entries. Only these exact class
            // names mark a failed transacted service as a transient error in serviceFailed.
            _allowRollbackList = new String[] {
                                        "com.wm.app.b2b.server.ISRuntimeException",
                                        "com.wm.pkg.art.error.DetailedSystemException",
                                        "com.wm.app.b2b.server.jms.ResourceUnavailableException"
                                    };
        }
    }

    // object that decodes an incoming message into a usable format
    private MessageCoder _decoder;
    
    // InDoubt detection
    private static RedeliveryCountInDoubtResolver _inDoubtResolver;

    static {		
        _inDoubtResolver = RedeliveryCountInDoubtResolver.getInstance();
    }
    
    // gives access to the ART transaction manager
    protected static ISARTTransactionBridge _isArtBridge;

    static {
        _isArtBridge = ISARTTransactionBridge.getInstance();
    }
	// --- <<IS-END-SHARED>> ---

	// protected fields
	protected  ConnectionAlias _alias;

	protected  Message[] _messages;

	protected  JMSMessage[] _jmsMessages = null;

	protected  JMSTrigger _trigger;

	protected  int _destinationIndex;

	// the session that will be used by worker thread to process received message
	protected  Session _session;

	protected  JMSInvokeState _jmsState;

	// private fields
	// Each invokeChain coming to IS will be associated with a session context. This is created by IS - 
	// either when invoke happens through an exposed interface, or triggers messages are processed, or in 
	// some other way depending on the type of invoke. This session is not to be confused with the JMS session 
	private  com.wm.app.b2b.server.Session _serverSession = null;

	private  static SessionManager _ssnMgr;

	// constructors
	/**
	 * Constructs a new ExecutionTask object
	 * 
	 * @param alias
	 * @param messages
	 * @param trigger
	 * @param destinationIndex
	 * @param session
	 */
	protected ExecutionTask(ConnectionAlias alias, javax.jms.Message[] messages,
	                        JMSTrigger trigger, int destinationIndex,
	                        Session session)
	{
		// --- <<IS-START-CONSTRUCTOR>> ---
		_alias = alias;
		_messages = messages;
		_trigger = trigger;
		_session = session;
		_destinationIndex = destinationIndex;
		_decoder = trigger.getMessageCoder();		
		// --- <<IS-END-CONSTRUCTOR>> ---
	}

	// methods
	/**
	 * Preprocesses and processes the messages. Processing for a trigger is to
	 * invoke the service specified in the trigger.
	 * 
	 */
	public final void processMessages()
	{
		// --- <<IS-START(processMessages)>> ---
		// set when the server has been killed while the messages were processed
		boolean isKilled = false;
	
		// An empty or null batch returns before setup, so no server session is created and nothing
		// is acknowledged, committed or recovered.
		if (_messages == null || _messages.length < 1) {
			return;
		}
	
		boolean shouldAck = true;
		boolean shouldProcess = true;
		try {
			try {
				_jmsMessages = preprocess(_messages);
				// A null or empty result means every message failed the duplicate or
				// delivery-count checks. The batch is still acknowledged so those messages are not
				// redelivered.
				if (_jmsMessages == null || _jmsMessages.length < 1) {
					shouldAck = true;
					shouldProcess = false;
				}
			} catch (JMSCoderException jmsce) {
				JournalLogger.logCritical(
					89,
					134,
					_trigger.getName(),
					jmsce);
				// A decode failure leaves the messages unacknowledged and suspends the trigger, so
				// they stay on the destination for a later attempt.
				shouldAck = false;
				shouldProcess = false;
	
				// stop the trigger
				_trigger.suspendTrigger(jmsce);
			} catch (ISRuntimeException rte) {
				JournalLogger.logError(
					41,
					134,
					_trigger.getName(),
					rte);
				// The handler returns false when it suspends the trigger, which withholds the
				// acknowledgement; otherwise it raises events and the batch is acknowledged.
				shouldAck = handlePreProcessingRTE(_messages, rte);
				shouldProcess = false;
			} catch (OutOfMemoryError oome) {
				JournalLogger.logError(
					41,
					134,
					_trigger.getName(),
					oome);
				// Out of memory during preprocessing withholds the acknowledgement so the messages
				// can be redelivered once memory is available.
				shouldAck = false;
				shouldProcess = false;
			} catch (Throwable ex) {
				JournalLogger.logError(
					41,
					134,
					_trigger.getName(),
					ex);
				// Any other preprocessing failure acknowledges the batch after raising failure
				// events, so those messages are not seen again.
				shouldAck = true;
				shouldProcess = false;
				handlePreProcessingException(_messages, ex);
			}
	
			if (shouldProcess && _jmsMessages != null) {
				try {
					process(_jmsMessages);
				} catch (ISRuntimeException rte) {
					JournalLogger.logError(
						42,
						134,
						_trigger.getName(),
						rte);
					// For transacted aliases this returns false; the transaction outcome is then
					// decided through serviceFailed rather than here.
					shouldAck = this.handleProcessingRTE(_jmsMessages, rte);
				} catch (RetryInterruptedException ex) {
					// the retry was interrupted; the messages are left for redelivery
					shouldAck = false;
				} catch (OutOfMemoryError oome) {
					JournalLogger.logError(
						42,
						134,
						_trigger.getName(),
						oome);
					// This sleeps three seconds and returns false, so the batch is not
					// acknowledged and is redelivered later.
					shouldAck = this.handleProcessingOOME(_jmsMessages);
				} catch (Throwable ex) {
					JournalLogger.logError(
						42,
						134,
						_trigger.getName(),
						ex);
					shouldAck = true;
					handleProcessingException(_jmsMessages, ex);
					// The kill state is sampled only on this path. It later decides whether a
					// non-concurrent trigger is stopped.
					isKilled = LifecycleManager.getLifecycleHandler().isKilled();
				}
			} else {
				// preprocessing failed or left nothing to process; finish the transaction
				if (_alias.getTransactionType() == 1){
					 // The commit consumes messages that were dropped on purpose. The rollback
					 // below returns them to the destination.
					 if(shouldAck){
						 try{
							 _session.commit();
							 JournalLogger.logDebugPlus(5, 45, 134, _trigger.getName());
						 } catch (JMSException jmse) {
							 JournalLogger.logWarning(998, 134,
							 "JMS trigger " + _trigger.getName() + " failed to to commit local transaction after experiencing preprocessing failure: " + jmse);
						 }
						
					}
					else{
						try{
							 _session.rollback();
							 JournalLogger.logDebugPlus(5, 45, 134, _trigger.getName());
						 } catch (JMSException jmse) {
							 JournalLogger.logWarning(998, 134,
							 "JMS trigger " + _trigger.getName() + " failed to to rollback local transaction after experiencing preprocessing failure: " + jmse);
						}				
					
					}
				}else if(_alias.getTransactionType() == 2){
					WmTransactionManager tm = null;
	
					try{
						tm = (WmTransactionManager)_isArtBridge.getARTTransactionManager();
					} catch (Exception e) {
						JournalLogger.logCritical(998, 134,
						"JMS trigger " + _trigger.getName() + " failed to to commit/clean transaction after experiencing preprocessing failure because WmTransactionManager cannot be retrieved: " + e);
					}
	
					if (tm != null) {
						if(shouldAck){
							try{
								tm.commit();
							} catch (Exception e) {
								JournalLogger.logError(998, 134,
								"JMS trigger " + _trigger.getName() + " failed to to commit transaction after experiencing preprocessing failure: " + e);
							}
						}else{
						
							try{
								tm.rollback();
							} catch (Exception e) {
								JournalLogger.logError(998, 134,
								"JMS trigger " + _trigger.getName() + " failed to to rollback transaction after experiencing preprocessing failure: " + e);
							}
						}
	
						try{
							// Cleanup runs after either outcome, even when commit or rollback
							// failed, so the thread does not keep the finished transaction.
							tm.cleanup();
						} catch (Exception e) {
							JournalLogger.logError(998, 134,
							"JMS trigger " + _trigger.getName() + " failed to to clean transaction after experiencing preprocessing failure: " + e);
						}
					}
				}
			}
	
			try {
				// This runs on every path, including failures, and passes along the
				// acknowledgement decision made above. It returns at once for transacted aliases.
				postprocess(_messages, _jmsMessages, shouldAck);
			} catch (Throwable t) {
				JournalLogger.logError(
					43,
					134,
					_trigger.getName(),
					t);
			}
	
			if (isKilled) {
				// A non-concurrent trigger is stopped so that no further message is handled once
				// the server is being killed. Concurrent triggers are left running.
				if (!_trigger.allowsConcurrent()) {
					// if trigger is not concurrent, stop it so that no
					// more messages are handled.
					try {
						_trigger.stopTrigger(true);
					} catch (Exception e) {
						JournalLogger.logError(
							9998,
							134,
							e);
					}
				}
			}
		} finally { // delete the server session unless sessions are reused
			// The per-task server session was created with no timeout, so it must be deleted here.
			// With reuse enabled the session belongs to the trigger and is kept.
			if (!_reuseSession && _serverSession != null) {
				try {
					getSessionManager().deleteContext(_serverSession.getSessionID());
					_serverSession = null;
				} catch (Exception e) {
					JournalLogger.logError(9998,
						134,
						e);
					// A failed delete ends the method after logging. The reference is not cleared
					// in that case.
					return;
				}
			}
		}
	
		// --- <<IS-END>> ---

                
	}

	/**
	 * Method that does the necessary setup to process a message such as setting
	 * the 'State' inside a thread specific 'ServerThread' object, which
	 * can be later retrieved. Also sets up the user to be used for
	 * service execution
	 * 
	 * @param message
	 */
	protected  void setup(javax.jms.Message message)
	{
		// --- <<IS-START(setup)>> ---
		
		  InvokeState iState = null;
		  
		  // The worker must be a ServerThread. Any other thread fails this cast before anything is
		  // set up.
		  ServerThread serverThread = (ServerThread)Thread.currentThread();
		  
		  // a new invoke state is created for every task run on this thread
		  iState = new InvokeState();
		  serverThread.setInvokeState(iState);
		  
		  String subprotocol = null;
		  // Services run as the trigger's configured execute user, not as the message sender.
		  iState.setUser(new User(_trigger.getExecuteUser()));
		  
		  if (_alias instanceof JNDIConnectionAlias) {
		  	subprotocol = "jndi";
		  } else {	    	
		  	subprotocol = "native";
		  }
		
		  // The protocol info is built from the message passed in, which preprocess always takes
		  // from the first message of the batch.
		  JMSProtocolInfoIf protocolInfo = 
		      new JMSProtocolInfoIf(message, _trigger, _destinationIndex, subprotocol);
		  iState.setProtocolInfoIf(protocolInfo);
		  
		  // Retry count and delay are set on the invoke state only when there is no transaction.
		  // With a transaction, redelivery follows the transaction outcome instead.
		  if (!isTransacted()) {
		      iState.setRetryCount(_trigger.getMaxDeliveryAttempts());
		      iState.setRetryDelay(_trigger.getRedeliveryDelay());
		  }
		  iState.setFromTrigger(true);
		  
		  // get the session for this trigger
		  if(_reuseSession) {
		      _serverSession = _trigger.getServerSession();
		  } else {
		      try {
			  // The context never times out, because it is always deleted explicitly at the end of
			  // processMessages.
			  _serverSession = 
			      getSessionManager().createContext(Long.MAX_VALUE /* no session timeout */, 
			                                        _trigger.getName()); // description
 			  _serverSession.setTriggerSessionType(com.wm.app.b2b.server.Session.TriggerSessionType.Reusable);
		      } catch (Exception e) {
			  JournalLogger.logCritical(9998,
						    134, e);
		      }
		  }
		  // If context creation failed above, the session set here is null or left over from an
		  // earlier run, and that failure is only logged.
		  iState.setSession(_serverSession);
		  
		  // the jms state is a sub-state within the invoke state
		  _jmsState = iState.getJMSInvokeState();
		  _jmsState.setJMSTrigger(_trigger);
		
		  setupJMSReply(message, _jmsState);
		
		// --- <<IS-END>> ---

                
	}

	/**
	 * Method that sets up to reply on a JMS transport by creating a reply
	 * context.
	 * 
	 * @param javaxJMSMessage
	 * @param ijmsInvokeState
	 */
	private  void setupJMSReply(javax.jms.Message javaxJMSMessage,
	                            JMSInvokeState ijmsInvokeState)
	{
		// --- <<IS-START(setupJMSReply)>> ---
		try {
		  Destination replyTo = javaxJMSMessage.getJMSReplyTo();
		  
		  if (replyTo != null) {
		     
		      // The correlation ID is taken from wm_tag first, then uuid, then the JMS message ID.
		      // An empty string counts as missing at each step.
		      String correlationID = javaxJMSMessage.getStringProperty("wm_tag");
		      
		      // If wm_tag is not available/null then look for uuid.
		      if (correlationID == null || correlationID.length() < 1) {
		          correlationID = javaxJMSMessage.getStringProperty("uuid");
		        // If that is null then set it to the JMSMessageID.
		        if ( correlationID == null || correlationID.length() < 1) {
		            correlationID = javaxJMSMessage.getJMSMessageID();
		        }
		      }
			
		      // create reply context that will be used to send reply
		      ijmsInvokeState.setReplyContext(new ReplyContext(_alias, _session, replyTo, correlationID));
		  }
	                                 
		} catch (Exception ex) {
			// A failed reply setup is only logged. Processing continues without a reply context.
			JournalLogger.logError(
				44,
				134,
				_trigger.getName(),
				ex);
		}
		
		// --- <<IS-END>> ---

                
	}

	/**
	 * Method that preprocesses messages, setups the context for the message
	 * and decodes the messages that pass the duplicate and delivery checks.
	 * 
	 * @param messages
	 * @return
	 * @throws com.wm.app.b2b.server.jms.JMSCoderException
	 * @throws com.wm.app.b2b.server.ISRuntimeException
	 * @throws java.lang.Exception
	 */
	protected  com.wm.app.b2b.server.jms.message.JMSMessage[] preprocess(javax.jms.Message[] messages)
		throws JMSCoderException, ISRuntimeException, java.lang.Exception
	{
		// --- <<IS-START(preprocess)>> ---
		JMSMessage[] jmsList = null;
		// Setup uses only the first message. The whole batch shares one invoke state, one user and
		// one server session.
		setup(messages[0]);
		
		// With batch size 1 only the first message is decoded and checked, and any further array
		// entries are ignored.
		if (_trigger.getBatchSize() == 1) {
			
		    JMSMessage msg = _decoder.fromMessage(messages[0], _trigger.shouldIncludeOriginalMessage());
		    msg.setType("JMS:"+_destinationIndex);
		
		    if (checkForDuplicates(msg) && checkMaxDelivery(msg)) {
		    	jmsList = new JMSMessage[1];
		        jmsList[0] = msg;  
		    }
		} 
		// batch of WmMessages outside an XA transaction
		else if (messages[0] instanceof WmMessage && _alias.getTransactionType() != 2) {
			// messages that passed the checks
			ArrayList<JMSMessage> successArray = new ArrayList<JMSMessage>();
			
			// messages that failed the checks; acknowledged explicitly
			ArrayList<WmMessage> errorArray = new ArrayList<WmMessage>();
			// loop through message list
			for (int i = 0; i < messages.length; i++) {

				JMSMessage msg = _decoder.fromMessage(messages[i], _trigger.shouldIncludeOriginalMessage());
				msg.setType("JMS:"+_destinationIndex);

				if (checkForDuplicates(msg) && checkMaxDelivery(msg)) {
					// add message to successful message list 
					successArray.add(msg);
				} else {
					// add message to error array
					errorArray.add((WmMessage)messages[i]);
				}
			}

		  	// check to see if the success array is empty
		  	if (!successArray.isEmpty()) {
		  		// check to see if the error array is empty
		  		if (!errorArray.isEmpty()) {

		  			// loop through error array and acknowledge all error messages
		  			for (int i = 0; i < errorArray.size(); i++) {
		  				// explicitAcknowledge removes each rejected message on its own, so it is
		  				// not redelivered together with the batch being processed.
		  				errorArray.get(i).explicitAcknowledge();
		  			}
		  		}

		  		// create JMSMessage list based on listsize
		  		jmsList = new JMSMessage[successArray.size()];
		  		// add table elements to list
		  		successArray.toArray(jmsList);
		  	}
		}
		else {
			// messages that passed the checks
			ArrayList<JMSMessage> successArray = new ArrayList<JMSMessage>();
			
			// Outside the WmMessage case, rejected messages are simply left out. They are consumed
			// or redelivered together with the rest of the batch.
			for (int i = 0; i < messages.length; i++) {
				JMSMessage msg = _decoder.fromMessage(messages[i], _trigger.shouldIncludeOriginalMessage());
				msg.setType("JMS:"+_destinationIndex);
	
				// check to see if duplicate exists or max delivery exceeded
				if (checkForDuplicates(msg) && checkMaxDelivery(msg)) {
					// add message to successful message list 
					successArray.add(msg);
				} 
			}

			if(!successArray.isEmpty()){
		  		jmsList = new JMSMessage[successArray.size()];
		  		// add table elements to list
		  		successArray.toArray(jmsList);
		  	}
		}

		// A transaction is started only when there is something to process. Otherwise
		// processMessages finishes the session or transaction directly.
		if (isTransacted() && jmsList != null && jmsList.length > 0) {
		    startTx(); 
		}
		
		return jmsList;
		// --- <<IS-END>> ---

                
	}

	/**
	 * Method that processes messages. Processing of messages in this context
	 * merely involves invoking a service with the message.
	 * 
	 * @param jmsMessage
	 * @throws java.lang.Exception
	 * @throws com.wm.app.b2b.server.ISRuntimeException
	 */
	protected  void process(JMSMessage[] jmsMessage)
		throws Exception, ISRuntimeException
	{
		// --- <<IS-START(process)>> ---
		_trigger.processMessage(jmsMessage);
		// --- <<IS-END>> ---

                
	}

	/**
	 * Method that can be used to perform operations that are required to be
	 * performed after a message is processed.
	 * 
	 * @param msg
	 * @param jmsMessages
	 * @param ack
	 * @throws com.wm.app.b2b.server.jms.JMSSubsystemException
	 * @throws javax.jms.JMSException
	 */
	protected  void postprocess(javax.jms.Message[] msg, JMSMessage[] jmsMessages, boolean ack)
		throws JMSSubsystemException, JMSException
	{
		// --- <<IS-START(postprocess)>> ---
		if(isTransacted()) {
		    return;
		}
		
		// The in-doubt history is updated before acknowledgement. A successful outcome records
		// completion, and a failed one deletes the entry so that redelivery is not treated as a
		// duplicate.
		completeInDoubtResolver(jmsMessages, ack);
		
		// if the trigger is not configured for auto ack
		if (!isAutoAcknowledge()) {
			// if not processed successfully & it is a persistent message
			if (!ack && isPersistent()) {
			    // recover makes the session redeliver every unacknowledged message of the batch.
			    // Non-persistent messages are acknowledged even on failure.
			    _session.recover();
			    JournalLogger.logError(
					46,
					134,
					_trigger.getName());
			} else {
			    // acknowledge the last message of the batch
			    int index = msg.length -1;
			    msg[index].acknowledge();
			    JournalLogger.logDebugPlus(5, 45,
				    134,_trigger.getName());
			}
		}
		// --- <<IS-END>> ---

                
	}

	/**
	 * Completes in doubt resolver.
	 * 
	 * @param jmsMessages
	 * @param ack
	 */
	private  void completeInDoubtResolver(JMSMessage[] jmsMessages, boolean ack)
	{
		// --- <<IS-START(completeInDoubtResolver)>> ---
		if(jmsMessages != null && _trigger.getInDoubtDetection() && _trigger.getResolveWithHistory()){
			// Both branches only log their failures, so acknowledgement goes ahead even if the
			// history update fails.
			if(ack){
				try{
					ackInDoubtResolver(jmsMessages);
				} catch (Exception ex){
					JournalLogger.logError(84, 134, ex);
				}
			} else {
				try{
					removeInDoubtResolverEntry(jmsMessages);
				} catch (Exception ex){
					JournalLogger.logError(85, 134, ex);
				}
			}
		}
		// --- <<IS-END>> ---

                
	}

	private  void ackInDoubtResolver(IMessage[] msg) throws InDoubtException
	{
		// --- <<IS-START(ackInDoubtResolver)>> ---
		for(int i = 0; i < msg.length; i++)
		{
			// Each message gets its own map, because the resolver receives it with the message.
			HashMap<String, String> information = new HashMap<String, String>();
	        information.put("TRIG_NAME", _trigger.getUniqueId());
	        information.put("TRIG_DISP_NAME", _trigger.getName());
	
	        // set message expiration time
	        long expTime = System.currentTimeMillis() + _trigger.getResolutionHistoryTTL();
	        information.put("EXP_TIME", String.valueOf(expTime));
	
	        // mark that this message has been completed successfully
	        _inDoubtResolver.markComplete(msg[i], information);
		}
		// --- <<IS-END>> ---

                
	}

	private  void removeInDoubtResolverEntry(JMSMessage[] jmsMessages) throws SQLException, InDoubtException
	{
		// --- <<IS-START(removeInDoubtResolverEntry)>> ---
		MessageHistoryJDBCHandler jdbcHandler = MessageHistoryJDBCHandler.getInstance(null);
		for(int i = 0; i < jmsMessages.length; i++){
			// remove the history entry of the message for this trigger
			jdbcHandler.deleteUUID(_trigger.getUniqueId(), jmsMessages[i].getMsgID());
		}
		// --- <<IS-END>> ---

                
	}

	private  void startTx() throws Exception
	{
		// --- <<IS-START(startTx)>> ---
		Transaction transaction = null;
		try {
			// The XRID is set from the alias name before the current transaction is looked up or
			// begun.
			TransactionManager tm = _isArtBridge.getARTTransactionManager();
			((WmTransactionManager)tm).setXRID(_alias.getName());
	
			// check to see if this thread has a transaction associated with it
			transaction = tm.getTransaction();
			
			// if a current transaction is not associated with this thread
			if(transaction == null) {
				JournalLogger.logDebugPlus(5, 55, 134, _trigger.getName());
				tm.begin();
				transaction = tm.getTransaction();
				// the manager completes it when the service has ended and the sessions are delisted
				ServiceCompletionImpl.getInstance().addListener(new ServiceCompletionTMListener((WmTransactionManager)tm));
			}
			
			JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
			// Registering this task as the listener is what routes a failed service to
			// serviceFailed.
			jmsState.setListener(this);
			TransactedSessionMap sessionMap = jmsState.getTransactedSessionMap();
	        
	        // Put the TransactedSession instance into local transaction 
	        // session list
			String key = (_alias.isXAMultisend()) ? _trigger.getAliasName() + "_MULTISEND_TRIGGER" : _trigger.getAliasName();
	        sessionMap.put(key, (TransactedSession)_session);
	
	        // local transactions enlist the session explicitly
			if (_alias.getTransactionType() == 1) {
		        ((TransactedSession)_session).enlist(transaction);
		    }
		} catch (Exception ex) {
			throw ex; //not deal with the error for now
		}
		// --- <<IS-END>> ---

                
	}

	private  boolean isAutoAcknowledge()
	{
		// --- <<IS-START(isAutoAcknowledge)>> ---
		try{
			// If the mode cannot be read, the session is treated as not auto-acknowledging, so
			// postprocess acknowledges or recovers explicitly.
			return _session.getAcknowledgeMode() == Session.AUTO_ACKNOWLEDGE;
		}
		catch (JMSException jmse) {
			return false;
		}
		// --- <<IS-END>> ---

                
	}

	/**
	 * Checks if the message received is persistent
	 */
	private  boolean isPersistent()
	{
		// --- <<IS-START(isPersistent)>> ---
		try {
		    // Persistence is judged from the first message for the whole batch. If it cannot be
		    // read, the message is assumed persistent, which keeps in-doubt checks on and allows
		    // recovery.
		    return _messages[0].getJMSDeliveryMode() == DeliveryMode.PERSISTENT;
		} catch(Exception ex) {
		    return true;    
		}
		// --- <<IS-END>> ---

                
	}

	private  boolean checkMaxDelivery(JMSMessage msg)
	{
		// --- <<IS-START(checkMaxDelivery)>> ---
		// check if delivery count has already exceeded maxDeliveryCount for message
		if(_maxDeliveryCount > 0 && msg.getDeliveryCount() > _maxDeliveryCount) {
			// raise an event in case the event subsystem is running and listening
			if(_raiseEventOnRetryFailure) {
				EventManager.sendEvent(
					new JMSRetrievalFailureEvent(_trigger.getName(), 
					_destinationIndex, msg.getDeliveryCount(), new Date(), 
					null, msg.getIDataContainer()));
			}
	
			// put entry in event log telling the administrator about this
			String[] args = {_trigger.getName(), msg.getMsgID(), String.valueOf(_maxDeliveryCount)};
			JournalLogger.logError(88, 
				134, args);
			// Returning false excludes the message from processing. Depending on the branch in
			// preprocess it is then consumed or explicitly acknowledged.
			return false;
		 }
		 return true;
		// --- <<IS-END>> ---

                
	}

	private  boolean checkForDuplicates(JMSMessage msg) throws ISRuntimeException
	{
		// --- <<IS-START(checkForDuplicates)>> ---
		// set status to message to be processed
	    boolean status = true;
	
	    if (msg != null) {
	    	// do not perform checks for in doubt handling if it is not configured
	    	if(!_trigger.getInDoubtDetection() || !isPersistent()) {
	    	    return status;
	    	}
	    	
			HashMap<String,Object> conditions = new HashMap<String,Object>();
	
			conditions.put("TRIG_NAME", _trigger.getUniqueId());
		    conditions.put("TRIG_DISP_NAME", _trigger.getName());
			conditions.put("UUID", msg.getMsgID());
	
			// message check based on redelivery count > message should have 
			// already been processed correctly - do not process again
			String redCount = "0";
			// A first delivery is queried with "0" and any redelivery with ">0", so the resolver
			// can tell fresh messages from possible duplicates.
			if (msg.getDeliveryCount() > 1) {
			    redCount = ">0";
			}
			conditions.put("RED_COUNT", redCount);
		
			// check if database history check is configured
			if (_trigger.getResolveWithHistory()) {
		        // statement to be used for querying DB
		        conditions.put("MSG_HIST", "Y");
		
		        // table values from DB
		        conditions.put("TBL_VAL", null);
			} else {
			    conditions.put("MSG_HIST", "N");
			}
	    
			// check if resolution service check is configured
			if (_trigger.getResolverServiceName() != null) {
			    // indicates whether resolution service is enabled or not
			    conditions.put("RES_SVC", "Y");
			      		    
			    // execution mode based on the check above - store result for return
			    conditions.put("SVC_EXEC", null);
			    			    
			    // resolution service name
			    conditions.put("R_S_NAME", 
			    	_trigger.getResolverServiceName().getFullName());
 			} else {
			    conditions.put("RES_SVC", "N");
			}
			
			// calculate expiration time 
			long expTime = System.currentTimeMillis() + _trigger.getResolutionHistoryTTL();
			conditions.put("EXP_TIME", String.valueOf(expTime));
	
	      	// The resolver's answer decides whether the message is processed. Exceptions it throws
	      	// reach processMessages as preprocessing failures.
	      	status = _inDoubtResolver.resolveDocument(msg, conditions);
	    }
	
	    return status;
		// --- <<IS-END>> ---

                
	}

	private  boolean handlePreProcessingRTE(Message[] messages, ISRuntimeException rte)
	{
		// --- <<IS-START(handlePreProcessingRTE)>> ---
		if (_preprocessingSuspendOnError || _trigger.getRedeliveryFailureAction() == 1) {			
			// Suspension happens before any diagnosis, and the false return below withholds
			// acknowledgement in every case in this block.
			_trigger.suspendTrigger();
		
			Throwable wrappedException = rte.getWrappedException();  
	
			// for the case when the history DB is down, we'll take a specific
			// action of setting up a monitoring service that will check if the
			// database is up
			if (wrappedException instanceof SQLException || 
			    (wrappedException instanceof ConnectionException && _preprocessingMonitorOnConEx)) {
				JournalLogger.logError(87, 
						    134, 
						    new String[] {_trigger.getName(),
						    			  wrappedException.toString()}
						   );						  
						            
				// set the name of the monitoring service specific to monitoring
				// the trigger history database
				_trigger.overrideResourceMonitoringSvcName(
				     NSName.create("wm.server.triggers:monitorHistoryDB"));
				
				// add the trigger to the monitoring list
				JMSTriggerResourceMonitor trm = JMSTriggerResourceMonitor.getInstance();
				
				try {
				    trm.addTrigger(_trigger);
				} catch(Exception ex) {
					JournalLogger.logError(999, 
						134, "ExecutionTask#handleProcessingRTE: "
						+ ex); 
				}
			} else if (wrappedException instanceof ConnectionException) {
				// generate an error telling admin that connection could not be rectified
				JournalLogger.logError(86, 
						    134, 
						    new String[] {_trigger.getName(),
						    			  wrappedException.toString()}
						   );
			} else {
				// With a monitoring service the trigger is resumed automatically; without one it
				// stays suspended until an operator restarts it.
				if (_trigger.getResourceMonitoringSvcName() != null) {
					String msg = "Trigger Preprocessing Failure occurred for trigger " + 
						 _trigger.getNSName().getFullName() + ": " + wrappedException + ". " +
						 "The trigger will be automatically suspended. IS will start the " +
						 "Resource Monitoring Service. When the service has returned " +
						 "successfully, IS will restart the trigger.";
						 
					// log that we are suspending the trigger
					JournalLogger.logError(998, 134, msg);		    
					
					// add the trigger to the monitoring list
					JMSTriggerResourceMonitor trm = JMSTriggerResourceMonitor.getInstance();
					
					try {
					    trm.addTrigger(_trigger);
					} catch(Exception ex) {
						JournalLogger.logError(999, 
							134, "ExecutionTask#handleProcessingRTE: "
							+ ex); 
					}
				} else {
					String msg = "Trigger Preprocessing Failure occurred for trigger " + 
						 _trigger.getNSName().getFullName() + ": " + wrappedException + ". " +
						 "The trigger will be automatically suspended. You must restart it manually.";
						 
					// log that we are suspending the trigger
					JournalLogger.logError(998, 134, msg);		    
				}
			}
			
			return false;
		}
	
		// generate an event in case the event subsystem is running and
        // listening to raise an event per message failure
		
		// at this point, we are not even sure if the pipeline can furnished
		// correctly and hence we need to be careful in building it up
		if (messages != null && _raiseEventOnRetryFailure) {
			// One event is sent per raw message, because decoding may have been what failed.
			for (int i = 0; i < messages.length; i++) {
				sendJMSRetrievalFailureEvent(messages[i], rte);
			}
		}

		return true;
		// --- <<IS-END>> ---

                
	}

	/**
	 * Sends event in case of preprocessing failure.
	 * 
	 * @param message
	 * @param t
	 */
	private  void sendJMSRetrievalFailureEvent(javax.jms.Message message, 
	                                                         Throwable t)
	{
		// --- <<IS-START(sendJMSRetrievalFailureEvent)>> ---
		IData pipeline = null;
		// A value of -1 marks the delivery count as unknown when the message cannot be decoded.
		int deliveryCount = -1;
		
		try {
		   JMSMessage msg = _decoder.fromMessage(message, 
		                                              _trigger.shouldIncludeOriginalMessage());
		   if (msg != null) {
	           pipeline = msg.getIDataContainer();
	           deliveryCount = msg.getDeliveryCount();
		   }
		} catch(Throwable e) {
		    /* do nothing */;
		}
	
		// When decoding fails, a minimal pipeline is built as JMSMessage/body/message holding the
		// raw message, so the event always carries the original.
		if (pipeline == null) {
	    
		    pipeline = IDataFactory.create();
	        IDataCursor pipelineCursor = pipeline.getCursor();
	    
	        IData jmsMessageData = IDataFactory.create();
	        IDataCursor jmsMessageCursor = jmsMessageData.getCursor();
	        IData body = IDataFactory.create();
	        IDataCursor bodyCursor = body.getCursor();
	        IDataUtil.put(bodyCursor,"message",message);
		
	        bodyCursor.destroy();
	        IDataUtil.put(jmsMessageCursor, "body", body);
	        jmsMessageCursor.destroy();
	    
	        IDataUtil.put(pipelineCursor,"JMSMessage",jmsMessageData);
	        pipelineCursor.destroy();
	    }
	
		// raise an event in case the event subsystem is running and listening
		EventManager.sendEvent(
			new JMSRetrievalFailureEvent(_trigger.getName(), 
			_destinationIndex, deliveryCount, new Date(), t, pipeline));
		// --- <<IS-END>> ---

                
	}

	private  void handlePreProcessingException(Message[] messages, Throwable ex)
	{
		// --- <<IS-START(handlePreProcessingException)>> ---
		// generate an event in case the event subsystem is running and
		// listening to raise an event per message failure
		if (messages != null && _raiseEventOnException){
			for (int i = 0; i < messages.length; i++) {
				sendJMSRetrievalFailureEvent(messages[i], ex);
			}
		}
		
		// Suspension on serial error is separate from the event setting, so it happens even when
		// events are turned off.
		if(_trigger.getSerialSuspendOnError()) {
			_trigger.suspendTrigger();
		}
		
		// --- <<IS-END>> ---

                
	}

	private  boolean handleProcessingRTE(JMSMessage jmsMessages[], ISRuntimeException rte)
	{
		// --- <<IS-START(handleProcessingRTE)>> ---
		if (isTransacted()) {
		    // With a transaction, acknowledgement is withheld and no events are sent here.
		    // serviceFailed handles the outcome.
		    return false;
		}
		
		// With redelivery failure action 1, the trigger is suspended and the batch is left
		// unacknowledged for redelivery.
		if (_trigger.getRedeliveryFailureAction() == 1) {
			_trigger.suspendTrigger();
	
			if (_trigger.getResourceMonitoringSvcName() != null) {
				// add the trigger to the monitoring list
				JMSTriggerResourceMonitor trm = JMSTriggerResourceMonitor.getInstance();
		
				try {
					trm.addTrigger(_trigger);
				} catch(Exception ex) {
					JournalLogger.logError(999, 
					134, "ExecutionTask#handleProcessingRTE: "
				    + ex); 
				}
			}
			
			return false;
		}
			
		// generate an event in case the event subsystem is running and
		// listening to raise an event per message failure
		if (jmsMessages != null && _raiseEventOnRetryFailure) {
			for (int i = 0; i < jmsMessages.length; i++) {
				EventManager.sendEvent(
					new JMSRetrievalFailureEvent(_trigger.getName(), 
					_destinationIndex, jmsMessages[i].getDeliveryCount(),
					new Date(), rte, jmsMessages[i].getIDataContainer()));
			}
		}
			
		if(_trigger.getSerialSuspendOnError()) {
			_trigger.suspendTrigger();
		}
		
		return true;
		// --- <<IS-END>> ---

                
	}

	private  void handleProcessingException(JMSMessage[] jmsMessages, Throwable ex)
	{
		// --- <<IS-START(handleProcessingException)>> ---
		if(isTransacted()) {
		    return;
		}
	
		// generate an event in case the event subsystem is running and
		// listening to raise an event per message failure
		if (jmsMessages != null && _raiseEventOnException) {
			for(int i = 0;i < jmsMessages.length;i++) {
				EventManager.sendEvent(new JMSRetrievalFailureEvent(_trigger.getName(),
					_destinationIndex,jmsMessages[i].getDeliveryCount(),
					new Date(), ex, jmsMessages[i].getIDataContainer()));
			}
		}
		
		if(_trigger.getSerialSuspendOnError()) {
			_trigger.suspendTrigger();
		}
		
		// --- <<IS-END>> ---

                
	}

	private  boolean handleProcessingOOME(JMSMessage[] jmsMessages)
	{
		// --- <<IS-START(handleProcessingOOME)>> ---
		// make the thread sleep so that it doesn't continuously retry for
		// handling for an OOME Error - hopefully it'll be more successful
		// at a later time in case garbage is collected in between
		try {
		    // The pause keeps a thread that is short of memory from retrying in a tight loop. An
		    // interrupt ends it early without further action.
		    Thread.sleep(3000);
		} catch(InterruptedException irre) {
		    // do nothing; can't do anything
		}
		return false;
		// --- <<IS-END>> ---

                
	}

	private  void handleTxProcessingException(IData pipeline,
	                                                    String  errorClass,
	                                                    String  errorMessage,
	                                                    boolean isTransientError)
	{
		// --- <<IS-START(handleTxProcessingException)>> ---
		if(isTransientError) {
			// Transient errors leave the history entry removed, via the false flag below, so the
			// redelivered message is processed again.
			if (_trigger.getRedeliveryFailureAction() == 1) {
				_trigger.suspendTrigger();
		
				if (_trigger.getResourceMonitoringSvcName() != null) {
					// add the trigger to the monitoring list
					JMSTriggerResourceMonitor trm = JMSTriggerResourceMonitor.getInstance();
			
					try {
					   trm.addTrigger(_trigger);
					} catch (Exception ex) {
						JournalLogger.logError(
						    999,
						    134, 
						    "ExecutionTask#serviceFailed: " + ex); 
			        }
				}
			}	    
		} else {
			// Non-transient errors mark the message complete in the history, so a redelivery is
			// treated as already handled.
			if(_trigger.getSerialSuspendOnError()) {
				_trigger.suspendTrigger();
			}
			
			if (_trigger.getInDoubtDetection() && 
			   _trigger.getResolveWithHistory() && _raiseEventOnException) {
				// raise a retrieval failure event
				EventManager.sendEvent(
				    new JMSRetrievalFailureEvent(_trigger.getName(), 
				                                 _destinationIndex, 
					                             // delivery count not known; it is
					                             // the retry attempt that has failed
				                                 -1, new Date(), errorClass, 
					                             errorMessage, pipeline));
			}
		}
		
		// This uses the batch stored on the task, not the pipeline argument.
		completeInDoubtResolver(_jmsMessages, !isTransientError);
		// --- <<IS-END>> ---

                
	}

	/**
	 * Any nonzero transaction type counts as transacted. In this class types 1 and 2 are handled
	 * explicitly.
	 */
	private  boolean isTransacted()
	{
		// --- <<IS-START(isTransacted)>> ---
		return _alias.getTransactionType() != 0;
		// --- <<IS-END>> ---

                
	}

	/**
	 * Invokes when the transaction completed abnormally
	 * 
	 * @param pipeline
	 * @param errorInfo
	 * @throws com.wm.util.ServerException
	 * @throws com.wm.app.b2b.server.ISRuntimeException
	 */
	@Override
	public  void serviceFailed(IData pipeline, IData errorInfo)
		throws ServerException, ISRuntimeException
	{
		// --- <<IS-START(serviceFailed)>> ---
		
		boolean rollback = false;
		String errorClass = null;    //default exception class
		String errorMessage = null;  	//default exception message
		
		//set exception and error message
		if(errorInfo != null && _allowRollbackList != null){
			IDataCursor ic = errorInfo.getCursor();
	
			errorClass = IDataUtil.getString(ic, "$errorType");
			errorMessage = IDataUtil.getString(ic, "$error");
			
			// Only error types longer than one character are compared against the allow list.
			if(errorClass != null && errorClass.length() > 1){
				// rollback is allowed only for error types in _allowRollbackList
				for(int i=0;i<_allowRollbackList.length; i++){
					if(errorClass.equals(_allowRollbackList[i])){
						JournalLogger.logDebugPlus(5, 63,
							    134,errorClass);
						// An allowed error type is treated as transient, which means a rollback
						// and redelivery; anything else is treated as permanent.
						rollback = true;
						break;
					} 
				}
			} 
		}
	
		handleTxProcessingException(pipeline, errorClass, errorMessage, rollback);	
		// Resources are delisted after the history and events are updated, with false marking an
		// unsuccessful completion.
		delistResources(false,pipeline);
		// --- <<IS-END>> ---

                
	}

	// +++ protected methods +++
	@Override
	protected void closeTransactedSessions(TransactedSessionMap sessionMap) {
		Iterator<Map.Entry<String, TransactedSession>> it = sessionMap.iterator();
		Map.Entry<String, TransactedSession> sessionEntry = null;
	
		while (it.hasNext()) {
			sessionEntry = it.next();
		
			//TransactionalSessions that do NOT have the same key as this already finished trigger
			if (!sessionEntry.getKey().equals(_alias.getName())) { 
				try {
					TransactedSession ts = sessionEntry.getValue();
					ts.onComplete();		
				} catch(Throwable t) 	{
					JournalLogger.logError(22, 
						134, t.toString());
				}
			}
		}
	}

	// +++ private methods +++
	/**
	 * Gets the singleton instance of session manager
	 * 
	 * @return ssnMgr
	 */
	private  SessionManager getSessionManager() throws Exception
	{
		// --- <<IS-START(getSessionManager)>> ---
		if(_ssnMgr == null) {
			// The session manager is created on first use and then shared by all tasks through the
			// static field.
			_ssnMgr = SessionManager.create();
		}
		
		return _ssnMgr; 
		
		// --- <<IS-END>> ---

                
	}
}
