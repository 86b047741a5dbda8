package com.wm.app.b2b.server.dispatcher.um.producer;

import com.pcbsys.nirvana.client.nRequestTimedOutException;
import com.webmethods.lwq.ExplicitAckQueue;
import com.webmethods.lwq.LwqException;
import com.webmethods.lwq.Message;
import com.wm.app.b2b.server.EnvelopeData;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.ResourceUnavailableException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.coder.DeepCloneReferenceManager;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.sync.LatchedSemaphore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Class implementing the UM CSQ
 */
public class ClientSideQueue implements Observer {

    /**
     * Handle to the producer alias associated with this UM CSQ.
     */
    private UMConnectionAlias _alias;

    /**
     * Handle to the persistent queue for this UM CSQ.
     */
    private ExplicitAckQueue _queue;

    /**
     * Name of the persistent queue for this UM CSQ.
     */
    private String _queueName;

    /**
     * Retry queue
     */
    private ExplicitAckQueue _retryQueue;

    /**
     * Name of the callback retry queue for this client connection alias.
     */
    private String _retryQueueName;

    /**
     * Thread handle to the messaging thread.
     */
    private Future<Boolean> _taskHandle;

    /**
     * Executor object to control concurrent and parallel processes.
     */
    private ExecutorService _taskExecutor;

    /**
     * Latch semaphore to control the sender thread behavior.
     */
    private LatchedSemaphore _taskLatch;

    /**
     * Flag to indicate that the queue has been shutdown. For normal
     * operations this flag will remain false forever.
     */
    private boolean _shutdownFlag = false;

    /**
     * Property for the maximum number of messages to be processed in a
     * batch from the CSQ, whenever possible.
     */
    private static final String BATCH_PROCESSING_PROPERTY =
            "watt.server.messaging.csq.batchProcessingSize";

    /**
     * Default number of messages to be processed in a batch from the CSQ,
     * whenever possible.
     */
    private static final int BATCH_PROCESSING_DEFAULT = 25;

    /**
     * Number of messages to be processed in a batch from the CSQ,
     * whenever possible.
     */
    private static final int BATCH_PROCESSING = Config.getPositiveIntProperty(
            BATCH_PROCESSING_DEFAULT, BATCH_PROCESSING_PROPERTY);

    /**
     * Property for the maximum number of redeliveries message retries for a message.
     * This is used to mark the message acknowledged and move on to next message.
     */
    private static final String MAX_REDELIVERY_COUNT_PROPERTY =
            "watt.server.messaging.csq.maxRedeliveryCount";

    /**
     * Default maxRedeliveryCount property
     */
    private static final int MAX_REDELIVERY_COUNT_DEFAULT = 5;

    /**
     * Number of maxRedeliveryCount to be processed.
     * This is used to mark the message acknowledged and move on to next message.
     */
    private static final int MAX_REDELIVERY_COUNT = Config.getPositiveIntProperty(
    		MAX_REDELIVERY_COUNT_DEFAULT, MAX_REDELIVERY_COUNT_PROPERTY);

