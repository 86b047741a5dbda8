package com.wm.app.b2b.server.dispatcher;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.dispatcher.des.trigger.DESExecutionTask;
import com.wm.app.b2b.server.dispatcher.des.trigger.DESMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerResourceMonitor;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerUtil;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMExecutionTask;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.dispatcher.um.trigger.WmMessagingProtocolInfoImpl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.TriggerStatTracker;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ConnectionException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.indoubtresolver.impl.RedeliveryCountInDoubtResolver;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.invoke.RetryInterruptedException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.IMessage;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Retrieve a document from the specified connection provider, set up the
 * document context, and invoke the service associated with the given trigger.
 */
public abstract class AbstractExecutionTask implements Runnable {

	/**
	 * Read once when the class loads, so a change to the setting does not reach task classes that
	 * are already loaded.
	 */
	protected static boolean _reuseSession = TriggerUtil.isReuseSession();

	// resolver used for in-doubt (duplicate) detection
	protected static RedeliveryCountInDoubtResolver _inDoubtResolver = RedeliveryCountInDoubtResolver
			.getInstance();

	// option to suspend trigger
	// in case of failures during preprocessing
	protected static final boolean _preprocessingSuspendOnError = Config
			.getBooleanProperty(false,
					"watt.server.trigger.preprocess.suspendAndRetryOnError");

	// option to monitor the database on connection exceptions during preprocessing
	protected static final boolean _preprocessingMonitorOnConEx = Config
			.getBooleanProperty(false,
					"watt.server.trigger.preprocess.monitorDatabaseOnConnectionException");

	// Debug trace preference.
	protected boolean _debugTrace;
	/**
	 * The global property is checked first. If it is not true, the per-trigger property named by
	 * this key plus "." and the trigger name is checked next.
	 */
	public static final String DEBUG_TRACE_PROPERTY = "watt.server.messaging.debugTrace";

	// alias
	protected ConnectionAlias _alias;

	// trigger to process
	protected Trigger _trigger;

	// handle to the session used when reuseSession is true
	// (i.e. don't attempt to get a new session each time if already have one)
	protected Session _serverSession;

	// handle to the newly created session (we always delete this one).
	protected Session _newSession;

	// fully qualified service dispatcher pdt name
	protected String _pdtName = null;

	// the thread pool associated with the enclosing Trigger
	protected ControlledTriggerSvcThreadPool _threadPool;

	// the "output controller" associated with the enclosing Trigger
	protected TriggerOutputControl _toc;

	// handle to session manager
	protected static SessionManager _ssnMgr;

	// statistics
	protected TriggerStatTracker _stats;

	// the message
	protected IMessage _msg;

	/**
	 * Constructs the execution task instance.
	 * 
	 * @param alias
	 *            The connection alias
	 * @param pdtName
	 *            The pdt to invoke in the event service result is dispatched
	 * @param trigger
	 *            The <code>Trigger</code> instance serving this event
	 * @param toc
	 *            The output controller of the trigger
	 * @param threadPool
	 *            The thread pool of the trigger
	 * @param debugTrace
	 *            unused; the debug trace preference is read from the system
	 *            properties
	 */
	protected AbstractExecutionTask(ConnectionAlias alias, String pdtName,
			Trigger trigger, TriggerOutputControl toc,
			ControlledTriggerSvcThreadPool threadPool, boolean debugTrace)
			throws CommException {
		_pdtName = pdtName;
		_alias = alias;
		_trigger = trigger;
		_threadPool = threadPool;
		_toc = toc;

		// The trigger must be non-null and its stats tracker is cached here. A null trigger fails
		// construction with a NullPointerException before the debug flag is read.
		_stats = _trigger.getTriggerStats();

		// A missing property gives false, because parsing null as a Boolean yields false. The
		// debugTrace constructor argument is never consulted.
		_debugTrace = new Boolean(System.getProperty(DEBUG_TRACE_PROPERTY));
		if (!_debugTrace) {
			String local = DEBUG_TRACE_PROPERTY + "." + trigger.getName();
			_debugTrace = new Boolean(System.getProperty(local));
		}
	}

