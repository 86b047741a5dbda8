/*
 * Limits how many executions of one trigger run at once with a Throttle: its high limit is the
 * allowed concurrency, and its pending count is the number of messages handed out and not yet
 * completed. prepareToExecute takes at most the free capacity from a message store and raises the
 * pending count by the number taken. Each message taken needs one onComplete call, which lowers
 * the count and wakes the dispatcher's arrival latches. The IControlObject methods let a
 * controller set the high limit as a percentage of the trigger's configured thread maximum, and a
 * high limit of 0 means suspended.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.Throttle;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.trigger.ProcessingState;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageStore;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

/**
Control object for a {@link Trigger} that determines when to run the trigger and controls the maximum number of concurrent trigger executions.
*/

public class TriggerOutputControl implements IControlObject
{
    // debugging
    private static final boolean _debug = false;

    /**
     * Full namespace name of the trigger, used as the identity and in log and exception arguments.
     */
    private String _name;

    //concurrency controll how many threads are available
    private Throttle _executorCount;

    private Trigger _trigger;

    /**
     * Cleared only by disable and never set back to true here, so after disable prepareToExecute
     * returns null for good.
     */
    private boolean _isRunnable = true;

    //processing state
    private ProcessingState _processingState;

    //dispatchermanager related
    private IDispatcherManager _dm;
    private LatchedSemaphore _messageArrivalLatch;

    /**
     * The third Throttle argument is true for the high-limit-0 and high-limit-1 cases and false
     * only for concurrent triggers.
     */
    public TriggerOutputControl(Trigger trigger, int currentConcurrentSetting, IDispatcherManager dm)
    {
        _dm = dm;

        _trigger = trigger;
        _name = _trigger.getNSName().getFullName();
        _processingState = _trigger.getProcessingState();

        // A high limit of 0 is what isSuspended reports as suspended, so a trigger whose
        // processing is suspended starts suspended.
        if(_trigger.isProcessingSuspended()){
            _executorCount = new Throttle(0,0,true);
        } else if (!_trigger.allowsConcurrent())
        {
          //normal triggers
            if( currentConcurrentSetting == 0)
                _executorCount = new Throttle(0,0,true);
            else
                _executorCount = new Throttle(1,0,true);
        }
        else
            _executorCount = new Throttle(currentConcurrentSetting, 0, false);

    }

// IControlObject interface
    public int getStepSize() throws ControlException
    {
        return -1;
    }

    public int getMax() throws ControlException
    {
        // Reports the live throttle limit, which stepping and setMax change, not the trigger's
        // configured maximum.
        return _executorCount.getHighLimit();
    }

    public int getMin() throws ControlException
    {
        return 1;
    }

    public boolean isActive() throws ControlException
    {
        // Counts messages returned by prepareToExecute or prepareToExecuteUMTrigger that have not
        // yet been matched by onComplete.
        return _executorCount.getCurrentPending() > 0;
    }

    public int getActive() throws ControlException
    {
        return _executorCount.getCurrentPending();
    }

    public void setMin(int min) throws ControlException
    {
        // do nothing
    }

    public boolean isSuspended()throws ControlException
    {
        return _executorCount.getHighLimit() == 0;
    }

    public void setPriority(int priority) throws ControlException
    {
        //do nothing
    }

    public void setMax(int max)throws ControlException
    {
        // No bounds check: a value of 0 suspends the control, and values above the configured
        // maximum are accepted.
        this._executorCount.setHighLimit(max);
    }

    public void setStepSize(int size)throws ControlException
    {
        //do nothing
    }

    public synchronized void stepUp(int units) throws ControlException
    {
        // triggers that don't allow concurrency are not adjusted
        if(!_trigger.allowsConcurrent())
            return;

        // If the control is suspended, do nothing.
        if( isSuspended() ) {
            return;
        }
        int increment = 0;
        int currentHigh = this._executorCount.getHighLimit();

        // The step is a percentage of the configured maximum. With units 25 and a maximum of 10,
        // round(2.5) gives 3, so a limit of 4 becomes 7. A limit of 9 would exceed 10 and is
        // capped at 10.
        increment = Math.round((units/100f) *(this._trigger.getMaxConcurrentThreads()));

        if((currentHigh+increment) <= this._trigger.getMaxConcurrentThreads())
            this._executorCount.setHighLimit(currentHigh+increment);
        else
            this._executorCount.setHighLimit(this._trigger.getMaxConcurrentThreads());

        Object[] args = new Object[] { _name,
                                       Util.getStringFromBundle(DispatchExceptionBundle.class.getName(), DispatchExceptionBundle.TRIGGER_EXECUTION_THREADS),
                                       String.valueOf(this._executorCount.getHighLimit())};
        JournalLogger.logDebugPlus(4,2,125, args);
    }

