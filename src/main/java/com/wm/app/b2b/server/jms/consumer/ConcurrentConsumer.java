package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jca.transactions.ISARTTransactionBridge;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.TransactedSession;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.transaction.Transaction;

/**
 * Represents an consumer thread that has the ability to spawn additional
 * threads to process batched messages or messages that arrive along with a
 * message burst.
 * 
 */
class ConcurrentConsumer extends Consumer {


    private ConsumerContextPool _sessionPool;
    private int _consumerIndex;
    private long _consecutiveMessages = 0;
    private int _consecutiveMisses = 0;

    private static int NIRVANA_POLLING_INTERVAL;
    private static int NIRVANA_JOIN_POLLING_INTERVAL;


    /**
     * Server property for a secondary thread polling interval.
     */
    private final static String SECONDARYTHREAD_POLLING_INTERVAL_PROPERTY = "watt.server.jms.trigger.concurrent.secondaryThread.pollingInterval";

    /**
     * We allow secondary jms consumers to poll for available messages every XXX
     * ms (milliseconds) as a default. This value is read from the server
     * property SECONDARYTHREAD_POLLING_INTERVAL_PROPERTY. This means that we
     * will spin a thread and hold on to jms resources for up to this value when
     * trying to remove a message from the queue.
     */
    private final static int SECONDARYTHREAD_POLLING_INTERVAL_DEFAULT = 1;
    private static final int SECONDARYTHREAD_POLLING_INTERVAL;

    /**
     * Server Property for the Primary Consumer delay times
     */
    public static final String TRIGGER_DELAYS_PROPERTY = "watt.server.jms.trigger.extendedDelay.delays";
    private static final String DEFAULT_TRIGGER_DELAYS = "0, 1000, 2000, 3000";
    private
    static long[] TRIGGER_DELAYS;

    /**
     * Server Property for the Primary Consumer time interval between delays
     */
    public static final String TRIGGER_DELAYS_INCREMENT_INTERVAL_PROPERTY = "watt.server.jms.trigger.extendedDelay.delayIncrementInterval";
    private static long TRIGGER_DELAYS_INCREMENT_INTERVAL = Config.getPositiveIntProperty(
        0, TRIGGER_DELAYS_INCREMENT_INTERVAL_PROPERTY);

    /**
     * Server property for Concurrent Consumer Threshold.
     */
    private static final String CONCURRENT_THRESHOLD_PROPERTY = "watt.server.jms.trigger.concurrent.consecutiveMessageThreshold";

    /**
     * Minimum number of consecutive jms messages that a primary consumer must
     * receive before spawning subordinate (secondary) consumers. <br>
     * <br>
     * The default value is 0, which means that subordinate consumers are always
     * spawned. A value of 1 or more requires a primary consumer to process a
     * burst of consecutive jms messages equal to the specified number before
     * any subordinate consumers are spawned. We do this by always performing a
     * synchronous consume on the first message and monitoring the number of
     * consecutive jms messages received before we allow subordinate consumers
     * to be spawned to process jms messages on their own.
     */
    private static final int CONCURRENT_THRESHOLD = Config.getPositiveIntProperty(
        0, CONCURRENT_THRESHOLD_PROPERTY);

    /**
     * Server property for the Primary Thread Polling Interval
     */
    private final static String PRIMARYTHREAD_POLLING_INTERVAL_PROPERTY = "watt.server.jms.trigger.concurrent.primaryThread.pollingInterval";
    
    /**
     * Primary Thread Polling Interval Default
     */
    private final static int PRIMARYTHREAD_POLLING_INTERVAL_DEFAULT = 500;

    /**
     * We allow primary jms consumers to poll for available messages every XXX
     * ms (milliseconds) as a default. This value is read from the server
     * property PRIMARYTHREAD_POLLING_INTERVAL_PROPERTY. This means that we will
     * spin a thread and hold on to JMS resources for up to this value when
     * trying to remove a message from the queue.
     */
    private static final int PRIMARYTHREAD_POLLING_INTERVAL;