	/**
	 * Runs the executing <code>Thread</code>.
	 */
	public void run() {
		// The thread name is extended but never restored, so pooled threads build up longer names
		// if they are reused.
		try {
			String currentThreadName = Thread.currentThread().getName();
			Thread.currentThread().setName(
					currentThreadName + " - Trigger ExecutionTask - "
							+ _trigger.getName());
			processMessage();
		} finally {
			// Both completion callbacks run even if processMessage throws, so pool and
			// output-control slots are always released.
			_threadPool.onComplete();
			_toc.onComplete(false);
		}
	}

	/**
	 * Preprocess the message, process the message, and post-process the
	 * message. Post-processing will send an acknowledgement if necessary.
	 */
	protected void processMessage() {

		// Determines whether or not we send an acknowledgement
		boolean shouldAck = true;

		// Determines whether or not process the message
		boolean shouldProcess = true;

		// Determines whether or not the process completed successfully
		boolean processOk = false;

		// option to suspend trigger
		// in case of failures during preprocessing
		boolean suspendTrigger = false;

		// The outer finally deletes a per-execution session on every path, including early
		// failures.
		try {
			try {
				// A null result means the message must not be processed further. It is still
				// acknowledged so that it is not redelivered, and it is counted as a reject.
				_msg = preprocess();
				if (_msg == null) {
					shouldAck = true;
					shouldProcess = false;
					_stats.increment(TriggerStatTracker.Type.REJECT);
				}
			} catch (MessagingCoderException jmsce) {
				// A decoding failure is not acknowledged, so the message stays for redelivery. The
				// trigger is flagged for suspension, which happens only if the suspend option or
				// redelivery failure action 1 is set.
				JournalLogger.logCritical(89, 153, _trigger.getName(), jmsce);
				shouldAck = false;
				shouldProcess = false;
				suspendTrigger = true;
			} catch (ISRuntimeException rte) {
				JournalLogger.logError(41, 153, _trigger.getName(), rte);
				// Whether an ISRuntimeException is acknowledged depends on the suspend and
				// redelivery settings. The message is never processed after this.
				shouldAck = handlePreProcessingRTE(rte);
				shouldProcess = false;
				suspendTrigger = true;
			} catch (Throwable ex) {
				// Any other preprocessing failure is acknowledged and dropped. Suspension here
				// depends only on serial suspend-on-error.
				JournalLogger.logError(41, 153, _trigger.getName(), ex);
				shouldAck = true;
				shouldProcess = false;
				handlePreProcessingException(ex);
			}

			// The null check repeats the one inside the flags, so process is skipped whenever
			// preprocessing returned null.
			if (shouldProcess && (_msg != null)) {
				try {
					process(_msg);
					processOk = true;
					_stats.increment(TriggerStatTracker.Type.PROCESS);

					// Debug trace preference.
					if (_debugTrace) {
						JournalLogger.logDebugPlus(
								4,
								998,
								153,
								"(Processing-Done) MsgId='"
										+ (_msg == null ? "NULL" : _msg
												.getMsgID())
										+ "', shouldAck='" + shouldAck
										+ "', shouldProcess='" + shouldProcess
										+ "', suspendTrigger='"
										+ suspendTrigger + "'");
					}

				} catch (ISRuntimeException rte) {
					// A transient error may leave the message unacknowledged, so it is redelivered
					// when redelivery failure action 1 is set.
					_stats.increment(TriggerStatTracker.Type.TRANSIENT_ERROR);
					JournalLogger.logError(42, 153, _trigger.getName(), rte);
					shouldAck = handleProcessingRTE(rte);
				} catch (RetryInterruptedException e) {
					// the retry was interrupted; the message is neither
					// counted nor treated as failed, and is left for redelivery
					shouldAck = false;
				} catch (Throwable ex) {
					// A fatal error is always acknowledged, so the message is not redelivered.
					_stats.increment(TriggerStatTracker.Type.FATAL_ERROR);
					JournalLogger.logError(42, 153, _trigger.getName(), ex);
					Server.logError(ex);
					shouldAck = true;
					handleProcessingException(ex);
				}
			}

			try {
				// Post-processing runs on every path, including a null message and a failed
				// process. Implementations must accept msg being null.
				postprocess(_msg, processOk, shouldAck);
				// Debug trace preference.
				if (_debugTrace) {
					JournalLogger.logDebugPlus(4, 998, 153,
							"(PostProcessing-Done) MsgId='"
									+ (_msg == null ? "NULL" : _msg.getMsgID())
									+ "', processOk='" + processOk
									+ "', shouldAck='" + shouldAck
									+ "', shouldProcess='" + shouldProcess
									+ "', suspendTrigger='" + suspendTrigger
									+ "'");
				}
			} catch (Throwable t) {
				// An acknowledgement failure is logged and counted but not rethrown, so session
				// cleanup and suspension still happen.
				_stats.increment(TriggerStatTracker.Type.ACK_ERROR);
				JournalLogger.logError(43, 153, _trigger.getName(), t);
			}

			// suspend trigger in case of failures during preprocessing
			if ((_preprocessingSuspendOnError || (_trigger
					.getRedeliveryFailureAction() == 1))
					&& suspendTrigger) {
				// Suspension is decided after post-processing, so the ack or non-ack is sent
				// before the trigger stops retrieving messages.
				suspendThisTrigger();
			}

		} finally {
			// clear out any session
			if (_newSession != null) {
				try {
					// Only the session created for this execution is deleted. A reused trigger
					// session is left alone.
					getSessionManager().deleteContext(_newSession.getSessionID());
				} catch (Exception e) {
					JournalLogger.logError(9998, 134, e);
					// The return inside finally silences any pending exception from the try block.
					return;
				}
			}
		}
	}

