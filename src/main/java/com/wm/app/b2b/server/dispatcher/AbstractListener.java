package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMChannelFilterPair;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.TriggerStatTracker;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.control.ControlException;
import com.wm.util.JournalLogger;
import com.wm.util.synch.LatchedSemaphore;

import java.util.List;

/**
 * Superclass for WmMessaging message listeners. Methods provide
 * functionality for both UMListener and SagMQListener.
 * Subclasses must implement abstract methods that are specific
 * to the message broker type.
 */
public abstract class AbstractListener implements Runnable {
    /*
     *    ------------------- Constants and class vars ------------------
     */

    public static enum STATE {
        INIT, STARTING, RUNNING, RECONNECTING, PREPARING_TO_STOP, STOPPING, STOPPED
    };

    /**
     * Maximum number of milliseconds to wait for activity to finish before unsubscribing.
     */
    protected static final int MAX_WAIT = 7000;

    /**
     * Minimum number of milliseconds to wait for activity to finish before
     * unsubscribing.
     */
    protected static final int MIN_WAIT = 1000;

    protected STATE _state = STATE.INIT;

    /**
    * Trigger to receive message notifications
    */
    protected Trigger _trigger;

    /**
    * Thread pool for servicing trigger documents
    */
    protected ControlledTriggerSvcThreadPool _threadPool;

    /**
    * Trigger stats and stat group
    */
    protected TriggerStatTracker _stats;

    /**
     * JMX interface for max threads, min threads
     */
    protected TriggerOutputControl _toc;

    /**
    * Number of messages to prefetch
    */
    protected int _queueCapacity;

    protected int _throttledQueueCapacity;

    /**
     * Whether this listener is throttled.
     */
    protected boolean _isThrottled = false;

    protected List<UMChannelFilterPair> _channelFilterPairs;

    /**
    * Synchronization lock object for shutting down this listener
    */
    private Object _stopLock = new Object();

    /**
     * Signaled when the listener is "enabled".
     */
    protected LatchedSemaphore _suspendLatch = new LatchedSemaphore(true);

    /**
     * Latch used for throttling message processing.
     */
    protected LatchedSemaphore _throttleLatch = new LatchedSemaphore(true);

    /**
     * Whether the message listener is running
     */
    protected boolean _messageListenerRunning = false;
    
    /**
     * Name of the debug trace system property
     */
    public static final String DEBUG_TRACE_PROPERTY = "watt.server.messaging.debugTrace";

    /**
     * Flag used to determine whether to turn on listener trace statements.
     */
    protected boolean _debugTrace = new Boolean(System.getProperty(DEBUG_TRACE_PROPERTY)).booleanValue();

    /*
     *    ------------------- Public methods ------------------
     */

    /**
    * Create a new listener.
    *
    * @param trigger the Trigger to be serviced
    * @param tpool the ControlledTriggerSvcThreadPool for servicing trigger documents
    */
    public AbstractListener(Trigger trigger, ControlledTriggerSvcThreadPool tpool) throws CommException {

        /*Check if System property to use trigger specific trace is set*/
        if (!_debugTrace) {
            // A trigger-specific property is consulted only when the global property is unset or
            // not "true"; either one being "true" turns tracing on.
            String local = DEBUG_TRACE_PROPERTY + "." + trigger.getName(); 
            _debugTrace = new Boolean(System.getProperty(local)).booleanValue(); 
        }
        _trigger = trigger;
        _threadPool = tpool;
        _stats = _trigger.getTriggerStats();

        // Look up the trigger output control
        TriggerDispatcherStrategy tds = TriggerDispatcherStrategy.getInstance();
        try {
            // Any failure here, including a null result from find making the next call throw, is
            // reported as a missing output control, and construction fails.
            _toc = (TriggerOutputControl) tds.find(trigger.getName());
            _toc.resetThrottleForUMTrigger();
        } catch (Exception e) {
            throw new MessagingSubsystemException(MessagingBundle.TRIGGER_UNEXPECTED_ERROR, new String[] {_trigger.getName(),
                    "Internal error: TriggerOutputControl is null." });
        }

        // Make sure we always have a capacity of at least 1
        _queueCapacity = _trigger.getMaxDocsPrefetch();
        // A zero or negative prefetch setting would leave no slots, so capacity is clamped to 1.
        if (_queueCapacity < 1)
            _queueCapacity = 1;

        // Get throttle percentage from the inbound doc strategy
        setThrottledQueueCapacity(InboundBrokerDocStrategy.getInstance().getMax());

        // Based on our trigger channel filter set, gather possible channel/filter pairs.
        _channelFilterPairs = _trigger.findUMChannelFilterPairs();
    }

