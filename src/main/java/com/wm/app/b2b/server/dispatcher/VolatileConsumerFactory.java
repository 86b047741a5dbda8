/*
 * Builds a VolatileConsumer for a trigger from pieces gathered when create is called: the
 * trigger's volatile message store, the message-arrival latch and transport factory of the
 * dispatcher manager found for this factory, and the caller's trigger input control.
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

public class VolatileConsumerFactory  implements IDmConsumerFactory {

  public IDmConsumer create(Trigger trigger, 
                            TriggerInputControl tic) throws CommException {
    // The trigger's full namespace name becomes the consumer's name.
    String consumerId = trigger.getNSName().getFullName();
    
    // The volatile store is cast to IMessageStore, so a store of any other type fails here with a
    // ClassCastException.
    IMessageStore store = (IMessageStore) trigger.getProcessingState().getVolatileMessageStore();
    IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);

    LatchedSemaphore messageAvailable = dm.getMessageArrivalLatch(false);

    // The dispatcher's transport factory is expected to be a BrokerTransportFactory
    BrokerTransportFactory btf = (BrokerTransportFactory)dm.getTransportFactory();

    return new VolatileConsumer(btf, consumerId, store, messageAvailable, tic);
  }
}