    /**
     * Constructor to initialize this object.
     * @param alias the UMConnectionAlias associated with this UM CSQ object.
     * @param queueName the persistent queue name associated with this object.
     * @param queue the ExplicitAckQueue associated with this object.
     * @param retryQueueName the retry queue name associated with this object.
     * @param retryQueue  the retry queue associated with this object.
     * @throws LwqException on error
     */
    ClientSideQueue(final UMConnectionAlias alias, final String queueName,
            final ExplicitAckQueue queue, final String retryQueueName,
            final ExplicitAckQueue retryQueue) throws LwqException {
        _alias = alias;
        _queue = queue;
        _queueName = queueName;
        _retryQueue = retryQueue;
        _retryQueueName = retryQueueName;
        // A single worker thread means at most one Dispatcher runs at a time, so retry-queue and
        // main-queue messages go out in the order they are taken.
        _taskExecutor = Executors.newSingleThreadExecutor(
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        // The thread name carries the queue name, which for this class is the
                        // alias name as set up by the factory.
                        return new Thread(r, "UM CSQ: " + _queueName);
                    }
                });
        _taskLatch = new LatchedSemaphore();

        // Start receiving notifications for changes to the alias
        // object model.
        _alias.addObserver(this);
    }

    /**
     * Persist an event to the UM CSQ for this connection alias.
     * @param ed Event description.
     * @param msg Message content.
     * @param msgId The message ID.
     * @param pubId The publisher ID.
     * @param tag Message tag.
     * @throws LwqException Thrown by the underlying queue store.
     * @throws MessagingSubsystemException on missing parameters or encoding errors.
     */
    public void persist(final EventDescription ed, final IData msg, String msgId, String pubId,
                        String tag) throws LwqException, MessagingSubsystemException {
        // A null destination ID stores no "destId" entry, so sendMessage later routes to the alias
        // default destination.
        persist(ed, msg, msgId, pubId, null, tag);
    }

    /**
     * Persist an event to the UM CSQ for this connection alias.
     * @param ed Event description.
     * @param msg Message content.
     * @param msgId The message ID.
     * @param pubId The publisher ID.
     * @param destId The destination ID.
     * @param tag Message tag.
     * @throws LwqException Thrown by the underlying queue store.
     * @throws MessagingSubsystemException on missing parameters or encoding errors.
     */
    public void persist(final EventDescription ed, final IData msg, String msgId, 
                        String pubId, String destId, String tag) 
                        throws LwqException, MessagingSubsystemException {
        if (msg == null) {
            throw new MessagingSubsystemException(
                    MessagingBundle.MISSING_REQUIRED_PARAMETER, "message");
        }

        if (ed == null) {
            throw new MessagingSubsystemException(
                    MessagingBundle.MISSING_REQUIRED_PARAMETER, "eventDescription");
        }

        /*
         * Generate and set an envelope activation identifier (UUID) if
         * not already set.
         */
        IDataCursor ic = msg.getCursor();
        // The activation lookup below uses a cursor on the envelope, so it reads and writes the
        // envelope's "activation" entry.
        IData env = IDataUtil.getIData(ic, "_env");
        if (env != null) {
            IDataCursor ec = env.getCursor();
            String activation = IDataUtil.getString(ec, "activation");
            if (activation == null) {
                activation = EnvelopeData.generateActivation();
                if (activation != null) {
                    IDataUtil.put(ec, "activation", activation);
                }
            }
            ec.destroy();
        }

        // The event type name is checked before the wrapper is built, so a missing name stores
        // nothing in the queue.
        Name name = ed.getBrokerEventTypeName();
        if (name == null) {
            throw new MessagingSubsystemException(
                    MessagingBundle.MISSING_REQUIRED_PARAMETER, "eventDescription: event name");
        }

        // The wrapper keys ("msg", "ed", "msgId", "pubId", "destId", "tag") must match what
        // sendMessage reads back after decoding.
        IData dataWrapper = IDataFactory.create();
        ic = dataWrapper.getCursor();
        IDataUtil.put(ic, "msg", msg);
        IDataUtil.put(ic, "ed", ed.getAsData());
        // Null or empty IDs and tags are left out instead of stored as empty strings; sendMessage
        // treats a missing value and an empty one alike.
        if (msgId != null && msgId.length() > 0) {
            IDataUtil.put(ic, "msgId", msgId);
        }

        if (pubId != null && pubId.length() > 0) {
            IDataUtil.put(ic, "pubId", pubId);
        }

        if (destId != null && destId.length() > 0) {
            IDataUtil.put(ic, "destId", destId);
        }
        
        if (tag != null && tag.length() > 0) {
            IDataUtil.put(ic, "tag", tag);
        }
        ic.destroy();

        Message lwqMessage = _queue.createMessage();
        // The event type name is kept as the queue message ID, so redelivery error logs can name
        // the event without decoding the body.
        lwqMessage.setAppMsgId(name.toString());

        if (dataWrapper != null) {
            byte[] bytes = fromIData(dataWrapper);
            lwqMessage.setBody(bytes);
        }

        // Stored as Guaranteed with the event's time to live, so a queued message may expire
        // before it is sent.
        _queue.insert(lwqMessage, Message.StorageType.Guaranteed,
                4, ed.getTimeToLive());

        // Only attempt to start this task if we're connected.
        if (_alias.isConnected()) {
            startTask();
        }
    }

    /**
     * Utility object to convert an IData object to a byte[]
     * @param data the incoming IData object.
     * @return a byte array representing the IData object
     * @throws MessagingSubsystemException on error.
     */
    private byte[] fromIData(final IData data) throws MessagingSubsystemException {
        byte[] b = null;

        // A new coder per call keeps no shared coder state between the publishing threads and the
        // dispatcher thread.
        IDataBinCoder coder = new IDataBinCoder(new DeepCloneReferenceManager());
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        try {
            coder.encode(baos, data);
            b = baos.toByteArray();
        } catch (IOException ioe) {
            throw new MessagingSubsystemException(ioe);
        }
        return b;
    }

    /**
     * Utility object to convert a byte[] to an IData object.
     * @param b the incoming byte[] object
     * @return an IData object representing the incoming byte[]
     * @throws MessagingSubsystemException on error
     */
    private IData toIData(final byte[] b) throws MessagingSubsystemException {
        IDataBinCoder coder = new IDataBinCoder(new DeepCloneReferenceManager());
        try {
            return coder.decodeFromBytes(b);
        } catch (Exception ex) {
            throw new MessagingSubsystemException(ex);
        }
    }

    /**
     * Gets notifications of modifications to the model and takes
     * action based on the specific notification. Currently, only
     * modifications to the state of execution are handled.
     * @param o the object.
     * @param arg the notification event from the model.
     */
    @Override
	public void update(Observable o, Object arg) {
        // verify that the change we are being notify for is a change to
        // the state of execution.
        if (((ConnectionAlias.RUNTIME_STATE) arg).equals(
                ConnectionAlias.RUNTIME_STATE.STARTED)) {
            // STARTED restarts draining of whatever accumulated while the alias was down.
            startTask();
        } else if (((ConnectionAlias.RUNTIME_STATE) arg).equals(
                ConnectionAlias.RUNTIME_STATE.SERVER_SHUTDOWN)) {
            shutdown();
        }
    }

    /**
     * Creates and starts a task to send all the messages persisted for this
     * UM CSQ object.
     */
    public synchronized void startTask() {
        // A count of -1 from a queue read failure also skips starting the task.
        if (getMessageCount() > 0) {
            // A new Dispatcher is submitted only when none is running; otherwise the latch post
            // wakes the one already waiting.
            if ((_taskHandle == null) || _taskHandle.isDone()) {
                _taskHandle = _taskExecutor.submit(new Dispatcher());
            }
            _taskLatch.semPost();
        }
    }

    /**
     * Did the UM CSQ drain? Drained means queue empty. In general the
     * queue is considered drained if we can send all the messages over
     * the disk based queue. However if the drainInOrder boolean variable
     * is false, simply declare that we drained the queue, so we allow
     * future messages to be processed especially in the client suspend
     * mode.
     */
    public boolean storeIsDrained() {
        if (!_alias.isConnected()) {
            return false;
        } else if (!_alias.isCSQDrainInOrder()) {
            /* skip the drain based on the value of the parameter */
            return true;
        }

        // We wait a little longer if we are trying to drain a bigger
        // queue.
        boolean drained = false;
        // The count covers both the main queue and the retry queue.
        long count = getMessageCount();

        if (count == 0) {
            drained = true;
        } else {        	// queue has data
            // The wait is longer for larger backlogs: over 5000 messages it is 10 seconds, over
            // 1000 it is 8, otherwise 6. A timeout, interrupt or task failure leaves the result as
            // not drained.
            if (_taskHandle != null) {
                try {
                    if (count > 5000) {
                        drained = (_taskHandle.get(10, TimeUnit.SECONDS)).booleanValue();
                    } else if (count > 1000) {
                        drained = (_taskHandle.get(8, TimeUnit.SECONDS)).booleanValue();
                    } else {
                        drained = (_taskHandle.get(6, TimeUnit.SECONDS)).booleanValue();
                    }
                } catch (TimeoutException | InterruptedException | ExecutionException te) {
                    // if it times out move on
                }
            }
        }
        return drained;
    }

    /**
     * Return the count of messages waiting to be sent over this CSQ.
     * @return the number of unsent messages queued
     */
    public long getMessageCount() {
        long count = 0;

        try {
            // Any failure reading either queue size gives -1, which callers testing "> 0" or ">=
            // 1" read as empty.
            count = _queue.getNumberOfMessages();
            count += _retryQueue.getNumberOfMessages();
        } catch (Exception e) {
            count = -1;
        }

        return count;
    }

    /**
     * Shuts down this object.
     */
    public void shutdown() {
        // Unsubscribe ourselves from any further notifications
        _alias.deleteObserver(this);

        // The executor is stopped before the queues close, so no new Dispatcher can be submitted
        // against closed queues.
        _taskExecutor.shutdown();

        _queue.close();
        _retryQueue.close();
        // The flag is set before the latch is posted, so a Dispatcher woken from its wait sees it
        // and leaves the loop.
        _shutdownFlag = true;

        if (_taskHandle != null) {
            // cancel(false) does not interrupt a running send; the latch post below wakes a
            // Dispatcher blocked in its wait.
            _taskHandle.cancel(false);
            _taskLatch.semPost();
        }
    }

    /**
     * Removes an element from the head of this UM CSQ.
     * @return the object currently at the head of this UM CSQ.
     * @throws MessagingSubsystemException on error.
     * @throws LwqException on error.
     */
    public IData pop() throws MessagingSubsystemException, LwqException {
        // The retry queue is read first, which matches the dispatcher's send order.
        IData data = popQueue(_retryQueue);
        if (data == null) {
            data = popQueue(_queue);
        }
        return data;
    }

    /**
     * Utility method that allows the conditional selection of the retry queue or the
     * main queue, whichever has any messages.
     */
    private IData popQueue(final ExplicitAckQueue queue) throws MessagingSubsystemException, LwqException {
        synchronized (queue) {
            // Manual pop, peek and clear are refused while the alias is connected or enabled,
            // because the dispatcher may be consuming the same queues then.
            if (_alias.isConnected() || _alias.isEnabled()) {
                throw new MessagingSubsystemException(MessagingBundle.CANNOT_POP_CSQ_WHILE_ACTIVE);
            }

            Message lwqMessage = null;
            try {
                // A timeout of 0 makes this read non-blocking, so an empty queue gives null
                // instead of waiting.
                lwqMessage = queue.remove(0);
            } catch (InterruptedException ie) { /* this should not happen */
            }

            IData data = null;
            if (lwqMessage != null) {
                byte[] bytes = ((byte[]) lwqMessage.getBody());
                data = toIData(bytes);
                // The acknowledge runs only after a successful decode; a decode failure throws
                // before the removal is committed.
                queue.acknowledge();
            }
            return data;
        }
    }

    /**
     * Return the head of this UM CSQ.
     * @return the object currently at the head of this UM CSQ, or null if empty.
     * @throws LwqException on error.
     * @throws MessagingSubsystemException on error
     */
    public IData peek() throws MessagingSubsystemException, LwqException {
        IData data = peekQueue(_retryQueue);
        if (data == null) {
            data = peekQueue(_queue);
        }
        return data;
    }

    /**
     * Utility method that allows the conditional selection of the retry queue or the
     * main queue, whichever has any messages.
     */
    private IData peekQueue(final ExplicitAckQueue queue) throws MessagingSubsystemException, LwqException {
        synchronized (queue) {
            if (_alias.isConnected() || _alias.isEnabled()) {
                throw new MessagingSubsystemException(MessagingBundle.CANNOT_PEEK_CSQ_WHILE_ACTIVE);
            }

            Message lwqMessage = queue.peek();

            IData data = null;
            if (lwqMessage != null) {
                byte[] bytes = ((byte[]) lwqMessage.getBody());
                data = toIData(bytes);
            }
            return data;
        }
    }

    /**
     * Clears this UM CSQ.
     * @throws MessagingSubsystemException thrown for any type of error.
     * @throws LwqException on error.
     */
    public void clearQueue() throws MessagingSubsystemException, LwqException {
        synchronized (_queue) {
            // Each queue is suspended around its clear, and the finally resumes it even if the
            // clear fails.
            ClientSideQueueAdmin admin = DispatchFacade.getClientSideQueueAdmin();

            if (_alias.isConnected() || _alias.isEnabled()) {
                throw new MessagingSubsystemException(MessagingBundle.CANNOT_CLEAR_CSQ_WHILE_ACTIVE);
            }
            /** Try to clear the main queue **/
            admin.suspendQueue(_queueName);
            try {
            	_queue.clear();
            } finally {
                admin.resumeQueue(_queueName);
            }

            /** Try to clear the retry queue **/
            admin.suspendQueue(_retryQueueName);
            try {
            	_retryQueue.clear();
            } finally {
                admin.resumeQueue(_retryQueueName);
            }
        }
    }

    /**
     * Thread (Task) dispatcher.
     */
    private class Dispatcher implements Callable<Boolean> {

        @Override
        public Boolean call() {
            // Each loop pass rechecks the shutdown flag and whether the alias is enabled.
            while (!_shutdownFlag) {
                if (!_alias.isEnabled()) {
                    // A disabled alias ends the task with false, so storeIsDrained reports not
                    // drained.
                    return false;
                }
                
                Producer producer = null;
                try {
                    if (_alias.isConnected()) {
                        // A new Producer is created for each pass and closed after the queues are
                        // processed.
                        producer = new Producer(_alias);
                    } else {
                        /* wait for the alias to connect */
                        _taskLatch.semWaitReset(30000);
                    }
                } catch (Throwable t) {
                    JournalLogger.logCritical(24, 153,
                            _alias.getName(), t.toString());
                    return (false);
                }

                if (producer != null) {
                    try {
                        processMessagesInOrder(producer);
                        producer.close();
                        if (getMessageCount() >= 1) {
                            // Messages remain, for example after a failed send was recovered, so
                            // the task pauses up to 200 ms before another pass.
                            _taskLatch.semWaitReset(200);
                            /* further messages to process */
                        } else {
                            // True is returned only when both queues read as empty, and that is
                            // what storeIsDrained reads.
                            return true;
                        }
                    } catch (Throwable t) {
                        JournalLogger.logCritical(25, 153,
                                _alias.getName(), t.toString());
                        return (false);
                    }
                }
            } /** End while loop **/
            return false;
        }
    }

    /**
     * Process the Retry queue (or CSQ) in order.
     */
    private void processMessagesInOrder(Producer producer) throws MessagingSubsystemException {
        Message lwqMessage = null;
        ExplicitAckQueue activeQueue;
        Message[] lwqMessages = null;
        while (true) {
            /**
             * Since this is a single threaded execution, we process message
             * from the local retry queue first before we touch the main
             * queue.
             */
            try {
            	// One message at a time from the retry queue keeps earlier failures ahead of newer
            	// main-queue messages.
            	lwqMessage = _retryQueue.remove(0); // non blocking
                if (lwqMessage != null) {
                    activeQueue = _retryQueue;
                    lwqMessages = new Message[] { lwqMessage };
                } else {
                	// Up to BATCH_PROCESSING messages are taken (25 by default); a null or empty
                	// result means both queues are empty and the pass ends.
                	lwqMessages = _queue.remove(BATCH_PROCESSING, 0); // non blocking
                	if (lwqMessages == null || lwqMessages.length <= 0) {
                		return;
                	}
                    activeQueue = _queue;
                }

                /**
                 * If there is only one message, essence is that either the
                 * CSQ is nearly empty or its the actual redelivery.
                 * If the message cannot be sent, it should break out of loop.
                 */
                if (lwqMessages.length == 1) {
                	if (!processSingleMessage(activeQueue, producer, lwqMessages[0])) {
                		// A single message that could not be sent was recovered back into its
                		// queue, so the pass stops here instead of spinning on it.
                		return;
                	}
                } else {
                	// A failed batch send moves messages to the retry queue and does not end the
                	// pass, so the next loop drains the retry queue first.
                	processMultipleMessages(activeQueue, producer, lwqMessages);
                }
            } catch (InterruptedException ie) { /* this should not occur */
            } catch (LwqException lwqe) {
                // InterruptedException is ignored and the loop continues, while a queue store
                // error ends the pass with an exception.
                throw new MessagingSubsystemException(MessagingBundle.CSQ_UNABLE_TO_RETRIEVE_MSG, lwqe.toString());
            }
        }
    }

    /**
     * Process multiple messages at a time.
     * @param activeQueue 
     * @param producer 
     * @param lwqMessages 
     * @throws MessagingSubsystemException
     */
    private void processMultipleMessages(final ExplicitAckQueue activeQueue, 
    		final Producer producer, final Message[] lwqMessages) throws MessagingSubsystemException {
    	IData dataWrapper = null;
    	// Once one send fails, every later message in the batch goes straight to the retry queue
    	// unsent. For a batch of 25 where message 3 fails, messages 3 to 25 are moved there and 1
    	// and 2 were sent.
    	boolean successFlag = true;
    	/* if the sendMessage fails at the i-th location its best to not send anymore of the below, and send it all to retry queue */
    	for (int i=0; i < lwqMessages.length; ++i) {
    		if (successFlag) {
    			try {
    				byte[] bytes = ((byte[]) lwqMessages[i].getBody());
    				dataWrapper = toIData(bytes);
    				JournalLogger.logDebugPlus(2, 998, 153,
    						"Sending message from CSQ for alias: " + _alias.getName() + " (processMultipleMessages:" + successFlag + ")");
    				sendMessage(producer, dataWrapper, lwqMessages[i]);
    			} catch (Throwable t) {
    				try {
    					/** There was exception sending this message **/
    					/** Place this message in the local retry queue **/
    					_retryQueue.insert(lwqMessages[i]);
    					successFlag = false;
    				} catch (LwqException lwqe) {
    					/**
    					 * There was a problem writing to the retry queue.
    					 * Mark the messages as recovered back into CSQ which is a logicial equivalent of rollback.
    					 */
    					acknowledge(activeQueue, false);
    					throw new MessagingSubsystemException(
    							MessagingBundle.UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE_BC_EX,
    							new String[] { lwqe.toString(), t.toString() });
    				}
    			}
    		} else {
    			/** dont bother to send this msg, as we had trouble before **/
    			try {
    				/** Place this message in the local retry queue **/
    				_retryQueue.insert(lwqMessages[i]);
    			} catch (LwqException lwqe) {
    				/**
    				 * There was a problem writing to the retry queue.
    				 * Mark the messages as recovered back into CSQ which is logicial equivalent of a rollback.
    				 */
    				acknowledge(activeQueue, false);
    				throw new MessagingSubsystemException(
    						MessagingBundle.UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE, 
    						lwqe.toString());
    			}
    		}
    	}
    	/** Was able to process all messages, mark them as acknowledged **/
    	acknowledge(activeQueue, true);
    }
    
    /**
     * Process a single messages at a time.
     * @param activeQueue 
     * @param producer 
     * @param lwqMessage 
     * @return true if processing may continue with the next message
     */
    private boolean processSingleMessage(final ExplicitAckQueue activeQueue, final Producer producer, final Message lwqMessage) {
    	IData dataWrapper = null;
    	try {
    		JournalLogger.logDebugPlus(2, 998, 153,
    				"Sending message from CSQ for alias: " + _alias.getName());
    		
    		byte[] bytes = ((byte[]) lwqMessage.getBody());
    		dataWrapper = toIData(bytes);
    		sendMessage(producer, dataWrapper, lwqMessage);
    		
    	} catch (Throwable t) {
    		/**
    		 * If the message fails because of a nRequestTimedOutException or 
    		 * ISRuntimeException then log an error and retry the message, 
    		 * thus allowing it to remain within the CSQ.
    		 */
    		if (t instanceof nRequestTimedOutException || t instanceof ISRuntimeException) {
    			// Timeouts and ISRuntimeException never count toward the redelivery limit; the
    			// message is recovered and the pass stops.
    			Server.logError(t);
    			acknowledge(activeQueue, false);
    			return false;
    		} else {
    			// For other throwables, send redeliveries to the same queue.
    			int deliveryCount = lwqMessage.getDeliveryCount();
    			// With the default of 5, the message is dropped once its delivery count reaches 5
    			// or more, after an error is logged.
    			if (deliveryCount > (MAX_REDELIVERY_COUNT - 1)) {
    				String[] emsg = new String[]{ _alias.getName(), lwqMessage.getAppMsgId(),
    						MAX_REDELIVERY_COUNT + "", t.toString() };
    				JournalLogger.logError(26, 153, emsg);
    				/* mark it as acknowledged, when threshold is arrived */
    				acknowledge(activeQueue, true);
    				// do not resend this message for redelivery 
    				return true;
    			} else {
    				/* The message has not reached the Max_Redelivery_Count yet */
    				acknowledge(activeQueue, false);
      				return false;
    			}
    		}
    	}
    	// the message has been published successfully
    	acknowledge(activeQueue, true);
    	return true;
    }
    
    /**
     * Send a message to the provider.
     * @param producer 
     * @param dataWrapper 
     * @throws MessagingSubsystemException 
     */
    private void sendMessage(final Producer producer, final IData dataWrapper, 
    		final Message lwqMessage) throws MessagingSubsystemException, 
            ResourceUnavailableException, InvalidDocumentException {
    	IDataCursor ic = dataWrapper.getCursor();
    	IData msg = IDataUtil.getIData(ic, "msg");
    	IData edData = IDataUtil.getIData(ic, "ed");
    	String msgId = IDataUtil.getString(ic, "msgId");
        String tag = IDataUtil.getString(ic, "tag");
    	boolean deliverToDestId = false;
    	
    	/*
    	 * When a destination ID is set, the message is routed to that
    	 * destination instead of the alias default one.
    	 */
    	String destId = IDataUtil.getString(ic, "destId");
    	if (destId != null && destId.length() > 0) {
    		deliverToDestId = true;
    	}
    	String pubId = IDataUtil.getString(ic, "pubId");
    	// A missing publisher ID falls back to the alias default client ID at send time, not at
    	// persist time.
    	if (pubId == null || pubId.length() < 1)
    		pubId = _alias.getDefaultClientID();
    	
    	EventDescription ed = EventDescription.create(edData);
    	Name name = ed.getBrokerEventTypeName();
    	if (name == null) {
    		throw new MessagingSubsystemException(
    				MessagingBundle.MISSING_REQUIRED_PARAMETER, 
    				"ClientSideQueue#processMultipleMessages: EventDescription.channelName");
    	}
    	String channelName = name.toString();
    	// Sends always use the stored event's time to live and the decoded original message.
    	producer.send(_alias, channelName, true, ed.getTimeToLive(), msg, msgId, pubId, destId, tag,
    			false, deliverToDestId);
    }
    
    /**
     * Acknowledge the messages recieved from the CSQ, extremely hard to accomplish when the
     * server is in the low memory condition.
     * @param queue 
     * @param success 
     */
    private void acknowledge(final ExplicitAckQueue queue, boolean success) {
		// Errors other than OutOfMemoryError, and a fourth OutOfMemoryError, are only logged, so a
		// failed acknowledge or recover leaves the messages unsettled without telling the caller.
		try {
			try {
				if (success) {
					queue.acknowledge();
				} else {
					queue.recover();
				}
			} catch (OutOfMemoryError oom) {
				/**
				 * The server was low on memory when the OutOfMemoryError occurred, we go into
				 * a wait sleep and try the acknowledgment/recover periodically.
				 */
				JournalLogger.logDebug(28, 134, _alias.getName());
				int oomRetryCount = 0;
				while (true) {
					try {
						// Each retry waits 3 seconds; after the first failure up to 4 more
						// attempts are made, about 12 seconds in all, before giving up.
						Thread.sleep(3000);
					} catch (InterruptedException ie) {
					}
					try {
						if (success) {
							queue.acknowledge();
						} else {
							queue.recover();
						}
						JournalLogger.logDebug(29, 134);
						break;
					} catch (OutOfMemoryError oome) {
						if (oomRetryCount >= 3) {
							throw oome;
						}
						oomRetryCount++;
					}
				}
			}
		} catch (Throwable t) {
			JournalLogger.logError(30, 134,
					_alias.getName(), t.toString());
		}
    }
    
}