    /**
    * Sets the number of messages this trigger can process when message flow
    * control is in effect. The passed in percentage is calculated against the
    * normal queue capacity so that the number of effective message slots is
    * calculated as:
    *
    * 		queueCapacity * maxPctOfPrefetch / 100
    *
    * The effective number of message slots is always ensured to be > 0.
    *
    * @param maxPctOfPrefetch percentage of capacity allowed when throttling
    */
    public void setThrottledQueueCapacity(int maxPctOfPrefetch) {

        // Setting of any value outside of range means no throttling
        if (maxPctOfPrefetch > 0 && maxPctOfPrefetch < 100) {
            _isThrottled = true;
            // The percentage is applied to the normal capacity and rounded, e.g. 30% of 10 gives 3
            // and 4% of 10 gives 0.4, rounding to 0.
            int adjustedCapacity = Math.round(((float) maxPctOfPrefetch / (float) 100) * _queueCapacity);
            // Rounding can yield 0 for small capacities or percentages, so at least one slot is
            // always kept while throttled.
            if (adjustedCapacity < 1)
                adjustedCapacity = 1;

            _throttledQueueCapacity = adjustedCapacity;

            if (_debugTrace)
                JournalLogger.logDebugPlus(2, 998, 153,
                        "[WMM.LISTENER.01] Trigger " + _trigger.getName() + "setting doc-retrieval throttle to " + maxPctOfPrefetch + "% [capacity = "
                                + _throttledQueueCapacity + "]");

        } else {
            // Values of 0 or less and 100 or more both disable throttling, leaving the previous
            // throttled capacity unused.
            _isThrottled = false;
        }
    }

    /**
     * Contains the main processing loop for this listener.
     */
    @Override
    public void run() {

        try {

            // Only the initial state is advanced here, so a state set before the thread starts,
            // such as STOPPED, is not overwritten at this point.
            if (_state.equals(STATE.INIT))
                _state = STATE.STARTING;

            // Set thread name
            String currentThreadName = Thread.currentThread().getName();
            // The trigger name is appended so log lines from this thread can be tied to the
            // trigger.
            Thread.currentThread().setName(currentThreadName + " - " + _trigger.getName());

            // Block until server is in running state
            Server.waitForStartup();

            // Messaging setup
            init();

            synchronized (_stopLock) {
                if (_state.equals(STATE.STOPPED)) {
                    destroy(false);
                    return;
                }

                // Create listener
                if(!_trigger.isRetrievalSuspended()) {
                	// A trigger whose retrieval is suspended starts without a broker listener;
                	// resumeRetrieval creates it later.
                	createListener();
                }

                // Indicate that we're running
                _state = STATE.RUNNING;
            }

            // Hand over to the message dispatcher
            initMessageDispatcher();

        } catch (Throwable e) {

            // Indicate that we're not running
            _state = STATE.STOPPED;

            // Log this exception in the trigger object so we can view in ns tree
            _trigger.setLastError(e, Trigger.ErrorType.RUNTIME);

            // If listener fails to initialize, shut down this instance straight away
            destroy(false);

            // Any failure during startup leaves the listener STOPPED and cleaned up, and the error
            // is also recorded on the trigger.
            JournalLogger.logError(58, 153, new String[] { _trigger.getName(), e.toString() });

        } finally {
            // Indicate that thread is shutting down
            JournalLogger.logDebugPlus(2, 998, 153,
                    new String[] { "[WMM.LISTENER.02] Listener for trigger " + _trigger.getName() + " is shutting down." });

            // If we're exiting without having been stopped, log it
            if (!_state.equals(STATE.STOPPED)) {
                // Reaching here in any state but STOPPED means the dispatcher loop ended without
                // stop() having completed.
                String warningMsg = "[WMM.LISTENER.03] Trigger " + _trigger.getName() + ": Listener thread stopping with state = " + _state;
                if (_state.equals(STATE.RUNNING)) {
                    // Leaving while still RUNNING is logged as critical because nothing asked the
                    // listener to stop.
                    JournalLogger.logCritical(998, 153, new String[] { warningMsg });
                } else {
                    JournalLogger.logInfo(998, 153, new String[] { warningMsg });
                }
            }
            // The pool is always notified, whether startup failed, the dispatcher returned or stop
            // completed.
            _threadPool.onComplete();
        }
    }