    public synchronized void stepDown(int units) throws ControlException
    {
            // triggers that don't allow concurrency are not adjusted
                if(!_trigger.allowsConcurrent())
                    return;

            // If the control is suspended, do nothing.
                if( isSuspended() )
                    return;

                int decrement = 0;
                int currentHigh = this._executorCount.getHighLimit();

                // With units 25 and a maximum of 10, the decrement is 3. A limit of 2 would drop
                // to -1, so it is held at 1, and stepping down never suspends the control.
                decrement = Math.round((units/100f) *(this._trigger.getMaxConcurrentThreads()));

                if((currentHigh-decrement) >= 1)
                    this._executorCount.setHighLimit(currentHigh-decrement);
                else
                    this._executorCount.setHighLimit(1);

                 Object[] args = new Object[] { _name,
                                                 Util.getStringFromBundle(DispatchExceptionBundle.class.getName(), DispatchExceptionBundle.TRIGGER_EXECUTION_THREADS),
                                                 String.valueOf(this._executorCount.getHighLimit())};

                JournalLogger.logDebugPlus(4,1,125, args);

    }

    public synchronized void resume() throws ControlException
    {
        // Restores the configured maximum, not the limit in force before suspend. This also
        // applies to triggers that do not allow concurrency.
        _executorCount.setHighLimit(_trigger.getMaxConcurrentThreads());

        // arguments describing the resume event (not logged)
        Object[] args =
            new Object[] { Util.getStringFromBundle( DispatchExceptionBundle.class.getName(),
                                                     DispatchExceptionBundle.TRIGGER_EXECUTION_THREADS ),
                                                     _name };

        //post availability to both latches, will go back to sleep if nothing is there to process
        _dm.getMessageArrivalLatch(true).semPost();
        // Both latches are posted so that waiting dispatch threads recheck the stores now that
        // capacity exists.
        _dm.getMessageArrivalLatch(false).semPost();
    }

    public synchronized void resetThrottleForUMTrigger()
    {
        int high;
        try
        {
            // Falls back to the configured maximum if reading the current limit fails.
            high = getMax();
        } catch (Exception ex)
        {
            high = _trigger.getMaxConcurrentThreads();
        }

        int low = 0;

        // Keeps the low limit one below the high limit. A high limit of 5 gives a low limit of 4,
        // and a high limit of 1 gives 0.
        if(high > 1)
            low = high -1;

        // Replaces the throttle object rather than adjusting the existing one.
        _executorCount = new Throttle(high, low, false);
    }


    /**
     * Stepping without an amount has no effect here; only the percentage forms and stepTo change
     * the limit.
     */
    public void stepUp() throws ControlException
    {
        //do nothing
    }

    public String getIdentity() throws ControlException
    {
        return _name;
    }

    public void stepDown() throws ControlException
    {
        //do nothing
    }


    public void stepTo(int value) throws ControlException
    {
        // triggers that don't allow concurrency are not adjusted
        if(!_trigger.allowsConcurrent())
            return;

        //If the control is suspended, do nothing.
        if( isSuspended() )
            return;

        // This method spec says that value is as follows:
        // 0 <= value <= 100


        if ( (value < 0) || (value > 100) ) {
            throw new ControlException(DispatchExceptionBundle.STEP_SIZE_POSITIVE, DispatchExceptionBundle.class.getName(), new String[] {_name, String.valueOf(value)});
        }

        // originalMax is used for debug logging below
        int originalMax = _executorCount.getHighLimit();

        int configuredMax =  _trigger.getMaxConcurrentThreads();
        // With value 50 and a configured maximum of 7, round(3.5) gives 4. A value of 0 rounds to
        // 0 and is raised to 1, so stepTo never suspends the control.
        int newMax = Math.round((value/100f) *(configuredMax));
        if(newMax<1)
            newMax = 1;

        _executorCount.setHighLimit(newMax);
        // adjust low limit if needed
        if (_executorCount.getLowLimit() > 0) {
            int newLow = newMax - 1; // low = max - 1
            _executorCount.setLowLimit(newLow);
        }

        // Use JournalLogger to log DEBUG event...
        Object[] args =
            new Object[] { _name,
                           Util.getStringFromBundle( DispatchExceptionBundle.class.getName(),
                           DispatchExceptionBundle.TRIGGER_EXECUTION_THREADS ),
                           String.valueOf(newMax)};

        // Uses the same debug codes as stepUp (2) and stepDown (1), chosen by whether the limit
        // rose.
        if (newMax > originalMax) {
            JournalLogger.logDebugPlus(4,2,125, args);
        } else {
            JournalLogger.logDebugPlus(4,1,125, args);
        }
                }

