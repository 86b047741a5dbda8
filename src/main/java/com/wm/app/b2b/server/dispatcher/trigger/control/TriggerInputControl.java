package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.Throttle;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.ControlledBrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.TransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumer;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTask;
import com.wm.app.b2b.server.dispatcher.trigger.ProcessingState;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Controls how many documents a trigger prefetches into its message store. _maxNum is the fill
 * target and _minNum the low mark. _executorCount admits at most one pending retrieval, or none
 * while suspended.
 */
public class TriggerInputControl implements IControlObject
{
    private static final boolean _debug = false;

    private String _identity;

    private int _maxNum = 10; // default is 10 for the control
    private int _minNum = 4;  // default is 4 for the control
    private Trigger _trigger;

    private boolean _isRunnable = true;

    private int _stepSize = 0;

    ////
    // There can only be one pending retrieval at a time.
    ///
    public Throttle _executorCount;   // how many inputs loading to memory
    // for broker support.
    private String _brokerClientId;
    private BrokerTransportFactory _brokerTransportFactory;

    //timer task used for controlling inputs
    private IDmRetrievalTask _timerTask;
    private Object _timerTaskLock;
    private boolean _hasWork = false;

    private IDmConsumer _consumer;

    //DM related
    private IDispatcherManager _dm;

    // Deciding when to request the next document (using scheduler on the
    // dmaccess layer)
    public static final String WATT_KEY_DELAY_INCREMENT_INTERVAL = "watt.server.control.triggerInputControl.delayIncrementInterval";
    private static final long DEFAULT_DELAY_INCREMENT_INTERVAL = 10000L;
    private static long DELAY_INCREMENT_INTERVAL;

    public static final String  WATT_KEY_DELAYS = "watt.server.control.triggerInputControl.delays";
    private static final String DEFAULT_DELAYS = "500,1000,1500,5000";

    private static long [] DELAYS;

    // static initializer if reading the delays fails - use defaults
    static {
        try {
            String value = null;
            // Config.getProperty takes the default first and the key second. A missing property
            // therefore yields the default text rather than null.
            value = Config.getProperty(String.valueOf(DEFAULT_DELAY_INCREMENT_INTERVAL),WATT_KEY_DELAY_INCREMENT_INTERVAL);
            // A non-numeric value throws here and sends the whole block to the catch. The delay
            // list is then reset to its defaults as well, not just this interval.
            DELAY_INCREMENT_INTERVAL  = Integer.parseInt(value.trim());

            value = Config.getProperty(String.valueOf(DEFAULT_DELAYS),WATT_KEY_DELAYS);

            // Empty tokens are skipped, so "500,,1000" gives two delays. A blank or comma-only
            // value gives a zero-length array. The catch does not repair that, and
            // Sleeper.calculateSleep then falls back to 5000.
            StringTokenizer st = new StringTokenizer(value,",");
            Vector<String> elements = new Vector<String>();
            while(st.hasMoreElements()) elements.add((String)st.nextElement());

            DELAYS = new long[elements.size()];
            for(int i=0;i<elements.size();i++) {
                String elem = elements.elementAt(i);
                DELAYS[i]=Long.parseLong(elem.trim());
            }

        } catch (Exception e) {
            // Both settings are reset together, so one bad entry discards the other valid setting
            // too.
            DELAY_INCREMENT_INTERVAL = DEFAULT_DELAY_INCREMENT_INTERVAL;
            long [] defaultDelays = {500,1000,1500,5000};
            DELAYS = defaultDelays;
            JournalLogger.logWarning(15, 125);
            Server.logError(e);
        }

    }