    /**
    * Returns true if we're up and running
    */
    public boolean isRunning() {
        return _state.equals(STATE.RUNNING);
    }

    public boolean isRunningOrPreparingToStop() {
        return _state.equals(STATE.RUNNING) || _state.equals(STATE.PREPARING_TO_STOP);
    }

    /**
     * Whether the message processing is suspended.
     *
     * @spring.ds-description
     *    <ds:name>messageProcessingSuspended</ds:name>
     *    <ds:desc>Whether message processing is suspended.</ds:desc>
     */
    public boolean isProcessingSuspended() {
        return !_suspendLatch.isSignaled();
    }

    /**
     * Suspends/stalls message processing.
     */
    public void suspendProcessing() {
        // Resetting the latch makes dispatcher threads block in waitForSuspendLatch until
        // resumeProcessing posts it again.
        _suspendLatch.semReset();
    }

    /**
    * Resumes message processing.
    */
    public void resumeProcessing() {
        // The throttle is reset before the latch is released so resumed processing does not start
        // under a stale throttle.
        _toc.resetThrottleForUMTrigger();
        _suspendLatch.semPost();
    }

    /**
     * 	Gets the number of messages being processed.
     *
     * 	@spring.ds-description
     *        <ds:name>active</ds:name>
     *        <ds:desc>The number of messages being processed.</ds:desc> 
     */
    public int getActive() {
        int result = 0;
        // The output control can be null only if construction failed partway; 0 is then reported.
        if (_toc != null) {
            try {
                result = _toc.getActive();
            } catch (ControlException e) {
                Server.logError(e);
            }
        }
        return result;
    }

    /**
     * 	Gets the state of the messaging listener.
     *
     * 	@spring.ds-description
     *        <ds:name>state</ds:name>
     *        <ds:desc>The current state of the listener.</ds:desc> 
     */
    public String getState() {
        return _state.name();
    }

    public boolean isStopped() {
        return _state.equals(STATE.STOPPED);
    }

    public boolean isStoppedOrStopping() {
        return _state.equals(STATE.STOPPED) || _state.equals(STATE.STOPPING);
    }

    /**
     * Indicates the intention to stop this listener. Suspension of message
     * processing is mediated by this method.
     */
    public void prepareToStop() {
        // Only a RUNNING listener moves to PREPARING_TO_STOP; the dispatcher loop keeps running in
        // that state but stops dispatching new messages.
        if (_state.equals(STATE.RUNNING))
            _state = STATE.PREPARING_TO_STOP;
    }

    /**
    * Shortcut method for stop(int, boolean) because we dont always want
    * to unsubscribe
    */
    public void stop() {
        // The default timeout of 3000 ms gives a wait of 3 seconds for activity to drain.
        stop(3000);
    }

    /**
    * Shortcut method for stop(int, boolean) because we dont always want
    * to unsubscribe. Parameters are in milliseconds.
    */
    public void stop(int timeoutMillis) {
        stop(timeoutMillis, false);
    }

