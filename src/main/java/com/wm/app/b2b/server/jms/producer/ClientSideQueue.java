package com.wm.app.b2b.server.jms.producer;

import com.webmethods.lwq.ExplicitAckQueue;
import com.webmethods.lwq.LwqException;
import com.webmethods.lwq.Message;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.JMSDeliveryFailureEvent;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.DeepCloneReferenceManager;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.sync.LatchedSemaphore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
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

import javax.jms.Destination;
import javax.jms.Session;

/**
 * Internal representation of the client side queue (CSQ)
 * and its associated messages.  Provides the methods for
 * publishing messages and for draining the store.
 *
 */
public class ClientSideQueue implements Observer
{
	/**
	 * Indicates the size of the batches of messages picked from the CSQ 
	 * by the {@link Dispatcher} thread.  For values &gt;1, the messages are 
	 * sent in a psuedo-transactional manner. 
	 */
	private static final String BATCH_PROCESSING_PROPERTY      = "watt.server.jms.csq.batchProcessingSize";
	private static final int 	BATCH_PROCESSING_DEFAULT       = 25;
	private static final int 	BATCH_PROCESSING = Config.getPositiveIntProperty(
		BATCH_PROCESSING_DEFAULT, 
		BATCH_PROCESSING_PROPERTY);
		
	/**
	 * Indicates the number of times the server should attempt to process the
	 * message before it gives up and raises a delivery failure event.
	 */
	private static final String MAX_REDELIVERY_COUNT_PROPERTY      = "watt.server.jms.csq.maxRedeliveryCount";
	private static final int 	MAX_REDELIVERY_COUNT_DEFAULT       = 5;
	private static final int 	MAX_REDELIVERY_COUNT = Config.getPositiveIntProperty(
			MAX_REDELIVERY_COUNT_DEFAULT, 
			MAX_REDELIVERY_COUNT_PROPERTY);
	
	
	/** Alias for which this store is defined */
	private ConnectionAlias _alias;

	/** Underlying queue used for storing the messages */
	private ExplicitAckQueue _queue;
	private String _queueName; 

	/** 
	 * Underlying retry queue used for storing any messages
	 * which could not be sent to JMS
	 */
	private ExplicitAckQueue _retryQueue;
	private String _retryQueueName;

	/** Future handle for the Dispatcher task */
	private Future<Boolean> _taskHandle; 
	
	/** Thread pool for publishing threads */
	private ExecutorService _taskExecutor;
	
	private LatchedSemaphore _taskLatch;
	
	/** Internal flag indicating CSQ should be shutdown */
	private boolean _shutdownFlag = false;
	
	/** Indicates that publishing is currently suspended */
	private boolean _publishSuspended = false;

	
	ClientSideQueue(ConnectionAlias alias, 
					String queueName, 
					ExplicitAckQueue queue, 
					String retryQueueName, 
					ExplicitAckQueue retryQueue) 
		throws LwqException
	{
		_alias = alias;
		_queue = queue;
		_queueName = queueName;
		_retryQueue = retryQueue;
		_retryQueueName = retryQueueName;
		_taskExecutor = Executors.newSingleThreadExecutor( new ThreadFactory()
		{
			 @Override
			 public Thread newThread( Runnable r )
			 {
			  return new Thread(r, "JMS CSQ: " + _queueName);
			 }
		});
		_taskLatch = new LatchedSemaphore();
		_alias.addObserver(this);
	}

