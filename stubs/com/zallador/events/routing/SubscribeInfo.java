package com.zallador.events.routing;

/**
 * Stand-in for the event library's SubscribeInfo: how a subscriber subscribes. Without a durable
 * subscription it gets the events sent while it is open; with one, events wait under the
 * subscription id while no subscriber is open, and a shared durable spreads them over all its
 * subscribers. The window is the number of events a subscriber may hold unfinished.
 */
public class SubscribeInfo {

    /** Kinds of durable subscription. */
    public enum DurableSubscriptionType {
        DURABLE,
        SHARED_DURABLE
    }

    String durableId;
    DurableSubscriptionType durableType;
    int windowSize = 1;
    SubscriberObserver observer;

    public SubscribeInfo() {
    }

    public void setDurableSubscription(String id, DurableSubscriptionType type, int windowSize) {
        this.durableId = id;
        this.durableType = type;
        this.windowSize = Math.max(1, windowSize);
    }

    public void setSubscriberObserver(SubscriberObserver observer) {
        this.observer = observer;
    }
}
