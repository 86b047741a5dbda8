package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.util.JournalLogger;

/**
 * Base class for dispatchers that dispatch messages/documents to 
 * trigger service through output controls.
 */
public abstract class AbstractMessageDispatcher {

    /**
     * Instance identifier. Used for debug.
     */
    protected String _id;

    /**
     * The name of the PDT type. May be null.
     */
    protected String _pdtName = null;

	/**
	 * Message and document listener
	 */
	protected AbstractListener _listener;
	
	/**
	 * Thread pool to dispatch messages/documents to
	 */
	protected ControlledTriggerSvcThreadPool _threadPool;

	/**
	 * Protocol specific connection Alias
	 */
	protected ConnectionAlias _alias;
	
	/**
	 * Trigger to dispatch messages/documents to
	 */
	protected Trigger _trigger;
	
	/**
	 * Trigger output controller 
	 */
	protected TriggerOutputControl _toc;

	/**
	 * True if only one message can be dispatched at a time on a trigger
	 */
	protected boolean _isSerial = false;

	/**
	 * True if tracing is on
	 */
	protected boolean _debugTrace = false;


	/**
	 * Constructor
	 * @param listener -- the Listener that owns this dispatcher
	 * @param threadPool -- the thread pool for dispatching messages/documents
	 */
	public AbstractMessageDispatcher(String id, String pdtName,  AbstractListener listener, ControlledTriggerSvcThreadPool threadPool) {
		_id = id;
        _pdtName = pdtName;
		_listener = listener;
		_threadPool = threadPool;
		_alias = _listener.getConnectionAlias();
		_trigger = _listener.getTrigger();
		_toc = listener.getTriggerOutputControl();
		_debugTrace = _listener.isDebugTraceEnabled();
		try {
			// Serial mode is fixed at construction; a later change to max threads is not seen
			// here, and a failed read leaves it false.
			_isSerial = (_toc.getMax() == 1);
		} catch (Exception e) {}
	}

	/**
	 * Consumes and processes messages as long as the listener is running.
	 */
	public void consumeAndProcessMessages() {

		// The count only grows while tracing and is never reset, so it counts all idle polls.
		long inActiveCount = 0;
		while (_listener.isRunningOrPreparingToStop()) {
			// Blocks while processing is suspended; stop() posts the latch so the loop can exit.
			_listener.waitForSuspendLatch();
			// After waking, PREPARING_TO_STOP or a later state ends the loop without taking
			// another message.
			if (!_listener.isRunning()) {break;}
			boolean didWeProcessAnyMessage;
			didWeProcessAnyMessage = processNextMessage();
			if (_debugTrace) {
				if (didWeProcessAnyMessage) {
					logPollingInformation(true, 0);
				} else {
					logPollingInformation(false, ++inActiveCount);
					// Every 100th consecutive idle poll is also logged at a lower debug level,
					// e.g. at 100, 200, 300.
					if (inActiveCount % 100 == 0) {
						JournalLogger.logDebugPlus(2, 998, 153, "[WMM.LISTENER.10] Trigger " + _trigger.getName() + " is inactive for 100 iterations.");
					}
				}
			}
		}
		// Destroy runs once, when the listener leaves RUNNING and PREPARING_TO_STOP, before the
		// final queue size is logged.
		destroy();
		JournalLogger.logDebugPlus(2, 998, 153, 
		"[WMM.LISTENER.11] Stopping local consumer for trigger: " + (_trigger.getNSName()).getFullName() + ". queue size: " + getQueueSize());
	}

	private void logPollingInformation(boolean didWeProcessAnyMessage, long inActiveCount) {
		String tocState = "";
		try {
		// Failures to read the output control leave tocState empty so tracing never interrupts
		// dispatch.
		tocState = " [max:" + _toc.getMax() + 
		", min:" + _toc.getMin() + 
		", queueSize: " + getQueueSize() + 
		", active:" + _toc.getActive() +
		", inactiveCount:" + inActiveCount + "]";	
		} catch (Throwable t) {
			//best effort
			
		}

		if (didWeProcessAnyMessage) {
  		    JournalLogger.logInfo(998, 153, "[WMM.LISTENER.12] Trigger " + _trigger.getName() + " is processing message with consumer " + _id + tocState);
  		} else {
  		    JournalLogger.logDebugPlus(4, 998, 153, "[WMM.LISTENER.13] Trigger " + _trigger.getName() + " is not processing a message consumer " + _id + tocState);
		}
	}

	/**
	 * Abstract methods for subclasses to use to consume and process messages
	 * while messages are available and they want to do work. 
	 * @return true if a message was processed
	 */
	abstract protected boolean processNextMessage();
	abstract protected long getQueueSize();
	/**
	 * Destruction routine invoked when we're done processing messages
	 */
	abstract protected void destroy();



}