	/** 
	 * Stores the message in the client side queue 
	 * @param destinationName The name of the destination
	 * @param destinationType The type (0=queue, 1=topic) of the destination
	 * @param header The JMS header of the message
	 * @param properties The JMS properties of the message
	 * @param body The JMS body of the message
	 * @throws LwqException If the store is closed or if a write occurs during a shutdown
	 */
	public void persist(String destinationName, int destinationType, IData header, IData properties, IData body)
	throws LwqException, JMSSubsystemException
	{
		persist(destinationName, destinationType, header, properties, body, null, 0);
	}	
	
	
	/** 
	 * Stores the message in the client side queue 
	 * @param destinationName The name of the destination
	 * @param destinationType The type (0=queue, 1=topic) of the destination
	 * @param header The JMS header of the message
	 * @param properties The JMS properties of the message
	 * @param body The JMS body of the message
	 * @param replyToName The name of the replyTo destination
	 * @param replyToType The type of the replyTo destination
	 * @throws LwqException If the store is closed or if a write occurs during a shutdown
	 */
	public void persist(String destinationName, int destinationType, IData header, IData properties, IData body, 
						String replyToName, int replyToType)
	throws LwqException, JMSSubsystemException
	{
		String destinationKey;
		// The destination key is the name plus "_0" for a queue or "_1" for a topic; any type
		// other than 1 is stored as a queue. Dispatch strips the last two characters to recover
		// the name, so the suffix must stay exactly two characters long.
		if (destinationType == 1){
			destinationKey = destinationName + "_" + 1;
		} else {
			destinationKey = destinationName + "_" + 0;
		}
		IData dataWrapper = IDataFactory.create();
		IDataCursor ic = dataWrapper.getCursor();
		
		// Defaults used when the header lacks a usable value: priority 4 and a time-to-live of 0.
		// A priority outside 0..9, a non-positive TTL, or an unparsable value silently keeps the
		// default.
		int priority = 4;
		long timeToLive = 0;
		if (header != null) {
			IDataUtil.put(ic, "header",   header);
						
			IDataCursor headerCr = header.getCursor();
			if ( headerCr.first("priority") ) {
				try {
					int i = Integer.parseInt(headerCr.getValue().toString());
					if (i >= 0 && i <= 9) {
						priority = i;
					}
				} catch (Exception e) {
				}
			}
			
			if ( headerCr.first("timeToLive") ) {
				try {
					long l = Long.parseLong(headerCr.getValue().toString());
					if (l > 0) {
						timeToLive = l;
					}
				} catch (Exception e) {
				}
			}
			headerCr.destroy();
		}
		if (properties != null) {
			IDataUtil.put(ic, "properties", properties);
		}
		if (body != null) {
			IDataUtil.put(ic, "body", 	  body);
		}
		if (replyToName != null && replyToName.length() > 0) {
			IDataUtil.put(ic, "replyToName", 	  replyToName);
			IDataUtil.put(ic, "replyToType", 	  replyToType);
		}
		
		ic.destroy();

		Message lwqMessage = _queue.createMessage();
		lwqMessage.setAppMsgId(destinationKey);

		if (dataWrapper != null) {
			byte[] bytes = fromIData(dataWrapper);
			lwqMessage.setBody(bytes);
		}

		// Priority and TTL are passed to the store as well as kept in the header, so store
		// ordering and expiry follow the header values.
		_queue.insert(lwqMessage, Message.StorageType.Guaranteed, priority, timeToLive);
		// Dispatch only starts while connected; messages persisted while disconnected wait for the
		// alias to report a connect through update().
		if (_alias.isConnected()) {
			startTask();
		}
	}	
	
	/**
	 * Every message in the batch gets the same priority, deliveryMode and timeToLive, which
	 * overwrite any values already in its header. Unlike persist, this method never starts the
	 * dispatcher.
	 */
	public void persistBatch(String destinationName, int destinationType, IData[] imessages, int deliveryMode, int priority, long timeToLive, String replyToName, int replyToType)
	throws LwqException, JMSSubsystemException
	{
		String destinationKey;
		if (destinationType == 1){
			destinationKey = destinationName + "_" + 1;
		} else {
			destinationKey = destinationName + "_" + 0;
		}

		if (imessages != null) {
			Message[] lwqMessageAry = new Message[imessages.length];
			for (int i = 0; i < imessages.length; i++){
				IData header = null;
				IData properties = null;
				IData body = null;
				// A null entry still produces a stored message whose header holds only the batch
				// values.
				if (imessages[i] != null) {
					IDataCursor ic = imessages[i].getCursor();
					header = IDataUtil.getIData(ic, "header");
					properties = IDataUtil.getIData(ic, "properties");
					body = IDataUtil.getIData(ic, "body");
				}
				
				IData dataWrapper = IDataFactory.create();
				IDataCursor ic = dataWrapper.getCursor();
				
				if (header == null) {
					header = IDataFactory.create();
				}
					
				IDataCursor headerCr = header.getCursor();
				IDataUtil.put(headerCr, "priority", priority);
				IDataUtil.put(headerCr, "deliveryMode", deliveryMode);
				IDataUtil.put(headerCr, "timeToLive", timeToLive);
				headerCr.destroy();

				IDataUtil.put(ic, "header", 	  header);
				
				if (properties != null) {
					IDataUtil.put(ic, "properties", properties);
				}
				if (body != null) {
					IDataUtil.put(ic, "body", 	  body);
				}
				if (replyToName != null && replyToName.length() > 0) {
					IDataUtil.put(ic, "replyToName", 	  replyToName);
					IDataUtil.put(ic, "replyToType", 	  replyToType);
				}
				
				ic.destroy();
	
				lwqMessageAry[i] = _queue.createMessage();
				lwqMessageAry[i].setAppMsgId(destinationKey);
	
				if (dataWrapper != null) {
					byte[] bytes = fromIData(dataWrapper);
					lwqMessageAry[i].setBody(bytes);
				}				
				
			}
			
			// The whole array is inserted in one call, so messages are stored in array order.
			_queue.insert(lwqMessageAry, Message.StorageType.Guaranteed, priority, timeToLive);
		}
	}
		
