package com.zallador.events.routing;

/**
 * Stand-in for the event library's ServiceStatus: the state of one routing service (the
 * in-process router is the only one) for an event type.
 */
public class ServiceStatus {

    private final String id;
    private final boolean connected;
    private final Throwable exception;

    ServiceStatus(String id, boolean connected, Throwable exception) {
        this.id = id;
        this.connected = connected;
        this.exception = exception;
    }

    public String getId() {
        return id;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Why the last send failed, or null. */
    public Throwable getException() {
        return exception;
    }
}
