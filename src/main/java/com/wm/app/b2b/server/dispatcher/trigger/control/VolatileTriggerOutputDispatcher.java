/*
 * Builds trigger tasks whose helper works against the trigger's volatile message store, from one
 * process-wide dispatcher. createInstance builds the single instance on its first call and returns
 * it from then on, while getInstance only reads it. For each message, createTriggerTask looks up
 * the store through getMessageStore and wraps the message, output control and trigger in a
 * TriggerTask. It then attaches a VolatileTriggerTaskHelper that also holds the message state, the
 * dispatcher manager, the store and this dispatcher.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerTask;
import com.wm.app.b2b.server.dispatcher.trigger.VolatileTriggerTaskHelper;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.util.sync.LatchedSemaphore;

/**
 * This is a singleton class that creates trigger tasks backed by the
 * trigger's volatile message store.
 */
public class VolatileTriggerOutputDispatcher extends AbstractTriggerOutputDispatcher {
    private static ITriggerOutputDispatcher _instance = null;
    boolean debug = false;

    
    /**
     * Synchronized, so concurrent first calls still create one instance. After that, the name,
     * latch and manager passed in are ignored and the existing instance is returned.
     */
    public static synchronized ITriggerOutputDispatcher createInstance(String name,
                                                                     LatchedSemaphore ls,
                                                                     IDispatcherManager dm) {

        if (_instance == null) {
            _instance = new VolatileTriggerOutputDispatcher(name, ls, dm);
        }
        return _instance;
    }
    
    /**
     * Returns null until createInstance has run.
     */
    public static synchronized ITriggerOutputDispatcher getInstance() {
        return _instance;
	}
    
    private VolatileTriggerOutputDispatcher(String name,
                                   LatchedSemaphore ls,
                                   IDispatcherManager dm) {
        super(name, ls, dm);
    }

    @Override
    protected TriggerTask createTriggerTask(final DispatcherMessage msg,
                                            final Trigger trigger, 
                                            final TriggerOutputControl toc,
                                            final IMessageState msgState) { 

        // Throws NullPointerException before any task is built when the trigger's processing state
        // has no volatile store.
        final IMessageStore store = (IMessageStore) getMessageStore(trigger);
        TriggerTask task = new TriggerTask(_dm, msg, toc, trigger);
        task.setHelper(new VolatileTriggerTaskHelper(msg, trigger, msgState, _dm, store, this));

        return task;
    } 

    /**
     * Retrieve the volatile message store from the trigger's processing state.
     * 
     * @param trigger
     * @return object representing the message store.
     */
    protected Object getMessageStore(final Trigger trigger) {
        Object ms = trigger.getProcessingState().getVolatileMessageStore();
        if (ms == null) {
            throw new NullPointerException("VolatileMessageStore is null");
        }
        return ms;
    }

}
