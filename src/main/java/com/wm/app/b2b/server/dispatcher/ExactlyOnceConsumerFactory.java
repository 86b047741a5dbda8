/*
 * Builds an ExactlyOnceConsumer for a trigger. It wires together the trigger's full name as the
 * consumer id, the trigger's volatile message store, the dispatcher manager's message-arrival
 * latch and its broker transport factory.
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
import com.wm.util.sync.LatchedSemaphore;

public class ExactlyOnceConsumerFactory implements IDmConsumerFactory
{

  
  public IDmConsumer create(Trigger trigger, TriggerInputControl tic) throws CommException
  {
    IDmConsumer ec = null;
    String consumerId = trigger.getNSName().getFullName();
    // This store is later cast to SimpleQueue, so a store of any other type fails with a
    // ClassCastException here.
    Object msgStore = trigger.getProcessingState().getVolatileMessageStore();
    IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);
    LatchedSemaphore messageAvailable = dm.getMessageArrivalLatch(false);
    BrokerTransportFactory btf = (BrokerTransportFactory) dm.getTransportFactory();
    ec = new ExactlyOnceConsumer(btf, consumerId, (SimpleQueue)msgStore, messageAvailable, tic);
    return ec;
  }

}
