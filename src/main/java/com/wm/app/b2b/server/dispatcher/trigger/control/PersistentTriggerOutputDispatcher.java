package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.trigger.DefaultTriggerTaskHelper;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerTask;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.util.sync.LatchedSemaphore;

/**
 * This will start up a thread to output trigger messages. It handles
 * trigger objects and their running states on the output messages.
 */
public class PersistentTriggerOutputDispatcher extends AbstractTriggerOutputDispatcher
{
    /**
     * One instance per JVM; createInstance ignores its arguments after the first call.
     */
    private static ITriggerOutputDispatcher _instance = null;

    boolean debug = false;

    /**
     * Creates the singleton instance on first call and returns it.
     */
    public synchronized static ITriggerOutputDispatcher createInstance(String name, LatchedSemaphore ls, IDispatcherManager dm)
    {
        if (_instance == null)
            _instance = new PersistentTriggerOutputDispatcher(name, ls, dm);

        return _instance;
    }

    public synchronized static ITriggerOutputDispatcher getInstance()
    {
        return _instance;
    }

    private PersistentTriggerOutputDispatcher(String name, LatchedSemaphore ls, IDispatcherManager dm)
    {
        super(name, ls, dm);
    }

    protected Object getMessageStore(Trigger trigger)
    {
    	// Throws with a message instead of returning null; in run() this ends the pass through the
    	// catch block.
    	Object store = trigger.getProcessingState().getMessageStore();
        if (store == null)
        {
            throw new NullPointerException("PersistentMessageStore is null");
        }
        return store;
    }

    /**
     * This message creates an instance of
     * TriggerTask which represents the dispatcher message to be processed by the trigger.
     *  @param dMsg DispatcherMessage to be processed
     *  @param trigger    The Trigger to service the request.
     *  @param tControl TriggerOutputControl object
     *  @param msgState Message state passed in the case of batch execution, else ignored.
     */
    protected TriggerTask createTriggerTask(DispatcherMessage dMsg,
                                            Trigger trigger,
                                            TriggerOutputControl tControl,
                                            IMessageState msgState)
    {
        TriggerTask task = null;
        // The helper gets the trigger's persistent store so it can queue store acks back to this
        // dispatcher.
        IMessageStore store = (IMessageStore)getMessageStore(trigger);
        task = new TriggerTask(_dm, dMsg,  tControl, trigger);
        task.setHelper(new DefaultTriggerTaskHelper(dMsg, trigger, msgState, _dm, store, this));
        return task;
    }
}
