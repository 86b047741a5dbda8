/*
 * Builds the regular outbound publisher. It gathers the default simple queue, its retry queue and
 * the default outbound producer store from PersistenceManager, and the broker sensor from the
 * broker transport factory. It constructs an OutboundSimpleQueueDocReader named
 * "Regular-SimpleQueueDocReader" with a true flag and registers it with the
 * OutboundBrokerDocReaderStrategy singleton before returning it. A TSException from construction
 * becomes CommException.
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

public class OutboundSimpleQueueDocReaderFactory implements IAsyncPublisherFactory {

	@Override
	public IAsyncPublisher create() throws CommException {

		ISimpleQueue store = PersistenceManager.getDefaultSimpleQueue();
		ISimpleQueue retryStore = PersistenceManager.getDefaultRetrySimpleQueue();
		IMessageStore migrateStore = PersistenceManager.getDefaultOutboundProducer();
        BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
    	btf.getDefaultTransport();
    	BrokerSensor brokerSensor = btf.getBrokerSensor();
    	try{
    		OutboundSimpleQueueDocReader reader = new OutboundSimpleQueueDocReader(brokerSensor, store, retryStore, migrateStore, true, "Regular-SimpleQueueDocReader");
    		// Registration happens only after construction succeeds; the strategy's
    		// handleSensorData takes no action on the sensor data it receives.
    		OutboundBrokerDocReaderStrategy.getInstance().register(reader);
    		return reader;
    	}catch(TSException tse){
    		throw new CommException(tse);
    	}
	}

}
