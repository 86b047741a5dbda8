package com.zallador.events.routing;

/**
 * Stand-in for the event library's DeliveryCompleteHandler: told by the subscriber whether it
 * processed an event. Success removes the event from its subscription; failure gives a reliable
 * event back to be delivered again.
 */
public interface DeliveryCompleteHandler {

    void onSuccess();

    void onFailure(Throwable cause);
}