    static {
      int primaryPollingInterval = Config.getPositiveIntProperty(PRIMARYTHREAD_POLLING_INTERVAL_DEFAULT, PRIMARYTHREAD_POLLING_INTERVAL_PROPERTY);
      int secondaryPollingInterval = Config.getPositiveIntProperty(SECONDARYTHREAD_POLLING_INTERVAL_DEFAULT, SECONDARYTHREAD_POLLING_INTERVAL_PROPERTY);
      
      // what we do is...
      //    if secondaryThreadPoll > pooledConsumerTimeout set secondaryThreadPoll to pooledConsumerTimeout.
      //    if primaryThreadPoll < secondaryThreadPoll set the primaryThreadPoll to the secondaryThreadPoll.
      if (secondaryPollingInterval>PooledConsumerContext.POOLED_CONSUMER_TIMEOUT) {
        secondaryPollingInterval = PooledConsumerContext.POOLED_CONSUMER_TIMEOUT;
      }
      // The primary poll never waits less than a secondary poll; with primary 200 and secondary
      // 400, both end up at 400.
      if (primaryPollingInterval<secondaryPollingInterval) {
        primaryPollingInterval = secondaryPollingInterval;
      }
      PRIMARYTHREAD_POLLING_INTERVAL = primaryPollingInterval;
      SECONDARYTHREAD_POLLING_INTERVAL = secondaryPollingInterval;
      
      // parse out the delay value
      if ( TRIGGER_DELAYS_INCREMENT_INTERVAL > 0 ) {
          String delayList = Config.getProperty( DEFAULT_TRIGGER_DELAYS, TRIGGER_DELAYS_PROPERTY );
          StringTokenizer tokenizer = new StringTokenizer( delayList, "," );
          Vector delays = new Vector();
          while( tokenizer.hasMoreElements() ) {
              try {
                String nextStr = tokenizer.nextToken();
                // Each token is trimmed and test-parsed; entries that are not whole numbers are
                // dropped, so "0, x, 2000" yields {0, 2000}.
                if( nextStr != null )
                   nextStr = nextStr.trim();
                Long.parseLong( nextStr );
                delays.addElement( nextStr );
              }
              catch( NumberFormatException ne ) {
              }
          }
          // An empty or wholly invalid list gives a zero-length array, which callers treat as no
          // extra delay.
          TRIGGER_DELAYS = new long[ delays.size() ];
          for( int i=0; i < delays.size(); i++  ) {
              String elem = (String)delays.elementAt( i );
              TRIGGER_DELAYS[ i ] = Long.parseLong( elem );
          }
      }
      
      // Nirvana aliases use at least a 3000 ms timeout normally and at
      // least a 10 ms timeout when doing a join.
      if (primaryPollingInterval>3000) {
        NIRVANA_POLLING_INTERVAL = primaryPollingInterval;
      } else {
        NIRVANA_POLLING_INTERVAL = 3000;
      }
      // Join polls on Nirvana aliases wait at least 10 ms; a secondary of 1 becomes 10.
      if (secondaryPollingInterval>10) {
          NIRVANA_JOIN_POLLING_INTERVAL = secondaryPollingInterval;
      } else {
          NIRVANA_JOIN_POLLING_INTERVAL = 10;
      }
    }

    /**
     * Constructs a ConcurrentConsumer object
     * 
     * @param alias
     * @param trigger
     * @param threadPool
     * @param contextFactory
     * @param consumerIndex
     * @throws JMSSubsystemException
     * @throws ResourceUnavailableException
     */
    protected ConcurrentConsumer(ConnectionAlias alias, JMSTrigger trigger,
        ControlledConsumerThreadPool threadPool,
        ConsumerContextFactory contextFactory, int consumerIndex)
        throws JMSSubsystemException, ResourceUnavailableException {
        super(alias, trigger, threadPool, contextFactory);
        _consumerIndex = consumerIndex;
        // The pool holds at least one context and at most the throttled thread count for this
        // consumer index.
        _sessionPool = new ConsumerContextPool(1, _trigger
            .getTotalThrottledThreads(consumerIndex), this);

    }

