/*
 * Reads the routing status reported for sent events and writes one journal error for each service
 * status that carries an exception, naming the event type, service id, connection flag and
 * exception. A null status, or null or empty maps and lists, are skipped, so nothing is logged for
 * them.
 */
package com.wm.app.b2b.server.dispatcher.des;

import com.zallador.events.routing.RoutingStatus;
import com.zallador.events.routing.SendingObserver;
import com.zallador.events.routing.ServiceStatus;
import com.zallador.events.type.EventType;
import com.wm.util.JournalLogger;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Logs failures reported in the routing status of sent events.
 *
 */
public class EventObserver implements SendingObserver {
	
	public void notify(RoutingStatus routingStatus) {

		if (routingStatus != null) {
			Map<EventType, List<ServiceStatus>> routingStatusMap = routingStatus.getEntries();
			if (routingStatusMap != null && !routingStatusMap.isEmpty()) {
				Iterator<Map.Entry<EventType, List<ServiceStatus>>> routingStatusMapIt = routingStatusMap.entrySet().iterator();
				while(routingStatusMapIt.hasNext()) {
					Map.Entry<EventType, List<ServiceStatus>> routingStatusMapEntry = routingStatusMapIt.next();
					
					List<ServiceStatus> serviceStatusList = routingStatusMapEntry.getValue();
					if(serviceStatusList != null && !serviceStatusList.isEmpty()) {
						ListIterator<ServiceStatus>  serviceStatusListIt =  serviceStatusList.listIterator();
						while(serviceStatusListIt.hasNext()) {
							ServiceStatus serviceStatus = serviceStatusListIt.next(); 
							// Statuses without an exception are not logged, so a fully successful
							// send writes nothing.
							if (serviceStatus.getException() != null) {
		                        JournalLogger.logError(9999, 159, "Unable to process event type " + 
		                        routingStatusMapEntry.getKey().getFullyQualifiedName() + ". ID: " + 
		                        serviceStatus.getId() + ", Is connected: " +
		                        serviceStatus.isConnected() + ", Exception: " +
		                        serviceStatus.getException());
		                    }
						}
					}
				}
			}
		}
		return;
	}
}