    /**
     * A maxNum of 0, or a trigger whose retrieval is suspended, starts with a throttle high limit
     * of 0. Such a control reports isSuspended() until resume() is called.
     */
    public TriggerInputControl(Trigger trigger, int maxNum, int minNum, IDispatcherManager dm) throws CommException
    {
        _dm = dm;

        // The consumer is requested before _trigger is assigned, so it only sees the trigger
        // passed in.
        _consumer = _dm.getDmConsumer(trigger,this);

        _trigger = trigger;
        _identity = trigger.getNSName().getFullName();
        _maxNum = maxNum;
        _minNum = minNum;

        // don't allow more than one pending doc for any input node
        //-------------------------------------
        if (_maxNum == 0 || trigger.isRetrievalSuspended()) {
            _executorCount = new Throttle(0,0,true);
        } else {
            _executorCount = new Throttle(1,0,true);
        }

        //-------------------------------------

        _trigger.getProcessingState();

        _timerTaskLock = new Object();

        // set the broker client id
        TransportFactory tf = _dm.getTransportFactory();
        // The broker client id is set only for a broker transport factory. Otherwise getClientId()
        // returns null until setClientId is called.
        if (tf instanceof BrokerTransportFactory) {
            _brokerTransportFactory = (BrokerTransportFactory)tf;
            _brokerClientId = _brokerTransportFactory.resolveTriggerName(_trigger.getNSName());
        }
    }


// IControlObject interface

    public int getMax() throws ControlException
    {
        return _maxNum;
    }

    public int getMin() throws ControlException
    {
        return _minNum;
    }

    /**
     * Reports the number of documents currently held in the consumer's message store.
     */
    public int getActive() throws ControlException
    {
        if(_consumer == null)
            throw new ControlException(DispatchExceptionBundle.STORE_MISSING,DispatchExceptionBundle.class.getName(),new String[]{_identity});

        return _consumer.getMessageStoreSize();
    }

    public int getStepSize() throws ControlException
    {
        return _stepSize;
    }

    public boolean isSuspended()throws ControlException
    {
        // A high limit of 0 is how suspension is represented; suspend() sets it and resume()
        // restores it to 1.
        return _executorCount.getHighLimit() == 0;
    }

    public boolean isActive()throws ControlException
    {
        // Always false for inputs; activity is reported through getActive() instead.
        return false;
    }

    public void setMax(int max)throws ControlException
    {
        _maxNum = max;

    }

    public void setMin(int min)throws ControlException
    {
        _minNum = min;

    }

    public void setStepSize(int size)throws ControlException
    {
        if (size < 0)
            throw new ControlException(DispatchExceptionBundle.STEP_SIZE_POSITIVE, DispatchExceptionBundle.class.getName(), new String[] {_identity, String.valueOf(size)});

        _stepSize = size;
    }

    public void setPriority(int priority) throws ControlException
    {
        // do nothing, priorities are not for inputs
    }

    /**
     * value is a percentage of the configured prefetch counts, not an absolute count. With max 10,
     * configured max 20 and value 25: 10 + 0.25*20 = 15. Each result is capped at its configured
     * value.
     */
    public void stepUp(int value) throws ControlException
    {
        // If the control is suspended, do nothing.
        if( isSuspended() )
            return;

        if (value < 0)
            throw new ControlException(DispatchExceptionBundle.STEP_SIZE_POSITIVE, DispatchExceptionBundle.class.getName(), new String[] {_identity, String.valueOf(value)});

        int configuredMax =  _trigger.getMaxDocsPrefetch();
        _maxNum = Math.round(_maxNum + (value/100f) *(configuredMax));
        if(_maxNum>configuredMax)
            _maxNum = configuredMax;

        int configuredMin =  _trigger.getMinDocsPrefetch();
        _minNum = Math.round(_minNum + (value/100f) *(configuredMin));
        if(_minNum>configuredMin)
            _minNum = configuredMin;

        // Use JournalLogger to log DEBUG event...
        Object[] args =
            new Object[] { _identity,
                           Util.getStringFromBundle( DispatchExceptionBundle.class.getName(),
                           DispatchExceptionBundle.DOCUMENT_STORE_CAPACITY ),
                           String.valueOf(_maxNum)};

        JournalLogger.logDebugPlus(4,2,125, args);
    }