	/**
	 * Serializes the envelope with the binary IData coder. An IOException surfaces as
	 * JMSSubsystemException, so nothing is inserted for that message.
	 */
	private byte[] fromIData(IData data)
	throws JMSSubsystemException
	{
		byte[] bytes = null;

		IDataBinCoder coder = new IDataBinCoder(new DeepCloneReferenceManager());
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		try {
		   coder.encode(baos, data);
		   bytes = baos.toByteArray();
		} catch (IOException ioe) {
			throw new JMSSubsystemException(ioe);
		}
		
		return bytes;
	}
	
	private IData toIData(byte[] bytes)
	throws JMSSubsystemException
	{
		IDataBinCoder coder = new IDataBinCoder(new DeepCloneReferenceManager());
		try {
			return coder.decodeFromBytes(bytes);
		} catch (Exception ex) {
			throw new JMSSubsystemException(ex);
		}
	}
	

	/** 
	 * Implmentation of {@link Observer} interface method.  
	 * Starts dispatching when the alias connects and shuts down the CSQ
	 * when the alias shuts down.
	 * @param o observable object
	 * @param arg data change
	 */	
	@Override
	public void update(Observable o, Object arg)
	{
		// Arg 0 starts dispatching and arg 2 shuts the CSQ down; other values are ignored. A
		// non-Integer arg throws ClassCastException, and a null arg throws NullPointerException.
		if ( (Integer)arg == 0) {
			startTask();
		} else if ( (Integer)arg == 2) {
			shutdown();
		}
	}	 

	/** 
	 * If a dispatch is required, then starts {@link Dispatcher} to
	 * process the messages.  Note that although this code is 
	 * synchronized, it does not prevent the store from being closed
	 * since this could occur simultaneously with the {@link QueueStore}
	 * This may cause an exception in the {@link Dispatcher} watching the store.
	 */
	public synchronized void startTask()
	{
		// process messages in the queue
		// but start-up the task only if it has 
		// ended its previous invocation.
		if ( getMessageCount() > 0 )
		{
			// Only one Dispatcher runs at a time. A new one is submitted only after the previous
			// call has returned.
			if ((_taskHandle == null ) || _taskHandle.isDone()) 
			{
				_taskHandle = _taskExecutor.submit(new Dispatcher());
			}
			// Posting on every call wakes a dispatcher blocked in semWaitReset, so new messages or
			// a reconnect are picked up without waiting out its timeout.
			_taskLatch.semPost();
		}
	}

