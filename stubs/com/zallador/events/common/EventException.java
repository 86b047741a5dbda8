package com.zallador.events.common;

/**
 * Stand-in for the event library's EventException: the checked exception of building, reading
 * and routing events.
 */
public class EventException extends Exception {

    public EventException(String msg) {
        super(msg);
    }

    public EventException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