    /**
     * Uses ConsumerContext to attempt to receive incoming message(s).
     * 
     */
    @Override
    protected void receiveMessages() throws Exception {
        boolean msgFound = false;
        boolean msgProcessed = false;
        boolean resourceReturned = false;
        boolean synchronousInvoke = false;
        boolean trasactionCleanedUp = false;

        // A null context means the pool has nothing to hand out, so this pass receives nothing and
        // the caller simply tries again.
        PooledConsumerContext pooledConsumerContext = _sessionPool.allocate();
        if (pooledConsumerContext == null) {
            JournalLogger.logDebugPlus(5, 998, 134, "ConcurrentConsumer#receiveMessages: pooledConsumerContext = null.");
            return;
        }

        int destinationIndex = pooledConsumerContext.getConsumerContext()
            .getNextIndex();
        int timeout;
        //determine the timeout value for receivePoll method call, depending on various conditions the consumer may be needing to receive messages 
        if (_alias.isNirvana()) {
          // A lone, inactive context is the primary thread waiting for work, so it gets the long
          // poll and may be delayed first.
          if ( ((_sessionPool.count() <= 1) && (_sessionPool.isInactive())) ) {
            timeout = NIRVANA_POLLING_INTERVAL;  
            if ( TRIGGER_DELAYS_INCREMENT_INTERVAL > 0 && TRIGGER_DELAYS.length > 0) {
               // determine if the thread has been inactive long enough that we may want defer
               // receive_poll for few msec among various threads so that thread contention 
               // is reduced which could result in excessive receive_poll calls.
               long sleep = getSleepTime(pooledConsumerContext.getInactiveTimeStamp());
               putToSleep(sleep);
            }
          } else if (pooledConsumerContext.isJoin()) {
            timeout = NIRVANA_JOIN_POLLING_INTERVAL;          
          } else {
            timeout = NIRVANA_POLLING_INTERVAL;
          }
        } else if (destinationIndex > 0) {
            // The -1 marker means a 1 ms receive for every destination after the first, so one
            // empty destination cannot hold up the others.
            timeout = -1; //we are dealing with multi destinations here, no receive polling should happen
        } else if ( ((_sessionPool.count() <= 1) && (_sessionPool.isInactive())) ) {
            timeout = PRIMARYTHREAD_POLLING_INTERVAL;  
            if ( TRIGGER_DELAYS_INCREMENT_INTERVAL > 0 && TRIGGER_DELAYS.length > 0) {
               // determine if the thread has been inactive long enough that we may want defer
               // receive_poll for few msec among various threads so that thread contention 
               // is reduced which could result in excessive receive_poll calls.
               long sleep = getSleepTime(pooledConsumerContext.getInactiveTimeStamp());
               putToSleep(sleep);
            }
        } else {
            timeout = SECONDARYTHREAD_POLLING_INTERVAL;  
        }

        try {
            try {
                MessageConsumer consumer = pooledConsumerContext
                    .getConsumerContext().getMessageConsumer(destinationIndex);
                Message msg = null;

                // for xa transactions create a new tx to be associated to the
                // executed thread later.
                Transaction xaTransaction = null;

                if (_debugTrace) {
                    JournalLogger.logDebugPlus(5, 998, 134,
                        new Object[] { "[TRACE]: pre-receive "
                            + pooledConsumerContext.getID() + ", "
                            + _sessionPool.available() + ", " + timeout });
                }

                // Transaction type 2 is the XA path; the transaction is begun before receive so
                // the received message is enlisted in it.
                if (_alias.getTransactionType() == 2) {
                    xaTransaction = startXATransaction((TransactedSession) pooledConsumerContext
                        .getConsumerContext().getSession());
                }

                try {
                    // mark the consumer as waiting while it receives
                    _isWaiting = true;
                    if (!isSuspended()) {
                        if (timeout == -1) {
                            // very short receive for multi destination consumers
                            msg = consumer.receive(1);
                        } else if (timeout == 0) {
                            msg = consumer.receiveNoWait();
                        } else {
                            msg = consumer.receive(timeout);
                        }
                        
                        // A suspend that arrived during receive: for a non-XA session with
                        // redelivery failure action 1, recover returns the message to the
                        // destination and it is dropped here.
                        if (isSuspended()
                            && _trigger.getRedeliveryFailureAction() == 1
                            && _alias.getTransactionType() != 2) {
                            pooledConsumerContext.getConsumerContext().getSession()
                                .recover();
                            msg = null;
                        }
                    }
                } finally {
                    _isWaiting = false;
                }

                if (_debugTrace) {
                    if (msg != null) {
                        JournalLogger.logInfo(47, 134, new Object[] {
                            _trigger.getName() + "_" + _consumerIndex,
                            Integer.valueOf(destinationIndex + 1),
                            Long.valueOf(pooledConsumerContext.getID()),
                            Integer.valueOf(_sessionPool.available()) });
                    } else {
                        JournalLogger.logDebugPlus(5, 48, 134, new Object[] {
                            _trigger.getName() + "_" + _consumerIndex,
                            Integer.valueOf(destinationIndex + 1),
                            Long.valueOf(pooledConsumerContext.getID()),
                            Integer.valueOf(_sessionPool.available()) });
                    }
                }
                
                if (msg != null) {
                    msgFound = true;
                    _consecutiveMessages++;
                    _consecutiveMisses = 0;
                    if (_trigger.getAcknowledgeMode() == 1) {
                        JournalLogger.logDebugPlus(5, 95, 134,_trigger.getName());
                    }

                    Message[] messages;
                    // Batching adds messages with 1 ms receives until the batch is full or the
                    // destination is empty, so a batch can hold fewer than _batchSize messages.
                    if (_batchSize != 1) {
                        ArrayList<Message> messageList = new ArrayList<Message>();
                        messageList.add(msg);
                        for (int j = 0; j < _batchSize - 1; j++) {
                            Message bacthmsg = consumer.receive(1);
                            if (bacthmsg != null) {
                                messageList.add(bacthmsg);
                                _consecutiveMessages++;
                            } else {
                                break;
                            }
                        }
                        messages = new Message[messageList.size()];
                        messageList.toArray(messages);
                    } else {
                        messages = new Message[] { msg };
                    }

                    if (_debugTrace) {
                        JournalLogger.logInfo(49, 134, new Object[] {
                            _trigger.getName() + "_" + _consumerIndex,
                            Integer.valueOf(destinationIndex + 1),
                            Long.valueOf(pooledConsumerContext.getID()),
                            Integer.valueOf(messages.length) });
                    }

                    ConcurrentExecutionTask task = createTask(messages,
                        pooledConsumerContext, destinationIndex, xaTransaction);

                    // Scheme: Perform a synchronous (same-thread) invocation when
                    // processing only a single message at a time.
                    // When we detect that there is a backlog of messages (i.e. we
                    // are receiving messages consecutively), spawn threads to
                    // process them.
                    if (destinationIndex < 1 && _sessionPool.count() <= 1
                        && _consecutiveMessages < CONCURRENT_THRESHOLD) {
                        if (_debugTrace && CONCURRENT_THRESHOLD > 0) {
                            JournalLogger.logDebugPlus(2, 998, 134,
                                "[TRACE]: Concurrent trigger threshold not reached ["
                                    + _consecutiveMessages
                                    + " of "
                                    + CONCURRENT_THRESHOLD
                                    + "]");
                        }
                        synchronousInvoke = true;
                        task.setSynchronousInvoke(true);
                        // The task returns the context to the pool in its own finally block, so
                        // nothing here may return it again.
                        task.run();
                    } else {
                        if (_debugTrace && CONCURRENT_THRESHOLD > 0) {
                            JournalLogger
                                .logDebugPlus(2, 998, 134,
                                    "[TRACE]: Concurrent trigger threshold reached");
                        }
                        synchronousInvoke = false;
                        // The pooledConsumerContext will be returned to
                        // the session pool in the task class.
                        String threadID = _threadPool.runTarget(task);
                        // After handoff the pool thread owns the context and returns it when the
                        // task completes.
                        pooledConsumerContext.setThreadID(threadID);
                    }
                    msgProcessed = true;

                } else {
                    _consecutiveMisses++;
                    
                    // A single empty receive is tolerated; the burst count is reset only after two
                    // misses in a row, so a short gap keeps concurrency.
                    if (_consecutiveMisses > 1) {
                      _consecutiveMessages = 0;
                    }
                }
            }
            catch (Throwable t) {
                // On any failure the XA transaction is rolled back and cleaned up, and the context
                // is returned at once with the inactive flag.
                _consecutiveMessages = 0;
                if (_alias.getTransactionType() == 2) {
                    WmTransactionManager tm = (WmTransactionManager) ISARTTransactionBridge
                        .getInstance().getARTTransactionManager();
                    try {
                        tm.rollback();
                    }
                    catch (Exception ex) {
                        Server.logError(ex);
                    }
                    finally {
                        tm.cleanup();
                        trasactionCleanedUp = true;
                    }
                }

                if (_alias.isTransacted()) {
                    pooledConsumerContext.poolReturnAndRefresh(true);
                }
                else {
                    pooledConsumerContext.poolReturn(true);
                }
                resourceReturned = true;

                // While shutting down, errors are swallowed so shutdown is not turned into a
                // trigger error.
                if (_state != 0) {
                    // don't error trigger if shutting down
                }
                else if (t instanceof javax.jms.IllegalStateException) {
                    handleIllegalStateException((javax.jms.IllegalStateException) t);
                }
                else if (t instanceof OutOfMemoryError) {
                    handleOutOfMemoryError((OutOfMemoryError) t, pooledConsumerContext.getConsumerContext());
                }
                else {
                    // Other throwables are wrapped so the caller sees a checked Exception.
                    throw new Exception(t);
                }
            }
        }
        finally {
            //Disassociate the thread from transaction if needed
            if (_alias.getTransactionType() == 2) {
                // After handoff the transaction belongs to the worker thread, so this thread only
                // dissociates; a synchronous run already finished it on this thread.
                if (msgProcessed) {
                    if (synchronousInvoke == false) {
                        dissociateThreadFromXATransaction();
                    }
                }
                else if (!trasactionCleanedUp) {
                    endXATransaction();
                }
            }
        }

        // remaining resource
        if (_state != 0) {
            // On shutdown the context goes back at once, marked inactive only if nothing was
            // received.
            pooledConsumerContext.poolReturn(msgFound == false);
            resourceReturned = true;
        }

        /*
         * Some art throottle may have returned resources for this consumer. If
         * this is the case we set message not found so we will recheck wire
         * after delay. In istances try not to leave this consumer blocking
         * unecessary.
         */

        if (resourceReturned == false) {
            // An empty receive returns the context as inactive, so the pool can abandon idle
            // contexts and the next call rechecks after any delay.
            if (msgFound == false) {
                /*
                 * return consumer context to pool which inactives and abandons.
                 */
                pooledConsumerContext.poolReturn(true);
            }
        }

    }