	/** 
	 * Queries task to find out if there is Dispatch thread still active,
	 * signalling that there are messages still being processed.  If
	 * not, then returns true, indicating that the store is currently
	 * drained
	 */
	public boolean storeIsDrained()
	{
		// preliminary checks to see if store is drained
		if (!_alias.isConnected()){ return false; }
		// While publishing is suspended the store is reported as not drained, even if it is empty.
		if (_publishSuspended)    { return false; }
		// Without in-order draining the store is reported drained immediately, without checking
		// the message count.
		if (!_alias.isCSQDrainInOrder())  { return true; }

		boolean drained = false;
		long count = getMessageCount();
		// A count of -1 (unreadable store) falls through to waiting on the task.
		if (count == 0) {
			drained = true;
		} else if (_taskHandle != null) {
			try {
				// if an upper-range of messages, wait longer
				// than previous for the thread to respond.
				if (count > 5000){
					// Waits for the dispatcher to finish, up to 10 s above 5000 messages, 8 s
					// above 1000, otherwise 6 s. Any timeout, interrupt or failure is reported as
					// not drained.
					drained = _taskHandle.get(10L, TimeUnit.SECONDS).booleanValue();
				} else if (count > 1000){
					drained = _taskHandle.get(8L, TimeUnit.SECONDS).booleanValue();
				} else {
					drained = _taskHandle.get(6L, TimeUnit.SECONDS).booleanValue();
				}
			} catch (TimeoutException | InterruptedException | ExecutionException te) { 
				drained = false;
			}
		}
		return drained;
	}

	/**
	 * Returns the number of messages in the store, or -1 if it cannot be read.
	 */
	public long getMessageCount()
	{
		long count = 0;
		
		try {
			count = _queue.getNumberOfMessages();
			// The count covers both the primary and retry queues, so messages parked for retry
			// keep the store from counting as empty.
			count += _retryQueue.getNumberOfMessages();
		} catch (Exception lwqe) {
			count = -1;
		}
		
		return count;
	}	
	
	/** 
	 * Shuts down the CSQ: stops observing the alias, closes the underlying
	 * queues and stops the {@link Dispatcher} task.
	 */
	public void shutdown()
	{
		_alias.deleteObserver(this);
		// Stops new Dispatcher submissions; a task already running keeps going until it sees
		// _shutdownFlag.
		_taskExecutor.shutdown();
		
		_queue.close();
		_retryQueue.close();

		// The flag is set after the queues are closed, so a running dispatcher may hit a closed
		// queue before it sees the flag.
		_shutdownFlag = true;
		if (_taskHandle != null) {
			// cancel(false) does not interrupt the task; the semPost wakes it from its latch wait
			// so it can reach the shutdown-flag check.
			_taskHandle.cancel(false);
			_taskLatch.semPost();
		}
	}
	
	/**
	 * Removes message from the head of the CSQ.  Only
	 * allowed while the alias is neither connected nor enabled.
	 * @return data containing the message details
	 */
	public IData pop() throws JMSSubsystemException, LwqException
	{
		// The retry queue is read first because it holds older messages that failed delivery,
		// which keeps FIFO order across both queues.
		IData data = popQueue(_retryQueue);
		if (data == null) {
			data = popQueue(_queue);
		}
		return data;
	}	
	
	private IData popQueue(ExplicitAckQueue queue) throws JMSSubsystemException, LwqException
	{
		synchronized (queue)
		{
			// Reading is refused while the alias is connected or enabled, so the dispatcher cannot
			// be consuming at the same time.
			if (_alias.isConnected() || _alias.isEnabled())
				{throw new JMSSubsystemException(JMSBundle.CANNOT_POP_CSQ_WHILE_ACTIVE);}

			Message lwqMessage = null;
			// A zero timeout makes the remove call non-blocking; an interrupt is treated the same
			// as an empty queue.
			try { lwqMessage = queue.remove(0L); } catch (InterruptedException ie) {}

			if (lwqMessage != null) {
				byte[] bytes = (byte[])lwqMessage.getBody();
				IData data = toIData(bytes);
				// The message is acknowledged only after decoding succeeds, so a decode failure
				// leaves it unacknowledged.
				queue.acknowledge();
				return data;
			}
			return null;
		}
	}
	
	/**
	 * Returns the message at the head of the CSQ without removing it.  Only
	 * allowed while the alias is neither connected nor enabled.
	 * @return data containing the message details
	 */
	public IData peek() throws JMSSubsystemException, LwqException
	{
		IData data = peekQueue(_retryQueue);
		if (data == null){
			data = peekQueue(_queue);
		}
		return data;
	}	
	
