package com.zallador.events.type.repository;

import com.zallador.events.type.EventType;
import com.zallador.events.type.info.EventTypeInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the event library's TypeRepository: the registry of event types and their type
 * infos by qualified name, held in memory for the life of the JVM. A name has one type at a
 * time; putting a type replaces the one of the same name.
 */
public class TypeRepository {

    private final Map<String, EventType> types = new HashMap<String, EventType>();
    private final Map<String, EventTypeInfo> infos = new HashMap<String, EventTypeInfo>();

    /** The type of that name, or null. */
    public synchronized EventType getUniqueEventType(String qualifiedName) throws RepositoryException {
        if (qualifiedName == null) {
            throw new RepositoryException("No type name given");
        }
        return types.get(qualifiedName);
    }

    public synchronized void putEventType(EventType type) throws RepositoryException {
        if (type == null) {
            throw new RepositoryException("No type given");
        }
        types.put(type.getFullyQualifiedName(), type);
    }

    public synchronized void setEventTypeInfo(EventTypeInfo info) throws RepositoryException {
        if (info == null) {
            throw new RepositoryException("No type info given");
        }
        infos.put(info.getQualifiedName(), info);
    }

    /** The type info of that name, or null. */
    public synchronized EventTypeInfo getEventTypeInfo(String qualifiedName) {
        return infos.get(qualifiedName);
    }
}
