package com.wm.app.b2b.server.dispatcher.des.trigger;

import com.zallador.events.Event;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventProcessor;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.ReceiveInfo;
import com.zallador.events.routing.SubscribeInfo;
import com.zallador.events.routing.Subscriber;
import com.zallador.events.routing.SubscriberObserver;
import com.zallador.events.routing.SubscriberStatus;
import com.zallador.events.type.EventType;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.digital.event.services.DigitalEventManager;
import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.MessageListenerQueue;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.DESConnectionAlias;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.util.JournalLogger;
import com.wm.util.synch.LatchedSemaphore;

/**
 * The DESListener class implements a Listener for a Digital Event Service (DES) listener.
 */
public class DESListener extends AbstractListener {

	/**
	 * _messageQueue is a reference to the DESConsumerEvents that are messages
	 * waiting to be processed.
	 */
	private MessageListenerQueue<DESConsumerEvent> _messageQueue;

	/**
	 * Event processor that receives the events of the subscriber.
	 */
	private TriggerEventProcessor _messageListener;
	private DESConnectionAlias _alias;

	/**
	 * Lock to synchronize access to _messageListener and related stuff.
	 */
	private Object _messageListenerStartStopLock = new Object();

	// Released when the listener is stopped
	private LatchedSemaphore _stopLatch = new LatchedSemaphore(true);

	private String _subscriptionName = null; // The durable subscription ID

	private Subscriber _subscriber = null;
	private LatchedSemaphore _throttleLatch = new LatchedSemaphore(true);
	private TriggerEventObserver _triggerEventObserver = new TriggerEventObserver();

	public DESListener(DESConnectionAlias alias, Trigger trigger, ControlledTriggerSvcThreadPool threadPool)
			throws CommException {
		super(trigger, threadPool);
		_alias = alias;
		_messageQueue = new MessageListenerQueue<DESConsumerEvent>(_queueCapacity);
	}

	/**
	 * Initialize and start the MessageDispatcher which gets messages from the
	 * DESConsumerEvents and executes the Service for each message.
	 */
	@Override
	protected void initMessageDispatcher() {

		String pdtName = null;
		// A dispatcher type name is passed only when the trigger has exactly one channel; with
		// several channels it stays null.
		if (_channelFilterPairs.size() == 1) {
			pdtName = _channelFilterPairs.get(0).getPdtName();
		}

		// The dispatcher is given the same queue that onEvent fills, so it consumes exactly what
		// the subscriber delivers.
		DESMessageDispatcher disp = new DESMessageDispatcher("0", pdtName, this, _messageQueue, _threadPool);

		if (_trigger.isProcessingSuspended()) {
			// A trigger created while processing is suspended starts with the suspend latch
			// closed, so nothing runs until it is resumed.
			_suspendLatch.semReset(); // locked until resumed
		}

		// the MessageDispatcher begins consuming as soon as it starts
		disp.consumeAndProcessMessages();
	}

	/**
	 * Get the number of messages in the queue for this trigger
	 */
	@Override
	public int getQueueSize() {
		return _messageQueue.size();
	}

	/**
	 * Returns true if this listener has suspended message retrieval, that is
	 * when the message listener is not running and the listener is not
	 * starting.
	 * 
	 * @return true if message retrieval is suspended
	 */
	@Override
	public boolean isRetrievalSuspended() {
		// Retrieval counts as active while starting, before createListener has set
		// _messageListenerRunning.
		return !(_messageListenerRunning || _state == STATE.STARTING);
	}