	/**
	 * Processes the message. The service associated with the <code>Trigger
	 * </code> instance is executed if it exists.
	 * 
	 * @param msg
	 *            the <code>IMessage</code> containing the document to
	 *            process
	 * @exception Exception
	 *                The <code>Exception</code> thrown when processing fails
	 * @exception ISRuntimeException
	 *                An error condition was encountered
	 */
	protected void process(IMessage msg) throws Exception, ISRuntimeException {
		_trigger.processMessage(msg);
	}

	/**
	 * Sets up the document process this Thread will perform.
	 * 
	 * @param iMessage
	 */
	protected void setup(IMessage iMessage) {
		// get access to the invoke state object
		InvokeState iState = null;
		// The cast requires that this runs on a ServerThread. Any other thread fails with a
		// ClassCastException.
		ServerThread svr_thread = (ServerThread) Thread.currentThread();
		iState = new InvokeState();
		svr_thread.setInvokeState(iState);
		iState.setUser(new User(_trigger.getExecuteUser()));
		iState.setRetryCount(_trigger.getMaxDeliveryAttempts());
		iState.setRetryDelay(_trigger.getRedeliveryDelay());
		iState.setFromTrigger(true);

		IData data = null;
		if (iMessage instanceof UMMessage) {
			// The subclass is inferred from the message type. A non-UM message is assumed to be a
			// DES message handled by a DESExecutionTask, and any other mismatch fails the cast.
			iState.setProtocolInfoIf(((UMExecutionTask) this)
					.getProtocolInfoIf((UMMessage) iMessage));
			data = ((UMMessage) iMessage).getIData();
		} else {
			iState.setProtocolInfoIf(((DESExecutionTask) this)
					.getProtocolInfoIf((DESMessage) iMessage));
			data = ((DESMessage) iMessage).getIData();
		}

		IData env = null;
		if (data != null) {
			IDataCursor dataCr = data.getCursor();
			env = IDataUtil.getIData(dataCr, "_env");
			if (env != null) {
				iState.setIncomingMsgEnvelope(env);
			}
		}

		// When there is no envelope the locale is null, which leads to a default context.
		String eventLocale = env == null ? null : IDataUtil.getString(env.getCursor(), "locale");
		iContext ic = new iContext(eventLocale);
		try {
			if (_reuseSession) {
				_serverSession = _trigger.getSession();
				iState.setSession(_serverSession);
			} else {
				// create a new session for this execution
				String name = _trigger.getName() + iMessage.getMsgID();
				// The session lifetime is Long.MAX_VALUE, so it never expires on its own and
				// depends on the delete in processMessage.
				_newSession = getSessionManager().createContext(Long.MAX_VALUE,
						name);
				_newSession
						.setTriggerSessionType(Session.TriggerSessionType.PerExecution);
				iState.setSession(_newSession);
			}

			// logic to get and set locale into session and invoke state
			if (!ic.equals(iContext.getDefault())) {
				String name = _trigger.getName() + iMessage.getMsgID();
				// A locale session is created only when none exists yet. With session reuse the
				// trigger session keeps its own context and the event locale is not applied.
				if (eventLocale != null && eventLocale.length() > 1) {
					if (_newSession == null) {
						_newSession = getSessionManager().createContext(
								Long.MAX_VALUE, name);
						_newSession
								.setTriggerSessionType(Session.TriggerSessionType.PerExecution);
						// The locale context is set on the per-execution session, whether it is
						// created here or in the non-reuse branch above.
						_newSession.setIContext(ic);
						iState.setSession(_newSession);
					} else {
						_newSession.setIContext(ic);
					}
				}
			}
		} catch (Exception e) {
			// A session failure is logged but not rethrown, so the invoke proceeds without the
			// intended session.
			JournalLogger.logCritical(999, 153,
					"unable to retrieve IS session: " + e);
		}
	}