    /**
     * Updates the ThreadPool when a change in the throttle settings is detected
     * at runtime.
     */
    @Override
    protected void notifyThrottleChange() {
        // Throttle changes are applied only while running; a consumer that is shutting down keeps
        // its pool size.
        if (_state == 0) {
            int throttledMax = _trigger
                .getTotalThrottledThreads(_consumerIndex);
            _sessionPool.setMaxSize(throttledMax);
            JournalLogger.logDebugPlus(1, 50, 134, new Object[] {
                _trigger.getName(), Integer.valueOf(_sessionPool.getMaxSize()),
                Integer.valueOf(throttledMax) });
        }
    }

    /**
     * Create a ConcurrentExecutionTask object.
     * 
     * @param message
     * @param pooledConsumerContext
     * @param consumerIndex
     */
    protected ConcurrentExecutionTask createTask(Message[] message,
        PooledConsumerContext pooledConsumerContext, int consumerIndex)
        throws JMSSubsystemException, JMSException {
        return new ConcurrentExecutionTask(_alias, message, _trigger,
            consumerIndex, pooledConsumerContext, _threadPool);
    }

    /**
     * Create a ConcurrentExecutionTask object for use in a XA Transaction
     * code path.
     * 
     * @param message
     * @param pooledConsumerContext
     * @param consumerIndex
     * @param xaTransaction
     */
    protected ConcurrentExecutionTask createTask(Message[] message,
        PooledConsumerContext pooledConsumerContext, int consumerIndex,
        Transaction xaTransaction) throws JMSSubsystemException, JMSException {

        // A null transaction selects the plain constructor, so non-XA tasks never register a
        // thread with the transaction manager.
        if (xaTransaction != null) {
            return new ConcurrentExecutionTask(_alias, message, _trigger,
                consumerIndex, pooledConsumerContext, _threadPool,
                xaTransaction);
        }
        else {
            return new ConcurrentExecutionTask(_alias, message, _trigger,
                consumerIndex, pooledConsumerContext, _threadPool);
        }
    }