	/**
	 * Overridden from AbstractListener.
	 * 
	 * Creates the DES subscriber for the first channel of the trigger.
	 * 
	 * @exception CommException
	 *                if the channel or the client prefix is missing or the
	 *                subscriber could not be created
	 */
	@Override
	protected void createListener() throws CommException {
		String msg = "[WM.DES.LISTENER.01] createListener: name= " + _trigger.getName();
		JournalLogger.logDebugPlus(2, 998, 153, msg);
		// A missing or empty channel list is rejected before the lock is taken and before any
		// processor is created.
		if (_channelFilterPairs == null || _channelFilterPairs.isEmpty()) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
					"Listener#createListener channelFilterPairs");
		}

		String prefix = _alias.getPrefix();
		// An empty prefix is treated the same as a missing one.
		if (prefix == null || prefix.length() < 1) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
					"Connection Alias client prefix");
		}

		synchronized (_messageListenerStartStopLock) {

			_messageListener = new TriggerEventProcessor();

			String subscriptionID = createSubscriptionNameString(prefix);

			if (_channelFilterPairs.size() > 1) {
			}

			try {
				String subscriptionName;
				String serverSideFilter;

				// Only the first channel and its filter are used; any further channels are ignored
				// here.
				subscriptionName = _channelFilterPairs.get(0).getChannelName();
				serverSideFilter = _channelFilterPairs.get(0).getUMFilter();

				// Strip the wm::is:: or wm::offline:: prefix and use dots as
				// separators.
				if (subscriptionName.startsWith("wm::is::")) {
					// For example "wm::is::a::b" becomes "a.b" once the 8-character prefix is cut
					// and "::" is replaced.
					subscriptionName = subscriptionName.substring(8);
				} else if (subscriptionName.startsWith("wm::offline::")) {
					// Cuts the 13-character "wm::offline::" prefix, so "wm::offline::x::y" becomes
					// "x.y".
					subscriptionName = subscriptionName.substring(13);
				}
				subscriptionName = subscriptionName.replace("::", ".");

				JournalLogger.logDebugPlus(2, 998, 153, "[WM.DES.LISTENER.02] " + "Crete Listener: trigger= "
						+ _trigger.getName() + ", subscription name= " + subscriptionName + ", subscriptionID= "
						+ subscriptionID + ", filter= " + serverSideFilter + ", alias= "
						+ _alias.getName() + ", alias prefix= " + _alias.getPrefix());

				/*
				 * The client window size covers the trigger queue and the
				 * trigger threads plus some extra room for events in flight:
				 * QueueSize + ThreadCount + 5
				 */
				int clientWindowSize;
				if (_trigger.allowsConcurrent()) {
					// For example a queue capacity of 10 with 4 threads gives a window of 10 + 4 +
					// 5 = 19.
					clientWindowSize = _queueCapacity + _trigger.getMaxConcurrentThreads() + 5;
				} else {
					// A serial trigger counts as one thread: 10 + 1 + 5 = 16 for a queue capacity
					// of 10.
					clientWindowSize = _queueCapacity + 6;
				}

				_subscriber = createSubscriber(subscriptionName, subscriptionID, _messageListener, clientWindowSize);

				// The stored subscription name is the generated subscription ID, not the
				// channel-derived name passed as the event type.
				_subscriptionName = subscriptionID;

				JournalLogger.logDebugPlus(2, 998, 153, "[WM.DES.LISTENER.03] " + "Trigger " + _trigger.getName()
						+ " added subscriber on channel " + subscriptionName + ": nameStr = " + _subscriptionName + ", clientWindowSize= "
						+ clientWindowSize);
			} catch (Throwable e) {
				JournalLogger.logError(108, 153, new String[] { _trigger.getName(), e.toString() });
				Server.logError(e);
				// On failure the listener is left not running and without a processor, so a later
				// stop does nothing.
				_messageListener = null;
				_messageListenerRunning = false;
				throw new MessagingSubsystemException(e);
			}
		}

		// Set outside the lock, and only after the subscriber was created without error.
		_messageListenerRunning = true;
	}

	private Subscriber createSubscriber(String typeName, String subscriberId, EventProcessor processor,
			int clientWindowSize) throws Exception {
		EventType eventType = null;

		try {
			eventType = DigitalEventManager.instance().getUniqueEventType(typeName);
			if (eventType == null) {
				throw new Exception("No digital event type found with name " + typeName
						+ ". The publishable document type may not be in sync with the repository."); // unlikely...
			}

		} catch (Exception ex) {
			// A null event type is wrapped here too, so callers always see "Event type lookup
			// failed".
			throw new Exception("Event type lookup failed for " + typeName + ": " + ex.getMessage());
		}

		try {
			SubscribeInfo subscribeInfo = new SubscribeInfo();
			// The subscription is durable and shared, so other subscribers with the same ID share
			// its events.
			subscribeInfo.setDurableSubscription(subscriberId, SubscribeInfo.DurableSubscriptionType.SHARED_DURABLE,
					clientWindowSize);
			subscribeInfo.setSubscriberObserver(_triggerEventObserver);
			Subscriber subscriber = DigitalEventManager.instance().getEventRoutingInstance().createSubscriber(eventType,
					processor, subscribeInfo);

			return subscriber;
		} catch (Exception ex) {
			throw new Exception("Create Subscriber failed: " + ex.getMessage());
		}
	}

	/**
	 * Overridden from AbstractListener.
	 * 
	 * stopListener stops the trigger processing and closes the subscriber. The
	 * subscription is removed as well when deleteSubscription is set.
	 */
	@Override
	protected void stopListener(boolean deleteSubscription) throws Exception {
		Exception removeSubscriberEx = null;
		synchronized (_messageListenerStartStopLock) {
			if (_messageListener != null) {
				// Destroying the processor first ends any throttle wait in onEvent before the
				// subscriber closes.
				_messageListener.destroy(); // DESListener.TriggerEventProcessor

				// close the subscriber and remove it if the subscription
				// is to be deleted.
				try {
					if (_subscriber != null) {

						// Deletes the subscriber
						if (deleteSubscription) {
							_subscriber.close(true);
							JournalLogger.logDebugPlus(2, 998, 153,
									"[WMM.DES.LISTENER.04] " + "Subscription " + _subscriptionName + " has been stopped and removed.");
						} else {// close subscriber
							_subscriber.close();
							JournalLogger.logDebugPlus(2, 998, 153,
									"[WMM.DES.LISTENER.05] " + "Subscription " + _subscriptionName + " has been stopped.");
						}
					}
				} catch (Exception ex) {
					// The close error is held back so the listener state is still reset and the
					// stop latch released before it is thrown.
					removeSubscriberEx = ex;
				}
				_messageListener = null;
				_messageListenerRunning = false;
				// Releases event threads parked in onEvent while the listener was stopping.
				_stopLatch.semPost();
				if (removeSubscriberEx != null) {
					throw removeSubscriberEx;
				}
			}
		}
	}

	/**
	 * Overridden to remove the subscriber from the EventRouting.
	 * 
	 * An EventRoutingException while removing the subscriber is logged.
	 */
	@Override
	public void unsubscribe() {
		// With a shared client prefix the subscription is kept, because other users share it.
		if (_alias.isClientPrefixShared()) {
			JournalLogger.logInfo(107, 153);
			return;
		}

		if (!isStoppedOrStopping()) {
			// The listener is stopped first so no events arrive while the subscription is deleted.
			stop(1000);
		}

		if (_subscriber != null) {
			try {
				// Passing true deletes the durable subscription instead of only closing the
				// connection.
				_subscriber.close(true); // DELETE
				JournalLogger.log(998, 153,
						"[DES TRIGGER] Removing DES subscription: " + _subscriptionName);
			} catch (EventRoutingException e) {
				Server.logError(e);

				JournalLogger.log(998, 153,
						"[DES TRIGGER] Unable to remove DES subscription: " + _subscriptionName);
			}
		}
	}

	/**
	 * Get the connection alias used by this listener.
	 */
	@Override
	protected ConnectionAlias getConnectionAlias() {
		return _alias;
	}

	/**
	 * Clear message queue.
	 */
	@Override
	protected void clearQueue() {
		// messageQueue is sized by trigger's concurrentQueueCapacity=_queueCapacity
		_messageQueue.clear();
	}

	/**
	 * Nothing to initialize for DESListener.
	 */
	@Override
	protected void init() throws Exception {
	}

	/**
	 * Receives the events of the subscriber. Auto-ack events are acked on
	 * retrieval, then every DESConsumerEvent is put into _messageQueue.
	 *
	 * If the trigger is throttled the processor waits until the queue size is
	 * below the throttled queue capacity. While the listener is stopping it
	 * waits for the stop latch instead.
	 */
	class TriggerEventProcessor implements EventProcessor {
		boolean continueGoing = true;

		public void onEvent(Event event, ReceiveInfo receiveInfo, DeliveryCompleteHandler deliveryCompleteHandler) {
			try {
				DESConsumerEvent consumerEvent = new DESConsumerEvent(event, receiveInfo, deliveryCompleteHandler);
				// Auto-ack events are acked before they are queued, so an event lost after this
				// point is not redelivered.
				if (consumerEvent.isAutoAck()) {
					if (_debugTrace) {
						JournalLogger.logDebugPlus(2, 998, 153,
								"[WM.DES.LISTENER.07] " + "trigger " + _trigger.getName() + " is auto-acking event.");
					}
					consumerEvent.ack();
				}

				try {
					_messageQueue.put(consumerEvent);
				} catch (InterruptedException e1) {
					// After one failed retry the event is only logged and dropped.
					if (isRunning()) {
						// interrupted while still running: wait a moment and
						// try once more to queue the event.
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// ignore
						}
						try {
							_messageQueue.put(consumerEvent);
						} catch (InterruptedException e3) {
							Server.logError(e3);
							JournalLogger.logCritical(999, 153, e3);
						}
					}
				}

				if (_state.equals(STATE.PREPARING_TO_STOP) || _state.equals(STATE.STOPPING)) {
					try {
						// The wait is bounded at 9 seconds so a stop that never posts the latch
						// does not block delivery threads for good.
						_stopLatch.semWait(9000);
					} catch (InterruptedException e) {
					}
				} else if (_isThrottled) {
					if (_debugTrace && _messageQueue.size() >= _throttledQueueCapacity) {
						JournalLogger.logDebugPlus(4, 998, 153, "[WM.DES.LISTENER.06] "
								+ "Trigger " + _trigger.getName() + " waiting for throttled queue capacity to become available.");
					}
					// Rechecks the queue every 2 seconds; destroy clears continueGoing and posts
					// the latch to end the wait.
					while (continueGoing && _messageQueue.size() >= _throttledQueueCapacity) {
						try {
							_throttleLatch.semWait(2000);
						} catch (InterruptedException e) {
							// ignore
						}
					}
				}

			} catch (Exception ex) {

				JournalLogger.log(998, 153,
						"[DES TRIGGER] Processing failed: " + ex);
				Server.logError(ex);
			}
		}

		void destroy() {
			// Ends the throttle loop and wakes a processor that is waiting on it.
			continueGoing = false;
			_throttleLatch.semPost();
		}
	}

	/*
	 * Subscriber observer that records the subscriber status as the last error
	 * of the trigger or resets the error when the subscriber is connected.
	 */
	public class TriggerEventObserver implements SubscriberObserver {

		@Override
		public void notify(SubscriberStatus subscriberStatus) {

			// Once an error is recorded, every later disconnected notification overwrites it with
			// the status exception.
			if (_trigger.getLastError() != null && !subscriberStatus.isConnected()) {
				_trigger.setLastError(subscriberStatus.getException(), Trigger.ErrorType.RUNTIME);

				JournalLogger.logError(9999, 159, "SubscriberObserver notified for trigger " + _trigger.getName() + ": "
						+ " serviceId = " + subscriberStatus.getServiceId() + " subscriberId = "
						+ subscriberStatus.getSubscriberId() + " exception = " + subscriberStatus.getException()
						+ " isConnected = " + subscriberStatus.isConnected());

			}
			else if (!subscriberStatus.isConnected()) {
				// A disconnect is recorded only when no error is already set.
				_trigger.setLastError(new MessagingSubsystemException(MessagingBundle.DES_PROVIDER_DISCONNECTED),
						Trigger.ErrorType.RUNTIME);

				JournalLogger.logDebugPlus(2, 9999, 159, "SubscriberObserver notified for trigger " + _trigger.getName()
						+ ": " + " serviceId = " + subscriberStatus.getServiceId() + " subscriberId = "
						+ subscriberStatus.getSubscriberId() + " isConnected = " + subscriberStatus.isConnected());
			}

			else {
				// A connected status clears the trigger error.
				_trigger.resetError();
				// could be noisy at start up and in a load environment
				JournalLogger.logDebugPlus(2, 9999, 159, "SubscriberObserver notified for trigger " + _trigger.getName()
						+ ": " + " serviceId = " + subscriberStatus.getServiceId() + " subscriberId = "
						+ subscriberStatus.getSubscriberId() + " isConnected = " + subscriberStatus.isConnected());
			}
		}
	}
}