    /**
     * Mirror of stepUp with different floors. Max never drops below 1, so a running trigger keeps
     * fetching. Min may reach 0. With max 15, configured max 20 and value 50: round(15 - 10) = 5.
     */
    public void stepDown(int value) throws ControlException
    {
        // If the control is suspended, do nothing.
        if( isSuspended() )
            return;

        if (value < 0)
            throw new ControlException(DispatchExceptionBundle.STEP_SIZE_POSITIVE, DispatchExceptionBundle.class.getName(), new String[] {_identity, String.valueOf(value)});

        int configuredMax =  _trigger.getMaxDocsPrefetch();
        int configuredMin =  _trigger.getMinDocsPrefetch();
        _maxNum = Math.round(_maxNum - (value/100f) *(configuredMax));
        if(_maxNum<1)
            _maxNum = 1;

        _minNum = Math.round(_minNum - (value/100f) *(configuredMin));
        if(_minNum<0)
            _minNum = 0;


        // Use JournalLogger to log DEBUG event...
        Object[] args =
            new Object[] { _identity,
                           Util.getStringFromBundle( DispatchExceptionBundle.class.getName(),
                           DispatchExceptionBundle.DOCUMENT_STORE_CAPACITY ),
                           String.valueOf(_maxNum)};

        JournalLogger.logDebugPlus(4,1,125, args);
    }

    /**
     * Only these no-argument forms are synchronized. The int overloads can still run concurrently
     * when called directly.
     */
    public synchronized void stepUp() throws ControlException
    {
        stepUp(_stepSize); // just check on the delegate specifying _stepSize
    }

    public synchronized void stepDown() throws ControlException
    {
        stepDown(_stepSize); // just check on the delegate specifying _stepSize
    }

    /**
     * value sets an absolute percentage of the configured counts rather than a relative step. For
     * example, 50 with configured max 20 gives max 10. Max is floored at 1 even for value 0.
     */
    public void stepTo(int value) throws ControlException
    {
        //If the control is suspended, do nothing.
        if( isSuspended() )
            return;

        // This method spec says that value is as follows:
        // 0 <= value <= 100


        if ( (value < 0) || (value > 100) ) {
            // The step-size error key is reused for an out-of-range percentage.
            throw new ControlException(DispatchExceptionBundle.STEP_SIZE_POSITIVE, DispatchExceptionBundle.class.getName(), new String[] {_identity, String.valueOf(value)});
        }

        // originalMax is used for debug logging below
        int originalMax = _maxNum;

        int configuredMax =  _trigger.getMaxDocsPrefetch();
        int configuredMin =  _trigger.getMinDocsPrefetch();
        _maxNum = Math.round((value/100f) *(configuredMax));
        if(_maxNum<1)
            _maxNum = 1;

        _minNum = Math.round((value/100f) *(configuredMin));
        if(_minNum<0)
            _minNum = 0;

        // Use JournalLogger to log DEBUG event...
        Object[] args =
            new Object[] { _identity,
                           Util.getStringFromBundle( DispatchExceptionBundle.class.getName(),
                           DispatchExceptionBundle.DOCUMENT_STORE_CAPACITY ),
                           String.valueOf(_maxNum)};

        if (_maxNum > originalMax) {
            JournalLogger.logDebugPlus(4,2,125, args);
        } else {
            JournalLogger.logDebugPlus(4,1,125, args);
        }
    }

    /**
     * Only closes the retrieval throttle; documents already in the store are untouched.
     */
    public void suspend() throws ControlException
    {
        _executorCount.setHighLimit(0);

        // arguments describing the suspend event (not logged)
        Object[] args =
                new Object[] { Util.getStringFromBundle( DispatchExceptionBundle.class.getName(),
                                                         DispatchExceptionBundle.DOCUMENT_STORE_CAPACITY ),
                                                         _identity };
    }

    /**
     * reset() is called after reopening the throttle. This discards any earlier step adjustments
     * and goes back to the configured prefetch counts.
     */
    public void resume() throws ControlException
    {
        _executorCount.setHighLimit(1);
        reset();

        // arguments describing the resume event (not logged)
        Object[] args =
                new Object[] { Util.getStringFromBundle( DispatchExceptionBundle.class.getName(),
                                                         DispatchExceptionBundle.DOCUMENT_STORE_CAPACITY ),
                                                         _identity };
    }

    public int getPriority() throws ControlException
    {
        return 0;
    }

