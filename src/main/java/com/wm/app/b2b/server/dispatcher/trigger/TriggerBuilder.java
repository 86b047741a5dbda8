/*
 * Sets up what a trigger needs before it can receive documents: message stores in its processing
 * state, a broker transport per broker dispatcher manager, the message-type subscriptions and the
 * flow controls. buildTransportComponent creates the transport keyed by the client ID resolved
 * from the trigger name. buildDocumentSubscriptions later looks it up by that same ID, so
 * subscriptions reach the broker only if the transport already exists. The shared messageMap links
 * each message type to the triggers interested in it.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.InboundBrokerDocStrategy;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.ControlledBrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.TransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.JournalLogger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TriggerBuilder {
	Trigger _trigger;
	
	private final static boolean _debug = false;

	/**
	 * Construing a Trigger Builder
	 *  
	 */
	public TriggerBuilder(Trigger trigger) {
		_trigger = trigger;
	}
	
	
	/**
	 * Build up the Persistence Message Stores for trigger
	 * @throws PersistenceException if errors occur creating store.
	 */
	public void buildMessageStores(boolean isInboundQueuingOn) throws PersistenceException {
		JournalLogger.logDebugPlus(4, 998,
				153, "[TriggerBuilder.buildMessageStores] isInboundQueuingOn=" + isInboundQueuingOn);

		ProcessingState state = _trigger.getProcessingState();
		String triggerName = _trigger.getNSName().getFullName();
		// always create persistent store.
		Object triggerStore = PersistenceManager.createTriggerMsgStore(
				triggerName, false);
		state.setMessageStore(triggerStore);
		if (!isInboundQueuingOn) { // inbound queuing off: also create an in-memory store
			Object clusterTriggerStore = null;
			clusterTriggerStore = PersistenceManager
					.createTriggerMsgStore(triggerName, true);
			state.setVolatileMessageStore(clusterTriggerStore);
		}
	}
	
	
	/**
	 * Build up the Transport Components nescessary for this builder
	 */
	public void buildTransportComponent() {
		Enumeration e = com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager.list();
		
		while(e.hasMoreElements()) {
			IDispatcherManager dm = (IDispatcherManager) e.nextElement();
			TransportFactory tf = dm.getTransportFactory();
			
			if(!(tf instanceof BrokerTransportFactory))
				continue;
			
			BrokerTransportFactory btf = (BrokerTransportFactory) tf;
			String triggerName = _trigger.getNSName().getFullName();

			// #1. Check to verify broker is configured
			if (!Configurator.isBrokerConfigured()) {
				// Returning here ends the whole method, so no later dispatcher manager is
				// processed either.
				JournalLogger.log(53, 98, 7, triggerName);
				JournalLogger.logDebug(54, 98, triggerName + "(001)");
				return;
			} 
			
			BrokerBaseTransport transportImpl = null;
			// #2. Create BrokerTransport for the trigger
			try {
				if(triggerName != null) {				
					String brokerClientId = btf.resolveTriggerName(_trigger.getNSName());			
					BrokerBaseTransport brokerTransport = (BrokerBaseTransport) dm.getTransport(brokerClientId);			
					// An existing transport for this client ID is reused; only a missing one is
					// created, carrying the trigger's ordering mode as DOC_ORDER and 4 instead of
					// 0 when priority processing is on.
					if (brokerTransport == null) {
						IData transportProps = IDataFactory.create();
						IDataCursor cr = transportProps.getCursor();
						cr.insertAfter("DOC_ORDER", new Integer(_trigger.getOrderingMode()));
						if (_trigger.getPriorityProcessingInd()) {
							brokerTransport = (BrokerBaseTransport) btf.createTransport(brokerClientId, 4, transportProps);
						} else {
							brokerTransport = (BrokerBaseTransport) btf.createTransport(brokerClientId, 0, transportProps);
						}
					}			
				} else {
					return;
				}
			} catch (EndpointUnavailableException epe) {
				JournalLogger.logError(47, 98, triggerName);
			} catch (TransportException e1) {
			} catch (CommException e1) {
			}
		}
	}

	/**
	 * Adds the trigger to messageMap's list for each message type it is interested in and
	 * registers the type-to-filter map with each broker transport found; only when the broker is
	 * configured and state equals 2 is changeState called.
	 */
	public static void buildDocumentSubscriptions(Trigger trigger, int state, HashMap messageMap) throws InvalidDocumentException {
		Set interestedIn = TriggerUtil.getInterestedMessageTypeFilterPairs(trigger);
		String triggerName = trigger.getNSName().getFullName();
		// A fresh iterator is taken for each broker manager, so every one receives the subscriptions.
		Iterator i;
		Enumeration e = com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager.list();
		
		while(e.hasMoreElements()) {
			IDispatcherManager dm = (IDispatcherManager) e.nextElement();
			TransportFactory tf = dm.getTransportFactory();
		
			if(!(tf instanceof BrokerTransportFactory))
				continue;
			
			BrokerTransportFactory btf = (BrokerTransportFactory) tf;

			//#1. Register the Subscription so we can tie incoming docs to a trigger.
			String brokerClientId = btf.resolveTriggerName(trigger.getNSName());
			ControlledBrokerTransport brokerTransport = (ControlledBrokerTransport) btf.getTransport(brokerClientId);
	    	HashMap subscriptions = new HashMap();
	    	
			List s;
			MessageTypeFilterPair docAndFilter;
			i = interestedIn.iterator();
			while (i.hasNext()) {
				docAndFilter = ((MessageTypeFilterPair) i.next());
				// Lists are created as LinkedList, which TriggerDestroyer relies on when it casts
				// them back; the contains check keeps the trigger in each list once.
				s = (List) messageMap.get(docAndFilter.getMessageType());
			
				if (s == null) {
					s = new LinkedList();
					messageMap.put(docAndFilter.getMessageType(), s);
				}
				if (!s.contains(trigger)) {
					synchronized (s) {
						s.add(trigger);
					}
				}
				// Keyed by message type, so if two pairs share a type the later filter replaces
				// the earlier one.
				subscriptions.put(docAndFilter.getMessageType(), docAndFilter.getFilter());
			}
			
			// Subscriptions are registered whether or not the broker is configured; the
			// configuration check below guards only the state change.
			if(brokerTransport != null)
				brokerTransport.registerSubscriptions(subscriptions);

			/*
			 * IF broker is configured, proceed
			 */
			if (Configurator.isBrokerConfigured()) {
				if (state == 2) {
					/*
					 * Change the broker client state.
					 */
					if (brokerTransport != null) {
						try {
							brokerTransport.changeState();
						} catch (TransportException te) {
							JournalLogger.logCritical(
								36,
								98,
								triggerName,
								te.getLocalizedMessage());
						}
					}
				} 
			}
			
			else {
				JournalLogger.log(54, 98, 7, triggerName + "(002)");
			}
		}
	}
	
	/**
	 * Build up Control objects for the Dispatcher and Listener.
	 * @throws ControlException if there are errors building the control component
	 */
	public void buildControlObjects() throws ControlException {

		Enumeration e = com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager.list();
	
		while(e.hasMoreElements()) {
			IDispatcherManager dm = (IDispatcherManager) e.nextElement();
			
			// Without an inbound strategy the raw prefetch settings are read but no input control
			// is built; likewise no output control is built without a dispatcher strategy.
			int currentHighWaterMark = _trigger.getMaxDocsPrefetch();
			int currentLowWaterMark = _trigger.getMinDocsPrefetch();
			InboundBrokerDocStrategy ibds = InboundBrokerDocStrategy.getInstance();
			if(ibds != null) {
				// Scales the trigger's prefetch limit by the strategy's percentage: with getMax 50
				// and max prefetch 10, 0.5 times 10 rounds to 5; with max prefetch 1, 0.5 rounds
				// to 1, and any result rounding to 0 is raised to 1.
				currentHighWaterMark = Math.round(((float) ibds.getMax())/100 * _trigger.getMaxDocsPrefetch());
				if(currentHighWaterMark < 1 ) {
					currentHighWaterMark = 1;
				}
			
			    // The low mark is not clamped, so with getMax 10 and min prefetch 3, 0.3 rounds to
			    // 0.
			    currentLowWaterMark = Math.round(((float) ibds.getMax())/100 * _trigger.getMinDocsPrefetch());
				TriggerInputControl tic = null;

				try {
					// A CommException from the control is rethrown wrapped in ControlException,
					// which ends the loop for the remaining managers.
					tic = new TriggerInputControl(_trigger,currentHighWaterMark, currentLowWaterMark, dm);
				} catch (CommException ce) {
					throw new ControlException(ce);
				}

				ibds.register(tic);
			}
			
			TriggerDispatcherStrategy st = TriggerDispatcherStrategy.getInstance();
			int currentConcurrentSetting = _trigger.getMaxConcurrentThreads();
			if(st != null) {
			    currentConcurrentSetting = Math.round(((float) st.getMax())/100 * _trigger.getMaxConcurrentThreads());
			
				TriggerOutputControl topctrl = null;
				
				// Raises a rounded 0 to 1 unless the strategy's maximum is itself 0: getMax 10
				// with 3 threads gives 0.3, rounded to 0, then 1; getMax 0 leaves 0.
				if(currentConcurrentSetting == 0 && st.getMax() != 0) {
					currentConcurrentSetting = 1;
				}
				topctrl = new TriggerOutputControl(_trigger, currentConcurrentSetting, dm);
	
				st.register(topctrl);
			}
		}
	}
}