	private IData peekQueue(ExplicitAckQueue queue) throws JMSSubsystemException, LwqException
	{
		synchronized (queue)
		{
			if (_alias.isConnected() || _alias.isEnabled())
				{throw new JMSSubsystemException(JMSBundle.CANNOT_PEEK_CSQ_WHILE_ACTIVE);}

			Message lwqMessage = queue.peek();

			if (lwqMessage != null) {
				byte[] bytes = (byte[])lwqMessage.getBody();
				return toIData(bytes);
			}
			return null;
		}
	}
	
	/** Clears the CSQ store */
	public void clearQueue() throws JMSSubsystemException, LwqException
	{
		synchronized (_queue)
		{
			ClientSideQueueAdmin admin = JMSSubsystem.getInstance().getClientSideQueueAdmin();
			if (_alias.isConnected() || _alias.isEnabled())
				{throw new JMSSubsystemException(JMSBundle.CANNOT_CLEAR_CSQ_WHILE_ACTIVE);}
	
			// Each queue is suspended while it is cleared, and the finally block resumes it even
			// if the clear fails.
			admin.suspendQueue(_queueName);
			try {
				_queue.clear();
			} finally {	
				admin.resumeQueue(_queueName);
			}
			
			admin.suspendQueue(_retryQueueName);
			try {
				_retryQueue.clear();
			} finally {
				admin.resumeQueue(_retryQueueName);
			}
		}
	}

	/** 
	 * Dispatcher-process that handles sending all messages to the destination.  Messages
	 * are read from the retry queue first, then from the primary queue, processed and
	 * then acknowledged.  If a send fails, the message is recovered or moved into the
	 * retry queue so that delivery order is kept.
	 *
	 */
	private class Dispatcher implements Callable<Boolean>
	{
		@Override
		public Boolean call()
		{
			// The loop exits with true only when both queues are empty. A critical error or
			// shutdown returns false, and storeIsDrained reads that result as not drained.
			while (!_shutdownFlag) {

				// blocking wait for Producers to become available.
				if (_alias.isPublishingSuspended()) {
					// Parks for up to 30 s, or until startTask/shutdown posts, then checks again.
					_publishSuspended = true;
					try {
						// wait for maximum 30 second for a signal (or state a change)
						_taskLatch.semWaitReset(30000);
					} catch (InterruptedException ie) {
						// ignore latch interrupts
					}
					continue;
				}
				_publishSuspended = false;

				Producer producer = null;
		        Session session;
				try {
					session = _alias.createSession("DEFAULT_PRODUCER_ASSET", Session.CLIENT_ACKNOWLEDGE);
					producer = new Producer(_alias, session);
				} catch(ResourceUnavailableException rue) {
					try {
						// When no session is available, waits up to 60 s or until signalled, then
						// loops with producer still null and retries.
						_taskLatch.semWaitReset(60000);
					} catch (InterruptedException ie) {}
				} catch (Throwable t) {
					JournalLogger.logCritical(24, 134, _alias.getName(), t.toString());
					return false;
				}

				if(producer != null)
				{
					// process messages in the CSQ, ensuring deliveries of messages are
					// in order by moving errored messages into the retry queue
					// for reprocessing.
					try {

						// The producer is closed whether or not processing throws.
						try {
							processMessagesInOrder(producer);
						} finally {
							producer.close();
						}
						
						// are we done?
						if ( getMessageCount() < 1){
							return true;
						}
						// wait 200ms before checking if more messages are to be processed.
						_taskLatch.semWaitReset(200);
					} catch (Throwable t) {
						JournalLogger.logCritical(25, 134, _alias.getName(), t.toString());
						return false;
					}
				}
			}
			return false;
		} // end call();