	/**
	 * marks the trigger as suspended in WmTriggers.
	 * 
	 */
	protected void suspendThisTrigger() {
		try {
			TriggerFacade facade = new TriggerFacade(_trigger);
			// Both processing and retrieval are suspended, so no new messages are fetched and none
			// already fetched are run.
			facade.setProcessingSuspended(true, false, true);
			facade.setRetrievalSuspended(true, false, true);
		} catch (Throwable t) {
			Server.logError(t);
			JournalLogger.logCritical(999, 153,
					"unable to suspend trigger: " + t);
		}
	}

	/**
	 * Returns a handle to a session.
	 * 
	 * @return SessionManager - handle to the session
	 */
	protected SessionManager getSessionManager() throws Exception {
		// The lazy initialisation is unsynchronised, so concurrent tasks may each create a manager
		// and the last one wins.
		if (_ssnMgr == null) {
			_ssnMgr = SessionManager.create();
		}
		return _ssnMgr;
	}

	/**
	 * Lets the InDoubtResolver impl determine if this is a
	 * duplicate message or not.
	 * 
	 * @param message
	 * @throws ISRuntimeException
	 */
	protected boolean checkForDuplicates(IMessage message,
			boolean isRedelivered) throws ISRuntimeException {

		// Defaults to true when the message is null, detection is off, or the message is not
		// persistent. In those cases no resolver lookup is made.
		boolean status = true;
		if (message != null) {
			if (_trigger.getInDoubtDetection() && isPersistent()) {
				HashMap<String, Object> conditions = new HashMap<String, Object>();
				conditions.put("TRIG_NAME", _trigger.getUniqueId());
				conditions.put("TRIG_DISP_NAME", _trigger.getName());
				conditions.put("UUID", message.getMsgID());
				String redCount = "0";
				if (isRedelivered) {
					// The resolver only distinguishes first delivery ("0") from redelivery (">0"),
					// not the exact count.
					redCount = ">0";
				}

				conditions.put("RED_COUNT", redCount);
				if (_trigger.getResolveWithHistory()) {
					conditions.put("MSG_HIST", "Y");
					conditions.put("TBL_VAL", null);
				} else {
					conditions.put("MSG_HIST", "N");
				}

				if (_trigger.getResolverServiceName() != null) {
					conditions.put("RES_SVC", "Y");
					conditions.put("SVC_EXEC", null);
					conditions.put("R_S_NAME", _trigger.getResolverServiceName()
							.getFullName());
				} else {
					conditions.put("RES_SVC", "N");
				}

				// The transport is always recorded as UM, even when a DES subclass calls this.
				conditions.put("TPT", WmMessagingProtocolInfoImpl.SubProtocol.UM);
				conditions.put("TPT_NAME", _alias.getPrefix()
						+ _trigger.getName());

				// Determine EXP_TIME
				long expTime = System.currentTimeMillis()
						+ _trigger.getResolutionHistoryTTL();
				// The expiry is an absolute epoch time in milliseconds. For example, a TTL of
				// 7200000 ms stored at time T expires at T+7200000.
				conditions.put("EXP_TIME", String.valueOf(expTime));

				status = _inDoubtResolver.resolveDocument(message, conditions);
			}
		}
		return status;
	}

