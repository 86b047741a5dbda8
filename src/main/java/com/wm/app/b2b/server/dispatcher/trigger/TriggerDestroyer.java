/*
 * Tears down what TriggerBuilder sets up for a trigger: flow controls and message stores, broker
 * subscriptions and transports, and stored message history. The permanent flag separates a full
 * removal, which deletes persistent stores, destroys broker clients and erases history, from a
 * stop that keeps them and only disconnects. In a cluster, or when the client prefix is shared,
 * broker subscriptions are left in place and clients are only disconnected.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.InboundBrokerDocStrategy;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.TransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.control.ControlException;
import com.wm.lang.ns.NSName;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.JournalLogger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class TriggerDestroyer {
	Trigger _trigger;

	private final static boolean _debug = false;
	
	/**
	 * Construing a Trigger Destroyer
	 *  
	 */
	public TriggerDestroyer(Trigger trigger) {
		_trigger = trigger;
	}

	/**
	 * Destroy the trigger's message stores
	 * @param permanent whether the persistent stores are deleted
	 */
	public void destroyMessageStores(boolean permanent) {
		ProcessingState ps = _trigger.getProcessingState();

		// Execution is disabled first, before the input and output controls are unregistered under
		// the trigger's full name.
		ps.disableExecution();
		
		InboundBrokerDocStrategy ibds = InboundBrokerDocStrategy.getInstance();
		// A ControlException from the lookup is ignored and unregister is not called; the output
		// control below is handled the same way.
		try {
			TriggerInputControl tic = (TriggerInputControl) ibds.find(_trigger.getNSName().getFullName());			
			if (tic != null)
				ibds.unregister(tic);
		} catch (ControlException e) {
			//Do nothing.
		}
		
		TriggerDispatcherStrategy tds = TriggerDispatcherStrategy.getInstance();
		try {
			TriggerOutputControl toc = (TriggerOutputControl) tds.find(_trigger.getNSName().getFullName());			
			if (toc != null)
				tds.unregister(toc);
		} catch (ControlException e) {
			//Do nothing.
		}
		
		if (permanent) {
			// always delete persistent store
			String triggerName = _trigger.getNSName().getFullName();
			try {
				PersistenceManager.deleteTriggerMsgStore(triggerName, false);
				// The volatile store is deleted only when the processing state still holds one,
				// which buildMessageStores sets only with inbound queuing off.
				Object store = ps.getVolatileMessageStore();
				if (store != null) {
					//Delete volatile trigger store if one exists.
					PersistenceManager.deleteTriggerMsgStore(triggerName,true);
				}
			} catch (Exception e) {
				JournalLogger.logCritical(57, 98, triggerName, e.getLocalizedMessage());
			}
		}
		// Both store references are cleared whether or not permanent is set; without permanent the
		// stores themselves are not deleted.
		ps.setMessageStore(null);
		ps.setVolatileMessageStore(null);
	}

	/**
	 * Destory the transport component.
	 */
	public void destroyTransportComponent(boolean permanent, HashMap messageMap) {
		// Read once before the loop; the same clustered flag governs subscription removal and the
		// choice between destroy and disconnect for every dispatcher manager.
		boolean isClustered = Configurator.isISClusteredOrClientPrefixShared();

		Enumeration e = com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager.list();
		while(e.hasMoreElements()) {
			IDispatcherManager dm = (IDispatcherManager) e.nextElement();

			Set interestedIn = TriggerUtil.getInterestedMessageTypeFilterPairs(_trigger );
			TransportFactory tf = dm.getTransportFactory();
				
		    if(!(tf instanceof BrokerTransportFactory))
		        continue;
		    BrokerTransportFactory btf = (BrokerTransportFactory) tf;
		    String brokerClientId = btf.resolveTriggerName(_trigger.getNSName());				
		    BrokerBaseTransport brokerTransport = (BrokerBaseTransport) btf.getTransport(brokerClientId);
		    // #1. Remove Subscriptions
		    // #2. Disconnect from or destroy the broker client
		    
		    Iterator i = interestedIn.iterator();
		    while(i.hasNext()) {
		        MessageTypeFilterPair docType = (MessageTypeFilterPair) i.next();
		        // The cast holds for lists created by TriggerBuilder.buildDocumentSubscriptions,
		        // which makes LinkedLists; the remove is synchronized on the list just as the
		        // builder's add is.
		        LinkedList s = (LinkedList) messageMap.get(docType.getMessageType());
		        if(s != null) {
		            synchronized(s) {
		               s.remove(_trigger);
		            }
		            try {
		                // Per-type cancellation needs a configured broker, an unclustered server,
		                // canRemoveTriggerSubscription returning true, an existing transport and a
		                // server that is not shutting down.
		                if (Configurator.isBrokerConfigured()) {
		                    // in clustered environment, DON'T unsub the broker

		                    if (!isClustered && TriggerUtil.canRemoveTriggerSubscription()) {
		                    	if(brokerTransport != null && !Server.isShuttingDown()) {
		                    		brokerTransport.cancelSubscription(NSName.create(docType.getMessageType()), docType.getFilter());
		                    	}
		                    } else if(isClustered && TriggerUtil.canRemoveTriggerSubscription()) {
		                        // Clustered: keep the subscription and log a warning instead
                    			if(brokerTransport != null && !Server.isShuttingDown()) {
     		                        Object[] args = new Object[] {docType.getMessageType(), Configurator.getClientPrefix(), _trigger.getNSName().getFullName()};
     		                        // isISClustered chooses between two warning codes for the
     		                        // clustered and shared-prefix cases; the subscription itself
     		                        // is kept.
     		                        if(Configurator.isISClustered()) {
     		                        	JournalLogger.logWarning(122, 98, args);
     		                        } else {
     		                        	JournalLogger.logWarning(123, 98, args);
     		                    }
     		                }
		                    }
		                }
		            } catch(InvalidDocumentException ide) {
		                JournalLogger.logCritical(38, 98, "TriggerManager", ide);
		            } catch(Exception te) {
		                // Any other failure is logged with the message type and, for a
		                // BrokerTransport, its client ID; the loop continues with the next type.
		                if(brokerTransport instanceof BrokerTransport) {
		                    Object[] args = new Object[] {docType.getMessageType(), brokerTransport != null ? ((BrokerTransport)brokerTransport).getClientID() : brokerClientId, "Broker"}; 
		                    JournalLogger.logCritical(48, 98, args);
		                } else {
		                    JournalLogger.logCritical(48, 98, (Object[])null);
		                }
		            }
		        }
		    }
		    
			/*
			 * Outside a cluster, cancel all remaining subscriptions.
			 */
		    
		    if (!isClustered && TriggerUtil.canRemoveTriggerSubscription()) {
		    	// cancelAllSubscriptions runs under the same unclustered, permission, transport
		    	// and shutdown conditions as the per-type cancellation; a TransportException is
		    	// logged, not thrown.
		    	if (brokerTransport != null && !Server.isShuttingDown()) {
		    		try {
		    			brokerTransport.cancelAllSubscriptions();
		    		} catch (TransportException te) {
		    			if(brokerTransport instanceof BrokerTransport) {
		    				Object[] args = new Object[] { ((BrokerTransport)brokerTransport).getClientID(), "Broker"}; 
		    				JournalLogger.logCritical(85, 98, args);
		    			} else {
		    				JournalLogger.logCritical(85, 98, (Object[])null);
		    			}
		    		}
		    	}
		    }

		    // Disconnect or delete the broker client 
		    try {
		        if(brokerTransport != null) { 
		            // destroy is used only for a permanent removal outside a cluster; every other
		            // case with a transport calls disconnect.
		            if(!isClustered && permanent) {
		            	brokerTransport.destroy();
		            } else {
		            	brokerTransport.disconnect();
		            }
		        } else { 
		        	// brokerTransport == null
		            if (!isClustered && permanent) {
		                ProcessingState state = _trigger.getProcessingState();
		                // With no transport in the factory and both delivery and execution
		                // disabled, one is created only so destroy can be called on it; priority
		                // processing picks 4 instead of 0, as in TriggerBuilder.
		                if (!state.isDeliveryEnabled() && !state.isExecuteEnabled()) {
		                    // Need to remove broker transport instance 
		                    // So, recreate it and remove it
		                    if (_trigger.getPriorityProcessingInd()) {
		                    	brokerTransport = (BrokerBaseTransport) btf.createTransport(brokerClientId, 4);
		                    } else {
		                    	brokerTransport = (BrokerBaseTransport) btf.createTransport(brokerClientId, 0);
		                    }
		                    if (brokerTransport != null) {
		                    	brokerTransport.destroy();
		                    }
		                }
		            }
		        } 
		    } catch (TransportException te) {
		        JournalLogger.logError(36, 98, "TriggerDestroyer", te);
		    } finally {
		        // The finally removes the transport from the factory under its client ID even when
		        // destroy or disconnect throws.
		        if(brokerClientId != null) {
		        	btf.removeTransport(brokerClientId);
		        }
		    }
		}

	}

	public void destroyMessageHistory(boolean permanent) {
		// History is deleted only for a permanent removal of a trigger with in-doubt detection
		// that resolves with history; the trigger's unique ID selects the entries and any
		// exception is ignored.
		if(permanent && _trigger.getInDoubtDetection() && _trigger.getResolveWithHistory()) {
		   try {
			MessageHistoryJDBCHandler jdbcHandler = MessageHistoryJDBCHandler.getInstance(null);
			jdbcHandler.deleteUUID(_trigger.getUniqueId(), null);
		   } catch (Exception x) {
			   // ignored
		   }
		}
	}
}
