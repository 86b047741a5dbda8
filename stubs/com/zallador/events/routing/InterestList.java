package com.zallador.events.routing;

import com.zallador.events.type.EventType;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the event library's InterestList: the event types a sending observer is told
 * about.
 */
public class InterestList {

    private final Set<String> typeNames = new HashSet<String>();

    InterestList(EventType[] types) {
        addEventTypes(types);
    }

    public synchronized void addEventTypes(EventType[] types) {
        for (EventType t : types) {
            typeNames.add(t.getFullyQualifiedName());
        }
    }

    synchronized boolean contains(String typeName) {
        return typeNames.contains(typeName);
    }
}
