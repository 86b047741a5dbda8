package com.zallador.events.routing;

/**
 * Stand-in for the event library's SubscriberStatus: whether a subscriber is connected to a
 * routing service, and the error that disconnected it, if any.
 */
public class SubscriberStatus {

    private final String serviceId;
    private final String subscriberId;
    private final boolean connected;
    private final Throwable exception;

    SubscriberStatus(String serviceId, String subscriberId, boolean connected, Throwable exception) {
        this.serviceId = serviceId;
        this.subscriberId = subscriberId;
        this.connected = connected;
        this.exception = exception;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public boolean isConnected() {
        return connected;
    }

    public Throwable getException() {
        return exception;
    }
}
