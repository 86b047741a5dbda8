package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.AbstractMessageDispatcher;
import com.wm.app.b2b.server.dispatcher.MessageListenerQueue;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.util.JournalLogger;

/**
 * Dispatcher interface to the UM subsystem. This class takes consume events
 * from the queue and feeds them to WM triggers.
 */
public class UMMessageDispatcher extends AbstractMessageDispatcher
{
	protected MessageListenerQueue<nConsumeEvent> _queue;
	
	/**
	 * Constructor for dispatcher.
	 * @param id
	 * @param pdtName
	 * @param listener
	 * @param eventQueue
	 */
	UMMessageDispatcher(String id, String pdtName, AbstractListener listener,
			MessageListenerQueue<nConsumeEvent> eventQueue, 
			ControlledTriggerSvcThreadPool thrdPool)
	{
		super(id, pdtName, listener, thrdPool);

		_queue = eventQueue;
	}
	
	/**
	 * Call triggers service to process the next event in the queue.
	 */
	protected boolean processNextMessage()
	{
		//get next message
		nConsumeEvent event = _queue.poll();
		boolean prepared = false;
		
		//if there wasn't a message in the queue
		if(event == null)
			return false;
		
		// Throttling is checked only after a message was actually taken, so an empty poll never
		// blocks in the listener.
		_listener.checkForThrottling();
		
		try
		{
			//create a task to process the event
			UMExecutionTask task = new UMExecutionTask(_alias, event, _pdtName, _trigger, _toc, _threadPool, _debugTrace);
			// The trigger controller is told an execution is coming before any branch runs; the
			// suspended branch must balance it with onComplete(false).
			_toc.prepareToExecuteUMTrigger();
			prepared = true;

			//if this is serial trigger, then check if suspended
			if(_isSerial)
			{
				// A serial trigger that is suspended must not run the event; rolling it back keeps
				// it for later delivery instead of losing it.
				if(_listener.isRetrievalSuspended())
				{
					//put event back on the queue
					event.rollback(true, true);
					prepared = false;
					_toc.onComplete(false);
				}
				else
				{
					_threadPool.runTarget(task);
				}

			}
			else
			{
				_threadPool.runTarget(task);
			}
		}
		catch(Throwable t)
		{
			// Any failure, including one from the thread pool, is logged; once the controller was
			// told an execution is coming, the event is rolled back and the controller is balanced.
			JournalLogger.logCritical(16, 153, 
					new String[] { _trigger.getName(), t.getLocalizedMessage() });
			if(prepared)
			{
				try
				{
					event.rollback(true, true);
				}
				catch(Throwable rt)
				{
					JournalLogger.logCritical(16, 153, 
							new String[] { _trigger.getName(), rt.getLocalizedMessage() });
				}
				_toc.onComplete(false);
			}
		}
		
		// True means a message was taken from the queue, even if processing it failed or was
		// rolled back.
		return true;
	}

	/** 
	 * Dispatcher is being destroyed. Clear the queue. 
	 */
	protected void destroy()
	{
		_queue.clear();
	}

	/**
	 * Returns the size of the queue.
	 */
	protected long getQueueSize()
	{
		return _queue.size();
	}
}