    /**
    * Shuts down this listener. Ensures we don't process any more new
    * messages, but also waits for up to a specified time to let existing
    * documents finish processing before starting to clean up various
    * resources.
    *
    * @param timeoutMillis Maximum number of msec to wait for activity to finish before cleaning up.
    * @param unsubscribe Whether to drop durable subscription as appropriate
    */
    public void stop(int timeoutMillis, boolean unsubscribe) {

        JournalLogger.logDebugPlus(2, 998, 153,
                "[WMM.LISTENER.04] Stopping trigger " + _trigger.getName() + ". State: " + _state);

        // The lock serializes concurrent stop calls, so cleanup runs once and later callers return
        // on STOPPED.
        synchronized (_stopLock) {

            if (_state.equals(STATE.STOPPED)) {
                return;
            }

            // Make sure we dont go overboard, but contain range of timeout.
            int timeoutSeconds;
            // The timeout is turned into whole seconds within 1 to 7: 500 ms gives 1, 3500 ms
            // gives 3, 20000 ms gives 7.
            if (timeoutMillis > MAX_WAIT)
                timeoutSeconds = 7;
            else if (timeoutMillis < MIN_WAIT)
                timeoutSeconds = 1;
            else
                timeoutSeconds = timeoutMillis / 1000;

            // If messages are still queued, give the dispatcher a moment to process them.
            if ((timeoutSeconds > 1) && !isProcessingSuspended() && (getQueueSize() > 0)) {
                // PREPARING_TO_STOP halts the dispatcher loop's new work while still letting it
                // run briefly before STOPPING.
                _state = STATE.PREPARING_TO_STOP;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            // STOPPING ends the dispatcher loop, which checks isRunningOrPreparingToStop.
            _state = STATE.STOPPING;

            // make sure we aren't waiting on the suspendLatch so we can finish up.
            _suspendLatch.semPost();

            // Wait up to the specified number of seconds for activity to drop to zero.

            for (int ii = 0; isActive() && ii < timeoutSeconds; ii++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }

            // Cleanup goes ahead even while messages are still being processed; the overrun is
            // only logged.
            if (isActive()) {
                JournalLogger.logWarning(57, 153, _trigger.getName(), timeoutSeconds);
            }

            // Perform various cleanup activities
            destroy(unsubscribe);

            // Indicate thats we're stopped
            _state = STATE.STOPPED;

            // Log that the listener has stopped
            JournalLogger.logInfo(67, 153, _trigger.getName());
        }
    }

    private boolean isActive() {
        boolean result = false;
        try {
            // A failed query counts as inactive, so stop does not wait on an output control it
            // cannot read.
            result = _toc.getActive() > 0;
        } catch (ControlException e) {
        }
        return result;
    }

    /*
     *        ------------------- Protected methods ------------------
     */

    /**
    * Stops the RS listener (eg: subscription), and performs and cleanup activities
    * associated with it. Also unsubscribes if needed.
    *
    * @param unsubscribe
    */
    protected void destroy(boolean unsubscribe) {
        try {
            // Failures are logged rather than thrown so run and stop still finish and set STOPPED.
            stopListener(unsubscribe);
        } catch (Throwable e) {
            JournalLogger.logCritical(999, 153, "[WMM.LISTENER.05] Listener.destroy failed: "
                    + e.toString());

            Server.logError(e);
        }
    }

    /**
     * Creates a string to be used to uniquely identify a subscription.
     * The format of the string is [possible prefix ##] triggerName, with
     * ':' and '.' encoded as "__".
     * @param prefix
     */
    protected String createSubscriptionNameString(String prefix) {

        String result;
        // A named object string takes precedence; the prefix is used only when it is null or
        // empty.
        result = _trigger.getNamedObjectString();
        if (result == null || result.length() < 1) {
            if (prefix == null || prefix.length() < 1) {
                result = _trigger.getName();
            } else {
                // With prefix "p" and trigger "a.b:c" the result is "p##a__b__c".
                result = prefix + "##" + _trigger.getName();
            }
        }
        return encodedName(result);
    }

    /**
     * Replaces every ':' and '.' in the given name with "__".
     */
    private String encodedName(String str) {

        // First pass counts ':' and '.' so the output array can be sized exactly, one extra char
        // per match.
        char sArray[] = str.toCharArray();

        int count = 0;

        for (int i = 0; i < sArray.length; i++) {
            if (sArray[i] == ':' || sArray[i] == '.') {

                count++;
            }
        }

        char dArray[] = new char[sArray.length + count];

        int index = 0;

        for (int j = 0; j < sArray.length; j++) {
            if (sArray[j] == ':' || sArray[j] == '.') {

                // Each match writes two underscores, and index shifts later characters right by
                // one per match so far.
                dArray[j + index] = '_';

                dArray[j + index + 1] = '_';

                index++;
            } else {
                dArray[j + index] = sArray[j];
            }
        }

        // The trim also removes any leading or trailing whitespace present in the name.
        return (new String(dArray)).trim();
    }

    /** 
     * Causes the current thread to wait until this component is to proceed. If the component is being resumed when
     * this method is called, the current thread returns immediately.
     */
    protected void waitForSuspendLatch() {
        try {
            // An interrupt ends the wait early, so callers must recheck the state after returning.
            _suspendLatch.semWait();
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
    * Return whether or not this listener serializes the documents destined
    * to this trigger. This is done by the trigger setting max threads 1.
    * @return isSerial
    */
    protected boolean isSerial() {
        boolean result = false;
        try {
            // Max threads of 1 means serial dispatch; an unreadable output control is treated as
            // concurrent.
            result = _toc.getMax() == 1;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Getter that is called by message dispatcher implementations to get
     * access to the trigger output control (for max threads, min threads)
     */
    protected TriggerOutputControl getTriggerOutputControl() {
        return _toc;
    }

    /**
     * Getter that is called by message dispatcher implementations to get
     * access to the trigger being dealt with.
     */
    protected Trigger getTrigger() {
        return _trigger;
    }

    protected boolean isDebugTraceEnabled() {
        return _debugTrace;
    }

    /*
     *        ------------------- Implemented methods ------------------
     */

    public void checkForThrottling() {
        if (_isThrottled) {
            // Posting releases a dispatcher waiting on the throttle latch; unthrottled listeners
            // never block there.
            _throttleLatch.semPost();
        }
    }

    /**
     * Whether retrieval of messages is suspended for this trigger.
     *
     * @spring.ds-description
     *    <ds:name>retrievalSuspended</ds:name>
     *    <ds:desc>Whether retrieval of messages is suspended.</ds:desc>
     */
    public boolean isRetrievalSuspended() {
        // Retrieval state follows the listener flag, which subclasses set when the broker listener
        // is created or stopped.
        return !_messageListenerRunning;
    }

    /**
     * Resume retrieval of messages on this trigger. Causes message directed to this trigger 
     * to begin queuing in the output control.
     * 
     * @execution
     *    [LOCAL]
     *
     * @write-lock
     *      [node]:trigger
     *
     * @throws MessagingSubsystemException
     *    Description : Unable to resume retrieving of messages.
     *    Origin      : System
     */
    public void resumeRetrieval() throws MessagingSubsystemException {
        // A call while the listener is already running does nothing, so repeated resumes are
        // harmless.
        if (!_messageListenerRunning) {
            try {
                createListener();
            } catch (CommException e) {
                MessagingSubsystemException m = new MessagingSubsystemException(MessagingBundle.UNABLE_TO_RESUME_LISTENER, new String[] { _trigger.getName(),
                        e.toString() });
                _trigger.setLastError(m, Trigger.ErrorType.RUNTIME);
                throw m;
            }
        }
    }

    /**
     * Suspends the retrieval of messages on this trigger and clears the
     * local message queue.
     *
     * @execution
     *    [LOCAL]
     *
     * @write-lock
     *    [node]:trigger
     *
     * @throws MessagingSubsystemException
     *    Description : Unable to suspend retrieving of messages.
     *    Origin      : System
     */
    public void suspendRetrieval() throws MessagingSubsystemException {

    	try {
            // The listener is stopped before clearing so no new messages arrive behind the clear.
            stopListener(false);
            clearQueue();
            try {
            	//give sometime to drain off any message that is coming.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            //clear any messages that are sneaked in
            clearQueue();

        } catch (Exception e) {
            // Any failure, including from stopListener, is rethrown as a messaging exception
            // naming the trigger.
            throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_STOP_LISTENER, new String[] { _trigger.getName(), e.toString() });
        }
	
    }

    /*
     *        ------------------- Abstract methods ------------------
     */

    /**
     * Returns a connection alias identifying the RS
     */
    protected abstract ConnectionAlias getConnectionAlias();

    /**
     * Internal method for creating a new listener.
     */
    protected abstract void createListener() throws CommException;

    /**
     * Internal method for starting the message dispatcher.
     */
    protected abstract void initMessageDispatcher();

    /**
     * Returns the number of messages waiting in the local queue.
     */
    public abstract int getQueueSize();

    protected abstract void clearQueue();

    /**
     * Does initialization that is specific to the messaging protocol
     */
    protected abstract void init() throws Exception;

    /**
     * Stops the RS-dependent listener.
     * @param doUnsubscribe a boolean indicating whether or not to unsubscribe from the messaging engine.
     */
    protected abstract void stopListener(boolean doUnsubscribe) throws Exception;

    /**
     * Unsubscribes the trigger from the broker.
     */
    public abstract void unsubscribe();

}
