package com.zallador.events;

import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;
import com.zallador.events.type.FieldDefinition;

import java.util.LinkedHashMap;

/**
 * Stand-in for the event library's EventBuilder: sets field values of one event type, checking
 * each against its field's type, and builds events; reset clears the values for the next event.
 */
public class EventBuilder {

    private final EventType type;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public EventBuilder(EventType type) {
        this.type = type;
    }

    /**
     * Throws EventException for a field the type does not have and IllegalArgumentException for a
     * value that does not fit the field's type.
     */
    public EventBuilder setValue(String field, Object value) throws EventException {
        FieldDefinition def = type.getField(field);
        if (def == null) {
            throw new EventException("Event type " + type.getFullyQualifiedName() + " has no field " + field);
        }
        if (!EventType.fits(def, value)) {
            throw new IllegalArgumentException("Value of " + value.getClass().getName()
                    + " does not fit field " + field + " of kind " + def.getType().kind());
        }
        values.put(field, value);
        return this;
    }

    public Event build() throws EventException {
        return new Event(type, values);
    }

    public EventBuilder reset() {
        values.clear();
        return this;
    }
}