		private void processMessagesInOrder(Producer producer)
			throws JMSSubsystemException
		{
			while(true) {
				
				ExplicitAckQueue activeQueue;
				Message[] lwqMessages = null;
				
				try {
					// One retry message is handled at a time so that redelivery counting in
					// processSingleMessage applies. The primary queue is read only once the retry
					// queue is empty.
					Message lwqMessage = _retryQueue.remove(0L);
					if (lwqMessage != null) {
						activeQueue = _retryQueue;
						lwqMessages = new Message[]{lwqMessage};
					} else {
						lwqMessages = _queue.remove(BATCH_PROCESSING, 0L);
						if (lwqMessages == null || lwqMessages.length <= 0){
							break;
						}
						activeQueue = _queue;
					}
					
					// process a single message
					if (lwqMessages.length == 1) {
						// False means the head message was recovered rather than delivered, so the
						// loop stops instead of spinning on it; the dispatcher tries again after
						// its pause.
						if (!processSingleMessage(activeQueue, producer, lwqMessages[0]) ){
							break;
						}
					} else {
						processMultipleMessages(activeQueue, producer, lwqMessages);
					}
				} catch (InterruptedException ie) {
					// no messages found
				} catch (LwqException lwqe) {
					throw new JMSSubsystemException(JMSBundle.CSQ_UNABLE_TO_RETRIEVE_MSG, 
							lwqe.toString());
				}
			}
		}
		
		
		/**
		 * attempt to send a batch of messages in a psuedo-transactional manner
		 * 
		 * @param activeQueue
		 * @param producer
		 * @param lwqMessages
		 * @throws JMSSubsystemException
		 */
		private void processMultipleMessages(ExplicitAckQueue activeQueue, Producer producer,
				Message[] lwqMessages) 
			throws JMSSubsystemException 
		{

			// once a send fails, that message and all following ones are moved
			// into the retry queue to keep the delivery order.
			boolean successFlag = true;
			// Once one send fails, every later message in the batch is also moved to the retry
			// queue, so that messages sent afterwards cannot overtake it.
			for (int i = 0; i < lwqMessages.length; i++) {
				
				if (successFlag) {
					IData dataWrapper = null;
					try {
						
						byte[] bytes = (byte[])lwqMessages[i].getBody();
						dataWrapper = toIData(bytes);
						send(producer, dataWrapper, lwqMessages[i]);
					} catch (Throwable t) {
						// place the message back into the retry queue
						try {
							_retryQueue.insert(lwqMessages[i]);
							successFlag = false;
						} catch (LwqException lwqe) {
							// When writing to the retry queue fails, the batch is recovered into
							// its source queue instead of being acknowledged, so no message is
							// lost.
							acknowledge(activeQueue, false);
							throw new JMSSubsystemException(JMSBundle.UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE_BC_EX, new String[]{lwqe.toString(), t.toString()});
						}
					}
				} else {
					// success flag was switched off, so we need to send all consecutive
					// messages into the retry queue.
					try {
						_retryQueue.insert(lwqMessages[i]);
					} catch (LwqException lwqe) {
						acknowledge(activeQueue, false);
						throw new JMSSubsystemException(JMSBundle.UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE, lwqe.toString());
					}
				}
			}
			// Acknowledging removes the whole batch from the source queue; the failed messages
			// survive as copies in the retry queue.
			acknowledge(activeQueue, true);
		}


		/**
		 * Attempt to process a single message individually.
		 * 
		 * @param activeQueue
		 * @param producer
		 * @param lwqMessage
		 * @return true if processing may continue with the next message
		 */
		private boolean processSingleMessage(ExplicitAckQueue activeQueue, Producer producer,
				Message lwqMessage) 
		{
			IData dataWrapper = null;
			try {
				
				byte[] bytes = (byte[])lwqMessage.getBody();
				dataWrapper = toIData(bytes);
				
				send(producer, dataWrapper, lwqMessage);
			} catch (SendingUnavailableException sue) {
				// A sending-unavailable failure recovers the message without counting toward the
				// redelivery limit.
				acknowledge(activeQueue, false);
				return false;
			} catch (Throwable t) {
				int deliveryCount = lwqMessage.getDeliveryCount();
				// Delivery count is compared with the limit: with the default of 5, a failure on
				// the fifth or a later delivery gives up. The message is then logged, a failure
				// event carrying the envelope is raised, and the message is acknowledged so it
				// leaves the queue.
				if (deliveryCount > MAX_REDELIVERY_COUNT - 1){
					String[] emsg = new String[]{ _alias.getName(), 
							lwqMessage.getAppMsgId(), 
							""+MAX_REDELIVERY_COUNT,  
							t.toString() }; 
					JournalLogger.logError(26, 134, emsg);

					// put message into an IData envelope
					IData eventIData = IDataFactory.create();
				    IDataCursor eventIDataCr = eventIData.getCursor();
				    eventIDataCr.insertAfter("JMSMessage", dataWrapper);
				    eventIDataCr.destroy();
				    
					// Obtain the destinationName
					String destinationKey = lwqMessage.getAppMsgId();
					// Reverses the key format from persist: "orders_1" gives name "orders" and
					// type TOPIC.
					String destinationName = destinationKey.substring(0, destinationKey.length()-2);
					String destinationType =  "QUEUE";
					try {
						if (Integer.valueOf(destinationKey.substring(destinationKey.length()-1)).intValue() == 1) {
							destinationType = "TOPIC";
						}
					} catch (NumberFormatException nfe) {
					}
					
					// generate the delivery failure event
					EventManager.sendEvent(new JMSDeliveryFailureEvent(_alias.getName(), destinationName, destinationType, new Date(), t, eventIData));
					acknowledge(activeQueue, true);
					return true;
				}
				// Below the limit the message is recovered, to be redelivered with a higher
				// delivery count.
				acknowledge(activeQueue, false);
				return false;
			}
			acknowledge(activeQueue, true);
			return true;			
		}


