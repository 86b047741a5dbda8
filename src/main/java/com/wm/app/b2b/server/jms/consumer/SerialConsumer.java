package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.TransactedSession;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleManager;

import java.util.ArrayList;

import javax.jms.Message;
import javax.jms.MessageConsumer;

class SerialConsumer extends Consumer {

    private ConsumerContext _consumerContext;
    private MessageConsumer[] _messageConsumers;
    private boolean _isJoin;
    
    private boolean _isProcessing = false;

   /**
    * We will be keeping track of how long a connection is "idle" so that
    * we can drop it if it has been idle for longer than specified. idleTime
    * is stored by this consumer context.
    */
   private long idleTime = 0;
    
    // When true, the JMS session of a transacted alias is reused after processing
    // instead of being destroyed and recreated.
    private static final boolean REUSE_TX_SESSION =
        Config.getBooleanProperty(
                true, "watt.server.jms.trigger.reuseJmsTxSession");

    
    // Receive timeouts (in ms) used when the alias is a Nirvana alias.
    private static int NIRVANA_POLLING_INTERVAL;
    /**
     * Short 10 ms timeout for the remaining consumers of a Nirvana join, so one pass over them
     * stays brief.
     */
    private static final int NIRVANA_JOIN_POLLING_INTERVAL = 10;
    
    //Property name for primary thread consumer polling interval.
    private static final String PRIMARYTHREAD_POLLING_INTERVAL_PROPERTY = 
    	"watt.server.jms.trigger.serial.primaryThread.pollingInterval";
    private static final int PRIMARYTHREAD_POLLING_INTERVAL_DEFAULT = 500;
    private static final int PRIMARYTHREAD_POLLING_INTERVAL;
    static {
    	int primaryPollingInterval = Config.getPositiveIntProperty(PRIMARYTHREAD_POLLING_INTERVAL_DEFAULT, 
    			PRIMARYTHREAD_POLLING_INTERVAL_PROPERTY);
    	PRIMARYTHREAD_POLLING_INTERVAL =  primaryPollingInterval;
    	// establish a nirvana timeout of at least 3000 and not less than primary 
    	if (primaryPollingInterval > 3000) {
    		NIRVANA_POLLING_INTERVAL = primaryPollingInterval;
    	}
    	else {
    		NIRVANA_POLLING_INTERVAL = 3000; 
    	}
    	
    }
    
    /**
     * Construct a SerialConsumer for the given trigger.
     */
    protected SerialConsumer(ConnectionAlias alias,
                             JMSTrigger trigger,
                             ControlledConsumerThreadPool threadPool,
                             ConsumerContextFactory contextFactory) throws JMSSubsystemException, ResourceUnavailableException {
        super(alias, trigger, threadPool, contextFactory);
        _consumerContext = _contextFactory.createConsumerContext();
        _messageConsumers = _consumerContext.getMessageConsumers();
        // The join flag is fixed at construction and is not recomputed when the context is
        // recreated later.
        _isJoin = _messageConsumers.length > 1;
    }

    protected void receiveMessages() throws Exception {
        //if we're idle (meaning that we've been idle for longer than
        //the specified timeout...close this session and create a new one
        // to ensure that we don't have any connection errors
        if(idleTime == 0) {
          idleTime = System.currentTimeMillis();
        }
        else if(System.currentTimeMillis()  - idleTime > POLLING_SESSION_TIMEOUT) {
           _consumerContext.destroy();
           _consumerContext = _contextFactory.createConsumerContext();
           _messageConsumers = _consumerContext.getMessageConsumers();
           JournalLogger.logDebugPlus(2, 114, 134, Thread.currentThread().getName());
           idleTime = 0;
        }

        if (_alias.isNirvana()) {
            // A join polls each of its consumers in turn; otherwise the single
            // consumer is polled with the Nirvana polling interval.
            if (_isJoin) {
                int timeout;
                // When the previous pass got nothing, the first consumer waits the full interval;
                // after a pass with work, it just polls briefly. The context is then marked idle
                // until a message clears it.
                if (_consumerContext.isIdle()) {
                    timeout = NIRVANA_POLLING_INTERVAL;
                } else {
                    timeout = NIRVANA_JOIN_POLLING_INTERVAL;
                    _consumerContext.setIdle(true);
                }

                for (int i = 0; i < _messageConsumers.length; i++) {
                    receiveMessages(i, timeout);
                    // Only the first consumer in a pass waits long; the others are polled quickly
                    // so one pass over a join stays short.
                    timeout = NIRVANA_JOIN_POLLING_INTERVAL;
                    // Stop polling the rest of a join once the consumer is no longer in the
                    // running state.
                    if (_state != 0) {
                        break;
                    }
                }
            } else {
                receiveMessages(0, NIRVANA_POLLING_INTERVAL);
            }

        } else {
            if (_isJoin) {
                int timeout;
                if (_consumerContext.isIdle()) {
                    timeout = PRIMARYTHREAD_POLLING_INTERVAL;
                } else {
                    timeout = -1;
                    _consumerContext.setIdle(true);
                }
                
                //this is a join, so poll each of its consumers in turn
                for (int i = 0; i < _messageConsumers.length; i++) {
                  receiveMessages(i, timeout);
                  timeout = -1;
                  if (_state != 0)
                    break;
                }
            }
            else {
                //this is not a join, so poll the single consumer with the primary thread polling interval
                receiveMessages(0, PRIMARYTHREAD_POLLING_INTERVAL);
            }
        }
    }

