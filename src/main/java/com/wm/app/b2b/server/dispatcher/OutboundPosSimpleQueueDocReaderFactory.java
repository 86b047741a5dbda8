/*
 * Builds the asynchronous publisher for the publish-on-success simple queue. It takes that queue
 * and the publish-on-success producer store from PersistenceManager, plus the broker sensor from
 * the broker transport factory. From these it creates an OutboundSimpleQueueDocReader with no
 * retry queue, a false flag and the name "POS-SimpleQueueDocReader". A TSException from
 * construction is rethrown as CommException.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisher;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisherFactory;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.TSException;

public class OutboundPosSimpleQueueDocReaderFactory implements IAsyncPublisherFactory {
	@Override
	public IAsyncPublisher create() throws CommException {

		ISimpleQueue store = PersistenceManager.getPosSimpleQueue();
		IMessageStore migrateStore = PersistenceManager.getPublishOnSuccessProducer();
        BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
    	// The default transport is requested before the sensor is read; the returned transport
    	// itself is not used here.
    	btf.getDefaultTransport();
    	BrokerSensor brokerSensor = btf.getBrokerSensor();
    	try{
    		return new OutboundSimpleQueueDocReader(brokerSensor, store, null, migrateStore, false, "POS-SimpleQueueDocReader");
    	}catch(TSException tse){
    		throw new CommException(tse);
    	}
	}
}
