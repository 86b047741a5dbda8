package com.zallador.events.routing;

/**
 * Stand-in for the event library's Subscriber: an open subscription of one EventProcessor made by
 * EventRouting.createSubscriber. Closing it stops delivery and gives back the events it had not
 * finished; close(true) also deletes its durable subscription.
 */
public class Subscriber {

    private final EventRouting routing;
    final EventRouting.Queue queue;
    final EventProcessor processor;
    final SubscriberObserver observer;
    final int window;
    final String id;
    int inFlight;
    final java.util.LinkedHashSet<EventRouting.Pending> held = new java.util.LinkedHashSet<EventRouting.Pending>();
    boolean closed;
    final java.util.concurrent.ExecutorService delivery;

    Subscriber(EventRouting routing, EventRouting.Queue queue, EventProcessor processor, SubscribeInfo info, String id) {
        this.routing = routing;
        this.queue = queue;
        this.processor = processor;
        this.observer = info.observer;
        this.window = info.windowSize;
        this.id = id;
        this.delivery = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "EventRouting subscriber " + id);
            t.setDaemon(true);
            return t;
        });
    }

    public void close() throws EventRoutingException {
        routing.close(this, false);
    }

    public void close(boolean deleteSubscription) throws EventRoutingException {
        routing.close(this, deleteSubscription);
    }
}
