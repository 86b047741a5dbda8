package com.zallador.events.routing;

import com.zallador.events.Event;

/**
 * Stand-in for the event library's EventProcessor: the subscriber's code, given each event with
 * its receive info and the handler to report the outcome to.
 */
public interface EventProcessor {

    void onEvent(Event event, ReceiveInfo receiveInfo, DeliveryCompleteHandler handler);
}
