package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.trigger.ExactlyOnceTriggerTaskHelper;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerTask;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.util.sync.LatchedSemaphore;

/**
 * This will start up a thread to output trigger messages. It handles
 * trigger objects and their running states on the output messages.
 */
public class ExactlyOnceTriggerOutputDispatcher extends AbstractTriggerOutputDispatcher
{
    /**
     * One instance per JVM; createInstance ignores its arguments after the first call.
     */
    private static ITriggerOutputDispatcher _instance = null;
    public static final String NAME = "Exactly Once Trigger Output Dispatcher";
    boolean debug = false;

    /**
     * Creates the singleton instance on first call and returns it.
     */
    public synchronized static ITriggerOutputDispatcher createInstance(String name, LatchedSemaphore ls, IDispatcherManager dm)
    {
        if (_instance == null)
            _instance = new ExactlyOnceTriggerOutputDispatcher(name, ls, dm);

        return _instance;
    }

    /**
     * Returns null until createInstance has been called.
     */
    public synchronized static ITriggerOutputDispatcher getInstance()
    {
        return _instance;
    }

    private ExactlyOnceTriggerOutputDispatcher(String name, LatchedSemaphore ls, IDispatcherManager dm)
    {
        super(name, ls, dm);
    }

    /**
     * This message creates an instance of
     * TriggerTask which represents the dispatcher message to be processed by the trigger.
     *  @param dMsg DispatchMessage to be processed
     *  @param trigger    The Trigger to service the request.
     *  @param tControl TriggerOutputControl
     *  @param msgState Valid message state if trigger in batch mode.
     */
    protected TriggerTask createTriggerTask(DispatcherMessage dMsg,
                                            Trigger trigger,
                                            TriggerOutputControl tControl,
                                            IMessageState msgState)
    {
        TriggerTask task = null;

        // The helper gets no message store here
        IMessageStore store = null;

        task = new TriggerTask(_dm, dMsg, tControl, trigger);
        // A null store is passed, so store acks do not go through this dispatcher's ack queue.
        task.setHelper(new ExactlyOnceTriggerTaskHelper(dMsg, trigger, msgState, _dm, store, this));

        return task;
    }

    /**
     * Throws instead of returning null, so in run() a trigger with no volatile store ends the pass
     * through the catch block, not the null branch.
     */
    protected Object getMessageStore(Trigger trigger)
    {   
        Object store = trigger.getProcessingState().getVolatileMessageStore();
        if (store == null)
        {
            throw new NullPointerException();
        }
        return store;
    }
    
	/**
	 * Left empty so no ack queue thread is started; the batch ack manager is still started in
	 * start().
	 */
	void startAcker() {
		// No ack queue thread for this dispatcher
	}

}
