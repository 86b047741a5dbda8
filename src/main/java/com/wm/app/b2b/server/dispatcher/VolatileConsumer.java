/*
 * Consumer that hands all its construction inputs to DefaultConsumer and changes only how
 * acknowledgements reach the broker transport.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.store.IMessageStore;
import com.wm.util.sync.LatchedSemaphore;

public class VolatileConsumer extends DefaultConsumer  {

  public VolatileConsumer(BrokerTransportFactory brokerTransportFactory,
                         String name, IMessageStore msgStore,
                         LatchedSemaphore messageAvailable,
                         TriggerInputControl tic) {
    super(brokerTransportFactory, name, msgStore, messageAvailable, tic);
  }
  
  
  /**
   * Left empty, so the regular acknowledgement step sends nothing to the transport for this
   * consumer.
   */
  protected void ackTransport(BrokerBaseTransport baseTransport, long[] actualSeqNo) throws TransportException {
    //Not Needed;
  }

  /**
   * Only the duplicate-message path acknowledges, passing the sequence numbers straight to the
   * transport.
   */
  protected void ackTransportForDupe(BrokerBaseTransport baseTransport, long[] actualSeqNo) throws TransportException {
    baseTransport.acknowledge(actualSeqNo);
  }


}