	/**
	 * Marks the transaction state of the message as successfully completed
	 * in the InDoubtResolver.
	 * 
	 * @param message
	 * @throws InDoubtException
	 */
	protected void ackInDoubtResolver(IMessage message)
			throws InDoubtException {

		HashMap<String, String> information = new HashMap<String, String>();
		information.put("TRIG_NAME", _trigger.getUniqueId());
		information.put("TRIG_DISP_NAME", _trigger.getName());
		long expTime = System.currentTimeMillis()
				+ _trigger.getResolutionHistoryTTL();
		information.put("EXP_TIME", String.valueOf(expTime));

		_inDoubtResolver.markComplete(message, information);
	}

	/**
	 * This method removes the an entry from the history database for the
	 * operation.
	 */
	protected void removeInDoubtResolverEntry(IMessage message)
			throws SQLException, InDoubtException {

		// The handler is fetched with a null argument and the entry is keyed by the trigger's
		// unique id plus the message id.
		MessageHistoryJDBCHandler jdbcHandler = MessageHistoryJDBCHandler
				.getInstance(null);

		jdbcHandler.deleteUUID(_trigger.getUniqueId(), message.getMsgID());
	}

	/**
	 * Option to suspend trigger in case of failures during preprocessing.
	 * 
	 * decide what action to take in case of exception, collect information
	 * 
	 * @return true if the message should be acknowledged
	 * @param rte
	 */
	protected boolean handlePreProcessingRTE(ISRuntimeException rte) {
		boolean shouldAck = true;
		// Without the suspend option or redelivery failure action 1, the message is acknowledged
		// and no monitoring is started.
		if (_preprocessingSuspendOnError
				|| (_trigger.getRedeliveryFailureAction() == 1)) {

			Throwable wrappedException = rte.getWrappedException();
			// A ConnectionException goes to history-database monitoring only when the monitor
			// option is on. Otherwise it falls through to the branch that just logs it.
			if (wrappedException instanceof SQLException
					|| (wrappedException instanceof ConnectionException && _preprocessingMonitorOnConEx)) {
				JournalLogger.logError(87, 153, new String[] {
						_trigger.getName(), wrappedException.toString() });

				// monitor the history database until it is available again
				_trigger.overrideResourceMonitoringSvcName(NSName
						.create("wm.server.triggers:monitorHistoryDB"));
				TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
				try {
					trm.addTrigger(_trigger);
				} catch (Exception ex) {
					JournalLogger.logError(999, 153,
							"ExecutionTask#handleProcessingRTE: " + ex);
				}
			} else if (wrappedException instanceof ConnectionException) {
				JournalLogger.logError(86, 153, new String[] {
						_trigger.getName(), wrappedException.toString() });
			} else {

				if (_trigger.getResourceMonitoringSvcName() != null) {
					String msg = "Trigger Preprocessing Failure occurred for trigger "
							+ _trigger.getNSName().getFullName()
							+ ": "
							+ wrappedException
							+ ". The trigger will be automatically suspended."
							+ " IS will start the"
							+ " Resource Monitoring Service. When the service"
							+ " has returned successfully, IS will restart" + " the trigger.";

					JournalLogger.logError(998, 134, msg);
					TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
					try {
						trm.addTrigger(_trigger);
					} catch (Exception ex) {
						JournalLogger.logError(999, 153,
								"ExecutionTask#handleProcessingRTE: " + ex);
					}
				} else {
					String msg = "Trigger Preprocessing Failure occurred for trigger "
							+ _trigger.getNSName().getFullName()
							+ ": "
							+ wrappedException
							+ ". The trigger will be automatically suspended."
							+ " You must restart it manually.";

					JournalLogger.logError(998, 134, msg);
				}

			}
			// Every path in this branch withholds the acknowledgement, so the message is
			// redelivered once the trigger resumes.
			shouldAck = false; // don't ack, try to reDeliver
		}

		return shouldAck;
	}

