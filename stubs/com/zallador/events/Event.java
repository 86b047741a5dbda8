package com.zallador.events;

import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the event library's Event: an immutable set of field values of an event type. Its
 * id is the value of the field named by the type's EventId annotation path (e.g. "/_guid"), or
 * one made when the event was built when that field has no value.
 */
public class Event {

    private final EventType type;
    private final Map<String, Object> values;
    private final String generatedId = UUID.randomUUID().toString();

    Event(EventType type, Map<String, Object> values) {
        this.type = type;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(values));
    }

    public EventType getTypeDefinition() {
        return type;
    }

    public boolean hasValue(String field) {
        return values.containsKey(field);
    }

    /** The field's value, or null. */
    public Object getValue(String field) {
        return values.get(field);
    }

    public String getEventId() throws EventException {
        String path = type.getAnnotationPath("EventId");
        if (path != null) {
            String field = path.startsWith("/") ? path.substring(1) : path;
            Object v = values.get(field);
            if (v != null) {
                return v.toString();
            }
        }
        return generatedId;
    }
}
