package com.zallador.events.type;

import com.zallador.events.Event;

/**
 * Stand-in for the event library's EventTypeDescriptor: a field holding a nested event of the
 * given event type.
 */
public class EventTypeDescriptor extends TypeDescriptor {

    private final EventType eventType;

    EventTypeDescriptor(EventType eventType) {
        super(Kind.EVENTTYPE);
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }

    @Override
    String signature() {
        return "EVENT(" + eventType.getVariantKey() + ")";
    }

    @Override
    boolean accepts(Object value) {
        return value instanceof Event
                && ((Event) value).getTypeDefinition().getVariantKey().equals(eventType.getVariantKey());
    }
}
