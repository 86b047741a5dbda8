package com.wm.app.b2b.server.dispatcher.trigger;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.InboundBrokerDocStrategy;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.dispatcher.um.trigger.WmMessagingProtocolInfoImpl;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ConnectionException;
import com.wm.app.b2b.server.invoke.RetryInterruptedException;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.Header;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.sql.SQLException;

public class TriggerTask implements Runnable {

    protected static final boolean _debug = false;

	protected IDispatcherManager _dm;
	protected Trigger _trigger;
	protected TriggerTaskHelper _helper;
	protected DispatcherMessage _msg;
    protected String _triggerName;
	protected TriggerInputControl _tic;
	protected TriggerOutputControl _toc;
	/**
	 * Static, so every construction overwrites the user shared by all tasks with the current
	 * trigger user.
	 */
	protected static User _executeUser;
    
    // property which indicates how to handle preprocess failure.  
    private static final boolean _preprocessingSuspendOnError =
    	Config.getBooleanProperty(false, "watt.server.trigger.preprocess.suspendAndRetryOnError");
    
    // property which indicates how to handle preprocess failure due to 
    // a ConnectionException.
    private static final boolean _preprocessingMonitorOnConEx =
        Config.getBooleanProperty(false, "watt.server.trigger.preprocess.monitorDatabaseOnConnectionException");
        
    // flag to indicate if session should be reused by triggers
    private static boolean _reuseSession = TriggerUtil.isReuseSession();
    
    // Manager control of active session
	private static SessionManager _ssnMgr;

	// The following members hold references to common instances of
	// the controls.
	protected static ControlledTriggerSvcThreadPool _triggerThreadPoolControl = ControlledTriggerSvcThreadPool.getInstance();
	protected static InboundBrokerDocStrategy _inboundBrokerDocStrategy = InboundBrokerDocStrategy.getInstance();

	public TriggerTask(IDispatcherManager dm, DispatcherMessage msg, TriggerOutputControl toc, Trigger trigger) {
		_dm = dm;
		_msg = msg;
		_toc = toc;
		_trigger = trigger;
		// Re-read on each task so that a change to the trigger user applies to tasks created
		// afterwards.
		_executeUser = TriggerManager.getTriggerUser();

		if (_trigger != null)
            _triggerName = _trigger.getNSName().getFullName();
        
        try {
            // A lookup failure leaves _tic null, and run() then skips the low-watermark wake-up.
            _tic = (TriggerInputControl)_inboundBrokerDocStrategy.find(_triggerName);
        } catch (ControlException e) {
            // _tic stays null
        }
	}
	
	private SessionManager getSessionManager() throws Exception {
		// Lazy creation without synchronization, so concurrent first calls may each create a
		// manager.
		if (_ssnMgr == null)
			_ssnMgr = SessionManager.create();
		return _ssnMgr;
	}