    private void receiveMessages(int msgConsumerIndex, int timeout) throws Exception {
        Message[] messages;

        try {
            // For transaction type 2 the XA transaction has to be started before receive so the
            // received message joins it.
            if (_alias.getTransactionType() == 2)
                // make sure we start the transaction before we receive!
                startXATransaction((TransactedSession) _consumerContext.getSession());

            _isWaiting = true;
            /* -1 means a receive with a 1 ms timeout, 0 means no blocking,
             * any other value is used as the receive timeout. */
            Message msg;
            try {
                if (timeout == -1) {
                  msg = _messageConsumers[msgConsumerIndex].receive(1);
                }
                else if (timeout == 0) {
                	msg = _messageConsumers[msgConsumerIndex].receiveNoWait();
                }
                else {
                	msg = _messageConsumers[msgConsumerIndex].receive(timeout);
                }
            } finally {
                // The waiting flag is cleared even when receive throws.
                _isWaiting = false;
            }

            if (msg != null) {
                _isProcessing = true;
                // a message was received, so the context is not idle
                _consumerContext.setIdle(false);
                
                if (_debugTrace) {
                    JournalLogger.logInfo(36, 134, _trigger.getName(), Integer.valueOf(msgConsumerIndex + 1));
                }
                
                if (_trigger.getAcknowledgeMode() == 1) {
                    JournalLogger.logDebugPlus(5, 95, 134, _trigger.getName());
                }

                // Continue if batching is enabled and we have received one message
                if (_batchSize != 1) {
                    ArrayList<Message> messageList = new ArrayList<>();
                    // Add the message we got from receive
                    messageList.add(msg);
                    // A batch is filled with up to _batchSize - 1 extra 1 ms receives and stops at
                    // the first empty one; with a size of 5 and two more waiting, three messages
                    // are processed.
                    for (int j = 0; j < _batchSize - 1; j++) {
                        // Try to get some more messages
                        Message batchmsg = _messageConsumers[msgConsumerIndex].receive(1);
                        // Once we get null from receive (a timeout occurred),
                        // we go ahead.
                        if (batchmsg != null) {
                            messageList.add(batchmsg);
                        } else {
                            break;
                        }
                    }
                    messages = new Message[messageList.size()];
                    // Load the array with the messages
                    messageList.toArray(messages);
                } else {
                    // Batching is disabled - a single message
                    messages = new Message[] { msg };
                }
                
                if (_debugTrace) {
                    JournalLogger.logInfo(38, 134, new Object[] { _trigger.getName(), Integer.valueOf(msgConsumerIndex + 1), Integer.valueOf(messages.length)} );
                }
                
                ExecutionTask task = new ExecutionTask(_alias, messages, _trigger, msgConsumerIndex, _consumerContext.getSession());
                task.processMessages();

            } else {
                if (_debugTrace) {
                    JournalLogger.logInfo(37, 134, _trigger.getName(), Integer.valueOf(msgConsumerIndex + 1));
                }
            }

        } catch (Throwable t) {
            // Errors seen after the consumer has left the running state are swallowed, since they
            // are expected while shutting down.
            if (_state == 0) {
                if (t instanceof javax.jms.IllegalStateException) {
                    // recover from bad state and log warning
                    handleIllegalStateException((javax.jms.IllegalStateException)t);
                } else if (t instanceof OutOfMemoryError)
                    handleOutOfMemoryError((OutOfMemoryError) t, _consumerContext);
                else
                    // let trigger handle this
                    throw new Exception(t);
            }
        } finally {
            // Fires only when a message was received; in the no-message case under transaction
            // type 2 the XA transaction started above is ended.
            if (_isProcessing) {
                _isProcessing = false;
                // Transacted aliases get a new context after each message unless session reuse is
                // on; reuse is on by default.
                if (_alias.isTransacted() && !REUSE_TX_SESSION) {
                     _consumerContext.destroy();
                     _consumerContext = _contextFactory.createConsumerContext();
                     _messageConsumers = _consumerContext.getMessageConsumers();
                }

                if (!LifecycleManager.getLifecycleHandler().isKilled() &&
                    Thread.currentThread() instanceof ServerThread) {
                    ServerThread t = (ServerThread) Thread.currentThread();
                    t.cleanup();
                }
                if (idleTime > 0) {
                  idleTime = 0;
              }
            }
            else if (_alias.getTransactionType() == 2)
                endXATransaction();
        }
    }

    protected boolean hasOutstandingTransactions() {
        return false;
    }

    protected int getCurrentThreadCount() {
        if (_isProcessing)
            return 1;
        else
            return 0;
    }

    protected void notifyThrottleChange() {
        //do nothing
    }

    /**
     * Always destroys the consumer context, forcing a recycle of the context.
     */
    protected void destroyIfInactive() {
    	this.destroy();
    }
    
    protected synchronized void destroy() {
        _consumerContext.destroy();
    }

    /**
     * The context is replaced so the next poll uses a new session; failure to create it
     * propagates.
     */
    private void handleIllegalStateException(javax.jms.IllegalStateException ise) throws Exception {
        JournalLogger.logWarning(39, 134, _trigger.getAliasName(), ise);
        // destroy existing consumer context (and its defunct session) and get a new one.
        _consumerContext.destroy();
        _consumerContext = _contextFactory.createConsumerContext();
        _messageConsumers = _consumerContext.getMessageConsumers();
    }
   
}