		/**
		 * Sends the message to the Destination defined within the message. The
		 * IData envelope contains the JMS body, header, etc. of the message.
		 * 
		 * @param lwqMessage
		 * @param dataWrapper
		 * @param producer
		 * @throws JMSSubsystemException
		 * @throws ResourceUnavailableException
		 * @throws SendingUnavailableException
		 */
		private void send(Producer producer, IData dataWrapper, Message lwqMessage) 
				throws JMSSubsystemException, ResourceUnavailableException, SendingUnavailableException 
		{
			
			// Obtain the destinationType and destinationName
			String destinationKey = lwqMessage.getAppMsgId();
			String destinationName = destinationKey.substring(0, destinationKey.length()-2);
			
			int destinationType = 0;
			try {
				// A malformed suffix falls back to type 0 (queue).
				destinationType = Integer.valueOf(destinationKey.substring(destinationKey.length()-1));
			} catch (NumberFormatException nfe) {
				// ignore
			}
			
			IDataCursor ic = dataWrapper.getCursor();
			IData header = IDataUtil.getIData(ic, "header");
			IData properties = IDataUtil.getIData(ic, "properties");
			IData body = IDataUtil.getIData(ic, "body");
			String replyToName = IDataUtil.getString(ic, "replyToName");
			if (replyToName != null && replyToName.length() > 0) {
				int replyToType = IDataUtil.getInt(ic, "replyToType", 0);
				Destination replyToDestination = _alias.getDestination(replyToName, replyToType);
				if (replyToDestination != null) {
					// The replyTo destination is added to the stored header only; a missing
					// replyTo destination is skipped silently.
					if (header == null) {
						header = IDataFactory.create();
					}
					ic = header.getCursor();
					IDataUtil.put(ic, "replyTo", 	  replyToDestination);
				}
			}
			
			Destination destination = _alias.getDestination(destinationName, destinationType);
			producer.send(header, properties, body, destination);
		} // end send();	
		
		private void acknowledge(ExplicitAckQueue queue, boolean success)
		{
			try {
				try {
					if(success) {
						queue.acknowledge();
					} else {
						 queue.recover();
					}
				} catch (OutOfMemoryError oome) {
					// log OOME condition and try again
					JournalLogger.logDebug(28, 134, _alias.getName());
					// After an OutOfMemoryError the acknowledge or recover is retried every 3 s.
					// The OOME is rethrown after a fourth retry fails, and the outer catch then
					// logs it.
					int oomRetryCount = 0;
					while (true) {
						// wait 3 seconds
						try{ Thread.sleep(3000); }
						catch (InterruptedException ie) {}
						
						// retry the acknowledgment
						try {
							if(success) {
								queue.acknowledge();
							} else {
								 queue.recover();
							}
							JournalLogger.logDebug(29, 134);
							break;
						} catch (OutOfMemoryError oome2) {
							// perform another retry
							if (oomRetryCount < 3) {
								oomRetryCount++;
								continue;
							}
							// out of memory even after several retries.
							throw oome2;
						}
					}
				}
			} catch (Throwable t) {
				// Any failure here is only logged and never propagated, so callers carry on as if
				// the acknowledge or recover succeeded.
				JournalLogger.logError(30, 134, _alias.getName(), t.toString());
			}
		}
	}
}
