package com.zallador.events.routing;

/**
 * Stand-in for the event library's SendingObserver: told, for each event type it is interested
 * in, how sending events of that type went.
 */
public interface SendingObserver {

    void notify(RoutingStatus status);
}
