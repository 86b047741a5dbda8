package com.wm.util.event;

import java.util.EventObject;

/**
 * The base of the events that queues deliver to their subscribers. The source must not be null.
 * Queues are keyed by the event's class name.
 */
public class Event extends EventObject {

    public Event(Object source) {
        super(source);
    }

    /** The fully qualified name of the event's class, under which its queue is registered. */
    public String getClassName() {
        // Each subclass has its own name, so its events go to a different queue than those of its
        // parent.
        return getClass().getName();
    }
}