    /**
     * Return the number of threads currently used by this Session resource.
     * 
     */
    @Override
    protected int getCurrentThreadCount() {
        // -1 marks a consumer whose pool has already been destroyed.
        if (_sessionPool == null) {
            return -1;
        }

        int used = _sessionPool.usedCount();

        // if consumer is in a receive state then don't count it as busy.
        // This allow throttle service to return resources to it as
        // activity increases.
        if (used > 0 && _isWaiting) {
            used--;
        }
        return used;
    }

    /**
     * Returns true if this resource currently has outstanding transactions
     * associated to it; false otherwise.
     * 
     */
    @Override
    protected boolean hasOutstandingTransactions() {
        // Any context in use on an XA alias may carry an open transaction.
        if (_alias.getTransactionType() == 2
            && _sessionPool != null && _sessionPool.usedCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Auto destroy this resource if it is not XA transacted and inactive
     */
    @Override
    synchronized protected void destroyIfInactive() {
        // XA consumers are never auto-destroyed here, since in-flight contexts may hold
        // transactions.
        if ((_alias.getTransactionType() != 2)) {
            if ((_sessionPool != null)
                && (_sessionPool.usedCount() < 1)) {
                destroy();
            }
        }
    }

    /*
     * Destroy resource.
     */
    @Override
    synchronized protected void destroy() {
        if (_sessionPool != null) {
            _sessionPool.destroy();
            _sessionPool = null;
        }
    }

    /**
     * In this case we have a bad session. We will release all pooled sessions
     * for this triggerConsumer but delay doing this until the inuse existing
     * sessions are returned.
     * 
     */
    private void handleIllegalStateException(javax.jms.IllegalStateException ise)
        throws Exception {
        JournalLogger.logWarning(39, 134, _trigger.getAliasName(), ise);

        // Ten 500 ms waits give about five seconds for in-use sessions to come back; if they never
        // do, the pool is left as it is.
        int waitForSessions = 10;
        System.out
            .println("Bad session detected. Waiting for inuse sessions to complete.");

        // wait up to five seconds to get inuse sessions back.
        while (_state == 0 && waitForSessions-- > 0) {
            try {
                Thread.sleep(500);
            }
            catch (Exception ee) {
            }
            ;
            if (_sessionPool.usedCount() == 0) {
                System.out
                    .println("Session Pool being destroyed and recreated.");
                _sessionPool.releaseAll();
                return;
            }

        }

    }
    
    /*
     * This method delay's the thread for a few msec if the thread inactivity has been for a while
     * during the receiving of messages.  We want to do so specially when there is no 
     * primary thread allocated/active for the pooled consumer context.
     */
    void putToSleep(long totalSleep) {
        if (totalSleep > 0) {
            // The sleep is split so the whole-second part can stop on shutdown; 2500 ms becomes
            // 500 ms, then two 1 s steps checking state between them.
            long sleepSeconds = totalSleep / 1000;
            long sleepMilliseconds = totalSleep % 1000;
    
            // A remainder of exactly 1 ms is skipped.
            if (sleepMilliseconds > 1) {
                // we want to sleep for total msec time interval so lets burn up milliseconds only in sleep.
                try {
                    Thread.sleep(sleepMilliseconds);           
                } catch (InterruptedException exception){
                    //lets just move on
                }
            }
            // burn up rest of the part of total msec in seconds only sleep
            while ((_state == 0) && (sleepSeconds-- > 0)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException exception){
                    //lets just move on
                }
            }
    
        }
        return;
    }

    /*
     * This method calculates the total wait time for the thread via sleep method call
     * depending on how many times the thread was inactive.  If thread is not inactive
     * beyond a defined multiple of config property "watt.server.jms.trigger.extendedDelay.delayIncrementInterval"
     * then thread is not made to sleep.
     */
    long getSleepTime(long lastActive) {
        long sleep = 0 ;
        // A lastActive of 0 or less means no inactive time was recorded, so no delay.
        if ( TRIGGER_DELAYS_INCREMENT_INTERVAL > 0 && TRIGGER_DELAYS.length > 0 && lastActive > 0) {
            long inactive = System.currentTimeMillis() - lastActive;
            // Inactive time is bucketed by the increment interval; with interval 60000 and delays
            // {0,1000,2000,3000}, 150000 ms idle gives index 2 and a 2000 ms sleep.
            int delayIndex = (int) (inactive / TRIGGER_DELAYS_INCREMENT_INTERVAL);
            // Past the end of the list the last delay is used from then on.
            if ( delayIndex >= TRIGGER_DELAYS.length ) {
               delayIndex = TRIGGER_DELAYS.length - 1;
            }
            sleep =  TRIGGER_DELAYS[ delayIndex ];
        }
        return sleep;
    }

}