    public String getIdentity() throws ControlException
    {
        return _identity;
    }

    public void reset()
    {
        _maxNum = _trigger.getMaxDocsPrefetch();
        _minNum = _trigger.getMinDocsPrefetch();
    }

// non-interface methods


    /**
     * we've hit the low-mark and need to get more messages
     */

    public boolean belowLowMark() throws CommException
    {
        // Returns true when the store is at or below the low mark. With _minNum 0, that means only
        // when the store is empty.
        if( _consumer.getMessageStoreSize() <= _minNum)
            return true;
        else
            return false;
    }

    /**
     * Returns how many documents to fetch to refill the store up to _maxNum. The result is never
     * negative. A null consumer yields 0. The store is refilled only at the low mark or when
     * schedule(true) signalled work.
     */
    public int getNumberOfEventsToRead() throws CommException, TSException
    {
        int numDocsToRead = 0;

        if( _consumer != null )
        {
            int docsInStore = _consumer.getMessageStoreSize();

            // only read when the store is at the low mark or work is pending
            if( belowLowMark() || _hasWork)
                numDocsToRead = _maxNum - docsInStore;
            else
                return 0;
            ////////////

            if( numDocsToRead < 1 )
                return 0;
        }

        if( numDocsToRead < 0 )
            numDocsToRead = 0;

        return numDocsToRead;
    }

    /**
     * method that the capacity monitor calls at scheduled intervals to
     * determine if the trigger needs documents.
     * if there is room for a document to be read then the consumer is returned.
     * Otherwise null is returned.
     */

    public synchronized IDmConsumer prepareToExecute() throws CommException
    {
        // The checks run in a fixed order. Disabled delivery or execution returns null without
        // rescheduling. A full throttle reschedules with backoff. A disabled control simply stops.
        // A closed broker connection also reschedules.
        ProcessingState state = _trigger.getProcessingState();

        if( !state.isDeliveryEnabled() || !state.isExecuteEnabled() )
            return null;

        // if the document is already being processed by another thread, don't
        // return it...

        if( _executorCount.getCurrentPending() >= _executorCount.getHighLimit() )
        {
            // Keeps polling on a growing delay instead of dropping the trigger from scheduling.
            schedule(false);
            return null;
        }

        if(!_isRunnable)
        {
            return null;
        }

        // for broker triggers, need to connect to ibroker to pick up next msg
        if (_brokerTransportFactory != null) {
            ControlledBrokerTransport brokerTransport;
            brokerTransport = (ControlledBrokerTransport)_brokerTransportFactory.getTransport(_brokerClientId);
            // A transport state of 0 is treated the same as a missing transport: the trigger backs
            // off and retries later.
            if ((brokerTransport == null) || (brokerTransport.getState() == 0)) {
                // don't reactivate trigger if ibroker is closed
                schedule(false);    // schedule will wake up on interval
                return null;
            }
        }
        // Each successful return takes one throttle slot. The caller must call onComplete() to
        // release it, otherwise every later call sees the throttle as full.
        _executorCount.incrPendingCnt(1);
        return  _consumer;
    }

    /**
     * stops accepting work, waits for the throttle and cancels the
     * current timer task
     */

    public void disable() throws InterruptedException
    {
        synchronized(this)
        {
            _isRunnable = false;
        }
        // Waits for pending retrievals to drain before the timer task is cancelled.
        _executorCount.checkForSuspend(0);

        synchronized(_timerTaskLock)
        {
            IDmRetrievalTask currentTask = getTimerTask();
            if( currentTask != null )
                currentTask.cancel();
        }
    }

    public String getClientId()
    {
        return _brokerClientId;
    }

    public void setClientId(String clientId) {
        _brokerClientId = clientId;
    }

    public void onComplete()
    {
        // Pairs with incrPendingCnt in prepareToExecute.
        _executorCount.decrPendingCnt(1);
    }