    public synchronized void suspend() throws ControlException
    {
        // Once the high limit is 0, prepareToExecute returns null because any pending count
        // already reaches the limit. Executions in progress still finish and call onComplete.
        _executorCount.setHighLimit(0);

        // arguments describing the suspend event (not logged)
        Object[] args =
            new Object[] { Util.getStringFromBundle( DispatchExceptionBundle.class.getName(),
                                                     DispatchExceptionBundle.TRIGGER_EXECUTION_THREADS ),
                                                     _name };
    }

    public int getPriority() throws ControlException
    {
        return -1;
    }

    public void reset() throws ControlException
    {
        // Triggers that do not allow concurrency go back to one thread, and others go back to the
        // configured maximum. Both clear the low limit.
        if(!_trigger.allowsConcurrent()){
            _executorCount.setHighLimit(1);
            _executorCount.setLowLimit(0);
        } else {
            _executorCount.setHighLimit(_trigger.getMaxConcurrentThreads());
            _executorCount.setLowLimit(0);
        }
    }

// non-interface methods

    /* indicates whether this ExecutionControl is still accepting work
     */
    public synchronized boolean isRunnable() throws ControlException
    {
        return _isRunnable;
    }

    /**
     * Unlike prepareToExecute, this counts one pending execution without checking the delivery
     * state, the runnable flag or free capacity. The caller must balance it with onComplete.
     */
    public synchronized void prepareToExecuteUMTrigger(){
        try {
            _executorCount.checkForSuspend(0);
        } catch (InterruptedException e) {
            //ignored
        }
        _executorCount.incrPendingCnt(1);
    }

    public synchronized Object[] prepareToExecute(Object store)
    {

        // Either flag being off stops fetching without touching the pending count.
        if(!_processingState.isDeliveryEnabled() || !_processingState.isExecuteEnabled()){
              return null;
        }

        // if no more room to process, then do not process any more
         if( _executorCount.getCurrentPending() >= _executorCount.getHighLimit() ){
           return null;
         }

        if(!_isRunnable) {
           return null;
        }

        // Free capacity. With a high limit of 5 and 3 pending, at most 2 messages are fetched.
        int remain =  _executorCount.getHighLimit() - _executorCount.getCurrentPending();
        Object[] msg = null;

        try
        {
              //only fetch as many messages that meet the highLimit, ensures all available processing threads are used
            if (store instanceof IMessageStore)
            {
               // The store must be an IMessageStore or a SimpleQueue. Any other type fails the
               // cast, and the catch below turns that into null.
               msg = ((IMessageStore) store).getMessages(remain);
            }
            else
                msg = ((SimpleQueue) store).get(remain);
        } catch (Exception e)
        {
            // A failed fetch returns null and leaves the pending count unchanged.
            return null;
        }

        if(msg != null && msg.length > 0){
            // The count rises by the number of messages actually returned, which may be fewer than
            // remain.
            _executorCount.incrPendingCnt(msg.length);
        }
        return msg;
    }

    /**
     * stops accepting work and waits for the throttle
     */

    public void disable() throws InterruptedException
    {
        synchronized(this){
            _isRunnable = false;
        }
        // Runs outside this object's monitor, so synchronized methods such as prepareToExecute are
        // not blocked while the throttle is checked.
        _executorCount.checkForSuspend(0);
    }

    public void onComplete()
    {
        onComplete(true);
    }

    /**
     * Passing false lowers the pending count without waking the arrival latches.
     */
    public void onComplete(boolean postAllLatches)
    {
        _executorCount.decrPendingCnt(1);
        if(postAllLatches) {
            _dm.getMessageArrivalLatch(true).semPost();
            _dm.getMessageArrivalLatch(false).semPost();
        }
    }

    public Trigger getTrigger(){
        return _trigger;
    }
}
