package com.zallador.events.routing;

import com.zallador.events.type.EventType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the event library's RoutingStatus: the service states per event type.
 */
public class RoutingStatus {

    private final Map<EventType, List<ServiceStatus>> entries;

    RoutingStatus(Map<EventType, List<ServiceStatus>> entries) {
        this.entries = Collections.unmodifiableMap(entries);
    }

    public Map<EventType, List<ServiceStatus>> getEntries() {
        return entries;
    }
}
