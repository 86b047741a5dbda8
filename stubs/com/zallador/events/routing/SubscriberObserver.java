package com.zallador.events.routing;

/**
 * Stand-in for the event library's SubscriberObserver: told when a subscriber connects or
 * disconnects.
 */
public interface SubscriberObserver {

    void notify(SubscriberStatus status);
}
