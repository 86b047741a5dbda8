package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerBatchACKManager;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerTask;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.control.ControlException;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;

/**
 * Base dispatcher: one thread polls every broker-local trigger and hands messages to the trigger
 * thread pool, and a second thread acks queued message ids to their stores in batches.
 */
public abstract class AbstractTriggerOutputDispatcher 
	implements Runnable, ITriggerOutputDispatcher
{
	private static final boolean _debug = false;

	private boolean _active = false;

	/** Our DispatcherManager.
	 */
	protected IDispatcherManager _dm;

	/** Indicate if our dispatcher and acker threads should keep going.
	 */
	private boolean _keepRunning;

	/** The service name assigned to this instance of the dispatcher.
	 */
	protected String _name;

	/**
	 * Message arrival latch shared with the dispatcher manager; run() waits on it when a full pass
	 * finds no message.
	 */
	protected LatchedSemaphore _messageWait;

	/** Our thread pool for asynchronous executions.
	 */
	private ControlledTriggerSvcThreadPool _triggerTaskThreadPool;

	/** Our thread instance.
	 */
	private Thread _runner;
	
	/**
	 * Guards the swap of _ackQueueActive; producers add to the active queue while the acker drains
	 * the other one.
	 */
	private  Object _ackQueueGate = new Object();

	private  LinkedList _ackQueue0 = new LinkedList();

	private  LinkedList _ackQueue1 = new LinkedList();

	private  LinkedList _ackQueueActive = _ackQueue0;

	private  Thread _ackQueueRunner;

	private  LatchedSemaphore _ackQueueWait = new LatchedSemaphore();

	/**
	 * Most ids acked to one store in one call; start() resets it to half the trigger pool maximum.
	 */
	private int _maxAcks = 20;
	
	class AckQueueElement
	{
		String msgId;
		IMessageStore store;
		
		AckQueueElement(String msgId, IMessageStore store)
		{
			this.msgId = msgId;
			this.store = store;			
		}
	}
	
	/**
	 * This method has to be overriden in subclasses, by creating concrete implementations of ITriggerTaskHelper
	 */
	protected abstract TriggerTask createTriggerTask(DispatcherMessage dMsg,
													 Trigger trigger,
													 TriggerOutputControl tControl,
													 IMessageState msgState);


	/** Constructor used by the concrete dispatchers.
	 */
	protected AbstractTriggerOutputDispatcher(String name, LatchedSemaphore ls, IDispatcherManager dm) 
	{
		_triggerTaskThreadPool = ControlledTriggerSvcThreadPool.getInstance();

		_dm = dm;

		// This registers us as a dependent of the thread pool in case it gets sized
		ServerController controller = ServerController.getInstance();
		try 
		{
			controller.register(TriggerDispatcherStrategy.getInstance());
			TriggerSvcThreadPoolStrategy strategy = TriggerSvcThreadPoolStrategy.getInstance();
			strategy.register(ControlledTriggerSvcThreadPool.getInstance());
			controller.register(strategy);
		}
		catch (ControlException ce)
		{
			// Continue even if registration fails
			JournalLogger.logDebug(63, 98, name, ce.toString());
		}

		// Lastly, set the name
		_name = name;
		_messageWait = ls;
	}     

	/** 
	 * Nothing to set up here.
	 * @throws com.wm.app.b2b.server.dispatcher.exceptions.CommException on error.
	 */
	public void init()
		throws CommException 
	{
	}

	/**
	 * This method returns state of the dispatcher.
	 * @return true if the dispatcher is active, false otherwise.
	 */
	public boolean isActive() 
	{
		return _active;
	}      

	/** Shut down this dispatcher.
	 * <BR>
	 * Nothing to do here.
	 *
	 * @throws com.wm.app.b2b.server.dispatcher.exceptions.CommException Thrown on any error during shutdown of this dispatcher.
	 */
	public void shutdown()
		throws CommException 
	{
	}      

	/** Start all sending and receiving activities for this Dispatcher.
	 */
	public synchronized void start() 
	{
		// Start receiving thread
		_keepRunning = true;
		_runner = new Thread(this, _name);
		_runner.start();
		try
		{
			// With a pool maximum of 40, up to 20 ids go into one ack call; a maximum of 0 or 1
			// gives 0, which never matches the non-zero list size, so batches are then unbounded.
			_maxAcks = ControlledTriggerSvcThreadPool.getInstance().getMax() / 2;
		}
		catch (ControlException e)
		{
			_maxAcks = 20;
		}
		startAcker();
		TriggerBatchACKManager.startAcker();
		JournalLogger.logDebug(21, 98, _name);
		// Set only after both acker threads are started.
		_active = true;
	}

	/** Start the thread that acknowledges queued messages to their message stores.
	 */
	void startAcker() 
	{
		// Start ack queue thread
		_ackQueueRunner = new Thread(new AckQueueThread(), _name+".Acker");
		_ackQueueRunner.start();
	}
	
	/** Stop all sending and receiving activities for this Dispatcher.
	 * @throws com.wm.app.b2b.server.dispatcher.exceptions.CommException on error.
	 */
	public synchronized void stop() 
		throws CommException 
	{
		try 
		{
			// Cleared first so both loops exit once woken.
			_keepRunning = false;

			// Kill the dispatcher thread
			if (_runner != null) 
			{
				_runner.interrupt();
			}
			if (_ackQueueRunner != null)
			{
				// Wakes the acker so it sees _keepRunning is false; any ids still queued are not
				// acked.
				_ackQueueWait.semPost();
			}
			TriggerBatchACKManager.stopAcker();
			// This unregisters us as a dependent of the thread pool
			ServerController controller = ServerController.getInstance();
			try
			{
				controller.unregister(TriggerDispatcherStrategy.getInstance());
				controller.unregister(TriggerSvcThreadPoolStrategy.getInstance());
			}
			catch (ControlException ce)
			{
				throw new CommException(ce);
			}

			JournalLogger.logDebug(22, 98, _name);
		}
		catch(Exception e) 
		{
			throw new CommException(e);
		}
		// Not reached when stop throws, so the dispatcher then still reports itself active.
		_active = false;
	}

	protected abstract Object getMessageStore(Trigger trigger);

	/**
	 * The primary function of the thread.
	 */
	public void run() 
	{
		// Loop until we decide to exit...
		boolean foundAnyMessage = false;
		TriggerDispatcherStrategy dispatcherStrategy = TriggerDispatcherStrategy.getInstance();

		while (_keepRunning) 
		{	
			try
			{
				foundAnyMessage = false;
				/*
				 * Process all triggers once per pass.
				 * If a message is found during the pass, another pass is made right away
				 * instead of waiting, so triggers that became ready in the meantime are not starved.
				 */
				int loopCount = 0;

				Enumeration triggers = dispatcherStrategy.list();
				while(triggers.hasMoreElements())
				{
					TriggerOutputControl current = (TriggerOutputControl)triggers.nextElement();
					Trigger trigger = current.getTrigger();

					// Only broker-local triggers are dispatched here.
					if (!trigger.isBrokerLocalTrigger())
					{
						continue;
					}

					Object store = getMessageStore(trigger);
					if (store == null)
					{
						JournalLogger.logDebugPlus(2, 84, 98,
								"No store for trigger in dispatcher " + this.getClass().getName());
						// A missing store ends the whole pass, not just this trigger; subclasses
						// throw instead of returning null.
						break;
					}

					Object[] msg = current.prepareToExecute(store);
					if (msg != null && msg.length > 0)
					{
						// if here, at least one message was found. Indicate we'll need to do another (global) pass
						foundAnyMessage = true;

						IMessageState[] msgState = null;

						//for batch processing
						if(store instanceof IMessageStore)
						{
							String[] msgIds = new String[msg.length];
							for(int i = 0; i<msg.length; i++)
									msgIds[i] = ((DispatcherMessage)msg[i]).getMsgID();

							// States are read for all ids at once; the result must line up index
							// by index with msg.
							msgState = ((IMessageStore)store).peekMsgState(msgIds);
							msgIds = null; // This not needed anymore.
						}

						for(int i = 0; i<msg.length; i++)
						{
							TriggerTask task = null;

							IMessageState ms = (msgState == null)? null : msgState[i];

							task = createTriggerTask((DispatcherMessage)msg[i], trigger, current, ms);

							_triggerTaskThreadPool.runTarget(task);
						}
					}
				}

				// If the "global" pass over the triggers didn't return any messages, take a break for a while
				try
				{
					// Waits only when the whole pass found nothing; after any hit another pass
					// starts at once.
					if (!foundAnyMessage)
						_messageWait.semWaitReset();
				}
				catch(InterruptedException ie) 
				{
					// An interrupt, such as the one from stop(), clears the latch and the loop
					// rechecks _keepRunning.
					_messageWait.semReset();
				}
			}
			catch (Throwable t)
			{
				JournalLogger.logDebugPlus(2, 84, 98,
						"[AbstractTriggerOutputDispatcher.run] " + t.getMessage());
			}
		}
	}      

	
	/**
	 * Queues the id for the acker thread instead of acking on the caller's thread.
	 */
	public void queueAckToMsgStore(DispatcherMessage msg, IMessageStore store)
	{
		AckQueueElement elem = new AckQueueElement(msg.getMsgID(), store);
		synchronized(_ackQueueGate)
		{
			_ackQueueActive.add(elem);
		}
		_ackQueueWait.semPost(); // Indicate msg waiting...
	}
	
	
	/**
	 * Swaps the active queue under the lock and drains the old one outside it, so producers are
	 * blocked only during the swap.
	 */
	public void doAcksToMsgStore()
	{
		LinkedList queue;
		synchronized(_ackQueueGate)
		{
			if (_ackQueueActive.size() == 0)
				return;
			queue = _ackQueueActive;
			if (_ackQueueActive == _ackQueue0)
				_ackQueueActive = _ackQueue1;
			else
				_ackQueueActive = _ackQueue0;
		}
		AckQueueElement elem;
		ArrayList ackIds = new ArrayList();
		while(true)
		{
			int size = queue.size();
			if (size == 0)
				return;   // ==========>
			
			elem = (AckQueueElement)queue.removeFirst();
			--size;
			IMessageStore store = elem.store;
			ackIds.add(elem.msgId); // add first to array list;
			// Starting at 1 with the size already reduced skips the element right after the first
			// one and the last one; those stay queued for a later round of this loop.
			for (int i=1; i<size; )
			{
				elem = (AckQueueElement)queue.get(i);
				if (store == elem.store)
				{
					// same store: batch it and remove it from the queue
					ackIds.add(elem.msgId);
					queue.remove(i);
					--size;
					if (ackIds.size() == _maxAcks)
						break;			// ========>
				}
				else
				{
					++i;
				}
			}
			size = ackIds.size();
			String[] ids = new String[size];
			for (int i=0; i<size; ++i)
				ids[i] = (String)ackIds.get(i);
			try
			{
				try
				{
					// All ids in one call go to the same store, because only elements whose store
					// is the same object are grouped.
					store.ackMessage(ids);
				}
				catch (Throwable e)
				{
					Object[] args = new Object[3];
					args[0] = e.toString();
					args[1] = Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle",
							DispatchExceptionBundle.UNABLE_TO_ACK);
					args[2] = store.getId();
					JournalLogger.logCritical(49, 98, args);
				}
			}
			catch (OutOfMemoryError oom)
			{
				// If the batched call runs out of memory, each id is acked on its own.
				for (int i=0; i<ids.length; ++i)
				{
					try
					{
						store.ackMessage(ids[i]);
					}
					catch (Throwable e)
					{
						Object[] args = new Object[3];
						args[0] = e.toString();
						args[1] = Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle",
								DispatchExceptionBundle.UNABLE_TO_ACK);
						args[2] = store.getId();
						JournalLogger.logCritical(49, 98, args);
					}
				}
			}
			ackIds.clear();
		}

	}
	
	class AckQueueThread implements Runnable
	{
		public void run()
		{
			// Drains first and then waits, so acks queued before this thread started are not left
			// waiting.
			while(_keepRunning)
			{
				doAcksToMsgStore();
				// Wait for a signal
				try
				{
					_ackQueueWait.semWaitReset();
				}
				catch (InterruptedException e)
				{
					_ackQueueWait.semReset();
				}
			}
		}
	}

}
