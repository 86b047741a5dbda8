package com.zallador.events.routing;

import com.zallador.events.common.EventException;

/**
 * Stand-in for the event library's EventRoutingException, thrown by EventRouting when an event
 * cannot be sent or a subscriber cannot be made.
 */
public class EventRoutingException extends EventException {

    public EventRoutingException(String msg) {
        super(msg);
    }
}
