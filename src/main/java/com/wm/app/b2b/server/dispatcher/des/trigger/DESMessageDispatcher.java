package com.wm.app.b2b.server.dispatcher.des.trigger;

import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.AbstractMessageDispatcher;
import com.wm.app.b2b.server.dispatcher.MessageListenerQueue;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.util.JournalLogger;

/**
 * The DESMessageDispatcher takes DESConsumerEvents from the listener's queue
 * and runs a DESExecutionTask for each of them on the thread pool.
 */
public class DESMessageDispatcher extends AbstractMessageDispatcher {

	protected MessageListenerQueue<DESConsumerEvent> _queue;

	/**
	 * Create a MessageDispatcher who receives messages from the provided queue
	 */
	DESMessageDispatcher(String id, String pdtName, AbstractListener listener,
			MessageListenerQueue<DESConsumerEvent> queue, ControlledTriggerSvcThreadPool threadPool) {

		super(id, pdtName, listener, threadPool);
		_queue = queue;
	}

	/**
	 * Polls the next DESConsumerEvent from the queue and dispatches it.
	 *
	 * @return true if an event was taken from the queue, false if the queue was
	 *         empty
	 */
	@Override
	protected boolean processNextMessage() {
		DESConsumerEvent consumerEvent = _queue.poll();
		if (consumerEvent != null) {
			// Throttling is checked for each event taken, before it is dispatched.
			_listener.checkForThrottling();

			try {
				DESExecutionTask task = new DESExecutionTask(
						_alias,
						consumerEvent, _pdtName, _trigger, _toc, _threadPool, false);
				_toc.prepareToExecuteUMTrigger();
				// A serial trigger whose retrieval is suspended does not run the task; the event
				// is handed back instead.
				if (_isSerial && _listener.isRetrievalSuspended())
				// Serial trigger whose retrieval is suspended: roll the event
				// back instead of running the task.
				{
					// An auto-ack event was already acked on receipt and cannot be rolled back, so
					// only the completion is reported.
					if (consumerEvent.isAutoAck() == false) {
						consumerEvent.rollback();
					}
					// The completion is still reported as unsuccessful so the trigger's counters
					// stay in balance.
					_toc.onComplete(false);
				} else {
					_threadPool.runTarget(task);
				}
			} catch (Throwable t) {
				JournalLogger.logCritical(16, 153, new String[] { _trigger.getName(), t.getLocalizedMessage() });
			}
			// True means an event was consumed, even if dispatching it failed and only the failure
			// was logged.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears the queue.
	 */
	@Override
	protected void destroy() {
		_queue.clear();
	}

	@Override
	protected long getQueueSize() {
		return _queue.size();
	}
}