	/**
	 * Option to suspend trigger in case of failures during preprocessing.
	 * 
	 * decide what action to take in case of exception, collect information
	 * 
	 * @param ex
	 */
	protected void handlePreProcessingException(Throwable ex) {
		if (_trigger.getSerialSuspendOnError()) {
			suspendThisTrigger();
		}
	}

	/**
	 * Decide what action to take in case of a runtime exception during
	 * processing.
	 * 
	 * @return true if the message should be acknowledged
	 * @param rte
	 */

	protected boolean handleProcessingRTE(ISRuntimeException rte) {
		// Redelivery failure action 1 suspends and withholds the ack so the message is retried
		// later. Otherwise the message is acknowledged, and serial suspend-on-error may still stop
		// the trigger.
		if (_trigger.getRedeliveryFailureAction() == 1) {
			suspendThisTrigger();
			if (_trigger.getResourceMonitoringSvcName() != null) {
				try {
					TriggerResourceMonitor.getInstance().addTrigger(_trigger);
				} catch (Exception ex) {
					JournalLogger.logError(999, 153,
							"ExecutionTask#handleProcessingRTE: " + ex);
				}
			}
			return false;
		} else {
			if (_trigger.getSerialSuspendOnError()) {
				suspendThisTrigger();
			}
		}
		return true;
	}

	/**
	 * Decide what action to take in case of exception during processing.
	 * 
	 * @param ex
	 */
	protected void handleProcessingException(Throwable ex) {
		if (_trigger.getSerialSuspendOnError()) {
			suspendThisTrigger();
		}
	}

	/**
	 * Preprocesses the incoming message and converts to standard
	 * <code>IMessage</code>.
	 * 
	 * @return an IMessage object representing the incoming
	 *         message, or null if message should not be processed further
	 *         (poison pill)
	 * 
	 * @exception MessagingCoderException
	 *                conversion failed
	 */
	protected abstract IMessage preprocess() throws MessagingCoderException;

	/**
	 * Postprocesses the <code>IMessage</code> and sends an acknowledgement
	 * back to the dispatcher.
	 * 
	 * @param msg
	 *            the <code>IMessage</code> to postprocess
	 * @param processOk
	 *            true if the message was successfully processed, otherwise
	 *            false
	 * @param sendAck
	 *            true if acknowledgement should be sent, otherwise false
	 * @throws Exception
	 */
	protected abstract void postprocess(IMessage msg, boolean processOk,
			boolean sendAck) throws Exception;

	/**
	 * Returns true if the incoming message is persistent, otherwise false.
	 * 
	 * @return true if the incoming message is persistent, otherwise false
	 */
	protected abstract boolean isPersistent();
}
