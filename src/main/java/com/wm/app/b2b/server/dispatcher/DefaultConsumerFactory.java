/*
 * Builds a DefaultConsumer for a trigger from the trigger's full namespace name (as consumer id),
 * the message store held in its processing state, and the transport factory and message-arrival
 * latch from the dispatcher manager.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumer;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumerFactory;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.store.IMessageStore;
import com.wm.util.sync.LatchedSemaphore;

public class DefaultConsumerFactory implements IDmConsumerFactory {

    public DefaultConsumerFactory() {
    }
    
    /**
     * The store and transport factory are cast here, so a trigger or manager supplying other types
     * fails with a ClassCastException at creation rather than later inside the consumer.
     */
    public IDmConsumer create(Trigger trigger, TriggerInputControl tic) throws CommException {
        //create consumer FQ name
        String consumerId = trigger.getNSName().getFullName();
        //get message store
        IMessageStore store = (IMessageStore)trigger.getProcessingState().getMessageStore();
        //get dispatcher manager
        IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);
        //get transport factory
        BrokerTransportFactory btf = (BrokerTransportFactory)dm.getTransportFactory();
        // The consumer posts this latch after each batch or single message it persists, signalling
        // that queued work is available.
        LatchedSemaphore messageAvailable = dm.getMessageArrivalLatch(true);   
        //return consumer
        return new DefaultConsumer(btf, consumerId, store, messageAvailable, tic);
    }

}