	public void run() {

        try {
            Thread.currentThread().setName("TriggerTask:" + ControlledTriggerSvcThreadPool.getInstance().getActive() + ":" + _triggerName);
        } catch (ControlException e) {
            // keep the current thread name
        }
        boolean acknowledge = true;
        Session newSession = null;
		try {
			boolean preprocessOk = false;
			InvokeState iState = null;
			Session session = null;
			try {

				// Set the Session in new invoke state
	    		ServerThread svr_thread = (ServerThread)Thread.currentThread();
				iState = new InvokeState();
				svr_thread.setInvokeState(iState);
				iState.setUser(_executeUser);
				
				// set session on prefetch-thread to correct session
				// When using the reuse session configuration, the session is
				// bound the entire life of the trigger, while the default behavior
				// is to have the session bound for a single execution at a time.
				if (_reuseSession) {
					session = _trigger.getSession();
					iState.setSession(session);
				}
				else {
					// create a new session context
		     	    newSession = getSessionManager().createContext(Long.MAX_VALUE, _triggerName);
					newSession.setTriggerSessionType(Session.TriggerSessionType.PerExecution);
					iState.setSession(newSession);
				}
	
				// Invoke any preprocessing logic provided by this helper
				preprocessOk = _helper.preProcess(_msg);
	
			} catch (ISRuntimeException irte) {
				
			    // if suspend and retry on error is configured or the trigger's redelivery failure action is 1,
			    // suspend trigger and keep initial acknowledgement undone
			    if (_preprocessingSuspendOnError || (_trigger.getRedeliveryFailureAction() == 1)) {
                    try {
                        // do not acknowledge
                        acknowledge = false;
                      
	                    // suspend processing through facade
	                    TriggerFacade facade = new TriggerFacade(_trigger);
                    
                        // suspend processing and retrieval
                        facade.setProcessingSuspended(true, false, true);
                        facade.setRetrievalSuspended(true, false, true);
                    
                        // log error
                        String msgDebug = null;
                        Throwable wrappedException = irte.getWrappedException();
                        // An SQLException always, and a ConnectionException only when the property
                        // is set, sends the trigger to the history database monitor instead of its
                        // own service.
                        if ((wrappedException instanceof SQLException) ||
                             ((wrappedException instanceof ConnectionException) && _preprocessingMonitorOnConEx)) {
                            msgDebug = "Trigger Preprocessing Failure occurred for trigger " + _trigger.getNSName().getFullName() +
                            ": " + wrappedException + " The trigger will be automatically suspended. IS will monitor the" +
                            " DocumentHistory JDBC resource then restart the trigger when the error has been resolved.";
                        
                            // override service name
                            _trigger.overrideResourceMonitoringSvcName(NSName.create("wm.server.triggers:monitorHistoryDB"));
                           
                            // add trigger to monitoring task for history database
                            TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
                            trm.addTrigger(_trigger);
                        }  
                        else if (wrappedException instanceof ConnectionException){
                            msgDebug = "Trigger Preprocessing Failure occurred for trigger " + _trigger.getNSName().getFullName() +
                            ": " + wrappedException + ". The DocumentHistory JDBC alias may not be configured correctly."+
                            "  The trigger will be automatically suspended. You must restart it manually.";
                        }
                        else if (_trigger.getResourceMonitoringSvcName() != null) {
                            msgDebug = "Trigger Preprocessing Failure occurred for trigger " + _trigger.getNSName().getFullName() +
                            ": " + wrappedException + ". The trigger will be automatically suspended. IS will start the" +
                            " Resource Monitoring Service. When the service has returned successfully, IS will restart the trigger.";
                            
                            TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
                            
                            // add trigger to monitoring task
                            trm.addTrigger(_trigger);
                        }
                        else {
                            msgDebug = "Trigger Preprocessing Failure occurred for trigger " + _trigger.getNSName().getFullName() +
                            ": " + wrappedException + ". The trigger will be automatically suspended. You must restart it manually.";

                        }
                    
                        // log error
                        JournalLogger.logCritical(9999, 98, msgDebug);
                    }
                    catch (Throwable t) {
                        // we should not encounter any exceptions. Log and do nothing.
                        JournalLogger.logCritical(9998, 98, t);
                    }
                }
                else {
                    // this is not a fatal situation - log and continue
                    JournalLogger.logCritical(9998, 98, irte);
                }
                // Every failure path forces the post-processing branch with processOk false.
                preprocessOk = false;
			} catch (Throwable unse) {
				// this is not a fatal situation - log and continue
				JournalLogger.logCritical(9998, 98, unse);
				preprocessOk = false;
			}
	
			// If this block throws, the locale, envelope and retry settings may be missing while
			// the service is still invoked below.
			if (preprocessOk) {
				try {
					// 
					// Obtain portable IData form of the message
					//
					IData data = _dm.getDispatcherMessageCoder().decodeToIData(_msg, true);
	
					if (iState != null){
						iState.setRetryCount(_trigger.getMaxDeliveryAttempts());
						iState.setRetryDelay(_trigger.getRedeliveryDelay());
	
						iState.setFromTrigger(true); // alert the framework that processing is from a trigger
	
						IDataCursor dataCr = data.getCursor();
						IData env = IDataUtil.getIData(dataCr, "_env");
						iState.setIncomingMsgEnvelope(env);
						// The trigger name header is set before getProtocolInfoIf, which reads it
						// back.
						_msg.setHeader("trgr", _triggerName);
						iState.setProtocolInfoIf(getProtocolInfoIf(_msg));
	
						//
						// We need to set the locale as defined in the message
						//
						IDataCursor envCr = env.getCursor();
						String eventLocale = IDataUtil.getString(envCr, "locale");
						// Locales one character or shorter are ignored.
						if (eventLocale != null && eventLocale.length() > 1) {
							iContext ic = new iContext(eventLocale);
							if (!ic.equals(iContext.getDefault())) {
								// A reused session is replaced by a per-execution one whenever the
								// message locale differs from the default, so the shared session's
								// locale is never changed.
								if (newSession == null) {
									newSession = getSessionManager().createContext(Long.MAX_VALUE,_triggerName);
									newSession.setTriggerSessionType(Session.TriggerSessionType.PerExecution);
								}
								newSession.setIContext(ic);
								iState.setSession(newSession);
							}
						}
	
						// Ensures a per-execution session exists even when preprocessing succeeded
						// but session setup above did not run.
						if (!_reuseSession && newSession == null) {
							newSession = getSessionManager().createContext(Long.MAX_VALUE, _triggerName);
							newSession.setTriggerSessionType(Session.TriggerSessionType.PerExecution);
							iState.setSession(newSession);
						}
	
					}
	
				}catch (Throwable t) {
					// this is not a fatal situation - log and continue
					JournalLogger.logCritical(9998, 98, t);
				}
	
				try {
					// 
					// Invoke the service.
					//
					boolean processOk = _helper.process(_msg);
	
					// 
					// Invoke any post-processing logic provided by this
					// helper.
					// 
					_helper.postProcess(_msg, processOk, true);
				} catch (RetryInterruptedException rtie) {
					// ignored; no post-processing is done
				} catch (ISRuntimeException isre) {
					// On a service error the original message data is restored before
					// post-processing, which then runs without acknowledgement.
					if (_msg.get_originalData() != null)
						_msg.setData(_msg.get_originalData());
					_helper.postProcess(_msg, false, false);
				}
			} else {
				// acknowledge is false only when the trigger was suspended for a preprocessing
				// error.
				_helper.postProcess(_msg, false, acknowledge);
			}
			
			// TIC must wake up the input if the buffer has dropped
			// below the low watermark. Since the TIC is in control of the trigger
			// that handled the msg, the TIC instance
			// referenced by the trigger is the one that
			// may need a nudge.
            if (_tic != null && _tic.belowLowMark()) {
                _tic.reschedule();
            }
		} catch (CommException tse) {
			// no need to do anything - acknowledgement has been set
		} finally {
			// delete the session for this execution
			if (newSession != null){
				// Only sessions created here are deleted; a reused trigger session is left alone.
				try {
					getSessionManager().deleteContext(newSession.getSessionID());
				} catch (Exception e){
				    JournalLogger.logError(9998, 98, e);
				}
			}

			// Release control *AFTER* houseKeeping
			//
			_triggerThreadPoolControl.onComplete();
			_toc.onComplete();
		}

	}