    /**
     *Schedules the input to get the next message; Will allow backend systems to
     *pace the retrieval of messages
     */
    public void schedule(boolean hasWorkNow) throws CommException
    {
        //without a retrieval scheduler there is nothing to schedule
        if( _dm.getDmRetrievalScheduler() == null )
            return;

        // With work pending, the backoff clock is cleared and the task runs immediately (delay 0).
        // With no work, the delay grows via the Sleeper the longer the idle period lasts.
        long now = System.currentTimeMillis();

        // the timer lock guards the timer task and the sleeper
        long millis = 0;

        // The lock keeps _timerTask, _hasWork and the sleeper state consistent with one another
        // against reschedule() and disable().
        synchronized( _timerTaskLock )
        {
            if (hasWorkNow) {
                sleeper.clear();
            } else {
                millis = sleeper.calculateSleep();
            }

            _hasWork = hasWorkNow;

            IDmRetrievalTask task = createTimerTask();

            task.setExecTime(millis+now);
            task.setHasWorkNow(hasWorkNow);

            _dm.getDmRetrievalScheduler().schedule(task);
        }
    }

    /**
     *this will cancel the current timertask and reset the time the server checks
     *for work to be done
     */
    public void reschedule() throws CommException
    {
        //without a retrieval scheduler, prime the broker transport directly
        if( _dm.getDmRetrievalScheduler() == null )
        {
            //notify the broker to prime itself
            if( _brokerTransportFactory != null ) {
                ControlledBrokerTransport brokerTransport = (ControlledBrokerTransport)_brokerTransportFactory.getTransport(_brokerClientId);
                // Failures here are swallowed; priming is best effort, and a null transport also
                // ends up here.
                try {
                    brokerTransport.resume();
                    // Primes only the free space: _maxNum minus the documents already stored.
                    brokerTransport.prime(_maxNum-_consumer.getMessageStoreSize());
                } catch (Exception e) {}
            }

            return;
        }

        synchronized(_timerTaskLock)
        {
            IDmRetrievalTask currentTask = getTimerTask();
            if(currentTask != null)
            {
                // Reschedules only if the cancel succeeded. A task that has already run, or is
                // running, will schedule its own successor.
                if(currentTask.cancel())
                    schedule(true);
            }
        }
    }

    /**
     * Backoff that picks a delay by elapsed idle time. With the defaults 10000 and
     * {500,1000,1500,5000}, 0–9.9 s gives 500, 10–19.9 s gives 1000, and 30 s or more gives 5000.
     */
    private static class Sleeper
    {
        boolean _debug = false;
        volatile long _delayIncrementInterval;
        volatile long _start;
        volatile long[] _delays;

        Sleeper(long delayIncrementInterval, long[] delays)
        {
            _delayIncrementInterval = delayIncrementInterval;
            _delays = delays;
            // when -1 then start was not yet initialized for this incident
            _start = -1;
        }

        // the delay grows with the time elapsed since the first call
        long calculateSleep()
        {
            try
            {
                long now = System.currentTimeMillis();
                long dur;
                // _start of -1 marks the first call of an idle stretch. That call returns the
                // first delay and starts the clock.
                if (_start != -1) {
                    dur = now-_start;
                } else {
                    dur = 0;
                    _start = now;
                }

                long periods = dur / _delayIncrementInterval;

                int index = (int)periods; // periods cannot be large in practice

                // The delay is clamped to the last entry. An empty array or a zero interval throws
                // instead and falls to the 5000 fallback.
                if(index >= _delays.length) // use the last value if periods are too big
                    index = _delays.length-1;

                return _delays[index];
            }catch(Exception e)
            {
                if(_debug)
                {
                    e.printStackTrace();
                }

                return 5000; // fallback delay
            }
        }

        void clear() {
            _start = -1;
        }
    }


    private Sleeper sleeper = new Sleeper(DELAY_INCREMENT_INTERVAL,DELAYS);

//////////////////
    public IDmRetrievalTask getTimerTask(){
        return _timerTask;
    }

    public IDmRetrievalTask createTimerTask() throws CommException{
        // Without a scheduler no new task is made, and the previous task, possibly null, is
        // returned.
        if(_dm.getDmRetrievalScheduler() == null)
            return _timerTask;

        IDmRetrievalTask task = _dm.createDmRetrievalTask(_identity,this);
        _timerTask = task;
        return task;

    }
}