	public void setHelper(TriggerTaskHelper helper) {
		_helper = helper;
	}
	
    
    /**
     * This method builds the collection of data that is unique to a broker inbound message and 
     * creates a ProtocolInfoIf object to expose this collection.
     * 
     * @param dm                 the DispatcherMessage
     * @return                   the ProtocolInfoIf containing sub protocol-specific information
     */
    private ProtocolInfoIf getProtocolInfoIf(DispatcherMessage dm) {
        
        ProtocolInfoIf protocolInfo = null;
        
        if (dm != null) {
	        // get trigger name
	        String triggerName = null;
	        Header tgrHeader = dm.getHeader("trgr");
	        if (tgrHeader != null) {
	            triggerName = tgrHeader.getValue();
	        }

	        // get the document type that triggered this response
	        String documentTypeName = dm.getType();

	        // get the replyTo
	        String replyTo = null;
	        Header replyEventNameHdr = dm.getHeader("rmsg");
	        if (replyEventNameHdr != null) {
	            replyTo = replyEventNameHdr.getValue();
	        }

	        // get the number of times this message has been redelivered
	        Header retryCountHdr = dm.getHeader("delc");
	        int redeliveryCount = 0;
	        if (retryCountHdr != null) {
	            // A non-numeric delc header throws NumberFormatException.
	            redeliveryCount = Integer.valueOf(retryCountHdr.getValue()).intValue();
	        }
	        
	        String connectionAliasName = _trigger.getConnectionAliasName();
	        String receiptEventId = dm.getMsgID();
	        String receiptSequence = null;
	        
	        Header receiptHdr = dm.getHeader("rseqn");
	        if (receiptHdr != null) {
	            receiptSequence = receiptHdr.getValue();
	        }
	        
	        protocolInfo = new WmMessagingProtocolInfoImpl(WmMessagingProtocolInfoImpl.SubProtocol.BROKER,
	                                                 connectionAliasName, triggerName,
	                                                 documentTypeName, redeliveryCount, replyTo,
	                                                 receiptEventId, receiptSequence);
        }
        return protocolInfo;
    }
}
