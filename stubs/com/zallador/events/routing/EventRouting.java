package com.zallador.events.routing;

import com.zallador.events.Event;
import com.zallador.events.type.EventType;
import com.zallador.events.type.info.EventTypeInfoLike;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the event library's EventRouting service: routes events inside this JVM. Each
 * subscription is a queue per event type name: a plain subscriber has its own queue for as long
 * as it is open, a durable one is named by its id and keeps events while no subscriber is open.
 * An emitted event is put on every queue of its type and handed to the queue's subscribers in
 * turn, each holding at most its window of unfinished events. An event reported failed is
 * delivered again when its type is reliable, with its redelivery count raised.
 */
public class EventRouting {

    static final String SERVICE_ID = "local";

    static final class Queue {
        final String typeName;
        final String durableId;
        final LinkedList<Pending> pending = new LinkedList<Pending>();
        final List<Subscriber> subscribers = new ArrayList<Subscriber>();
        int next;

        Queue(String typeName, String durableId) {
            this.typeName = typeName;
            this.durableId = durableId;
        }
    }

    static final class Pending {
        final Event event;
        final String messageId;
        final boolean reliable;
        int redeliveryCount;

        Pending(Event event, String messageId, boolean reliable) {
            this.event = event;
            this.messageId = messageId;
            this.reliable = reliable;
        }
    }

    private final Map<String, List<Queue>> queuesByType = new HashMap<String, List<Queue>>();
    private final Map<String, Queue> durables = new HashMap<String, Queue>();
    private final Map<SendingObserver, InterestList> observers = new LinkedHashMap<SendingObserver, InterestList>();
    private long nextMessageId = 1;
    private long nextSubscriberId = 1;

    public EventRouting() {
    }

    public void emit(Event event) throws EventRoutingException {
        route(event);
    }

    /** Sends like emit; routing in process never has to wait, so this always sends. */
    public boolean tryEmit(Event event) throws EventRoutingException {
        route(event);
        return true;
    }

    private void route(Event event) throws EventRoutingException {
        if (event == null) {
            throw new EventRoutingException("No event");
        }
        EventType type = event.getTypeDefinition();
        String typeName = type.getFullyQualifiedName();
        boolean reliable = type.getEventTypeInfo() == null
                || type.getEventTypeInfo().getDeliveryQoS() != EventTypeInfoLike.DeliveryQoS.BEST_EFFORT;
        List<SendingObserver> toNotify = new ArrayList<SendingObserver>();
        synchronized (this) {
            List<Queue> queues = queuesByType.get(typeName);
            if (queues != null) {
                for (Queue q : queues) {
                    q.pending.add(new Pending(event, SERVICE_ID + ":" + (nextMessageId++), reliable));
                    pump(q);
                }
            }
            for (Map.Entry<SendingObserver, InterestList> e : observers.entrySet()) {
                if (e.getValue().contains(typeName)) {
                    toNotify.add(e.getKey());
                }
            }
        }
        if (!toNotify.isEmpty()) {
            Map<EventType, List<ServiceStatus>> entries = new HashMap<EventType, List<ServiceStatus>>();
            entries.put(type, Collections.singletonList(new ServiceStatus(SERVICE_ID, true, null)));
            RoutingStatus status = new RoutingStatus(entries);
            for (SendingObserver o : toNotify) {
                o.notify(status);
            }
        }
    }

    public synchronized InterestList registerSendingObserver(SendingObserver observer, EventType[] types) {
        InterestList list = new InterestList(types);
        observers.put(observer, list);
        return list;
    }

    public Subscriber createSubscriber(EventType type, EventProcessor processor, SubscribeInfo info)
            throws EventRoutingException {
        if (type == null || processor == null || info == null) {
            throw new EventRoutingException("Event type, processor and subscribe info are required");
        }
        String typeName = type.getFullyQualifiedName();
        Subscriber s;
        synchronized (this) {
            Queue q;
            if (info.durableId != null) {
                String key = typeName + "\n" + info.durableId;
                q = durables.get(key);
                if (q == null) {
                    q = new Queue(typeName, info.durableId);
                    durables.put(key, q);
                    queues(typeName).add(q);
                } else if (info.durableType != SubscribeInfo.DurableSubscriptionType.SHARED_DURABLE
                        && !q.subscribers.isEmpty()) {
                    throw new EventRoutingException("Durable subscription " + info.durableId + " is in use");
                }
            } else {
                q = new Queue(typeName, null);
                queues(typeName).add(q);
            }
            String id = info.durableId != null ? info.durableId : "subscriber-" + (nextSubscriberId++);
            s = new Subscriber(this, q, processor, info, id);
            q.subscribers.add(s);
            pump(q);
        }
        if (s.observer != null) {
            s.observer.notify(new SubscriberStatus(SERVICE_ID, s.id, true, null));
        }
        return s;
    }

    private List<Queue> queues(String typeName) {
        List<Queue> l = queuesByType.get(typeName);
        if (l == null) {
            l = new ArrayList<Queue>();
            queuesByType.put(typeName, l);
        }
        return l;
    }

    /** Hands waiting events to the queue's open subscribers with room in their window, in turn. */
    private synchronized void pump(Queue q) {
        while (!q.pending.isEmpty() && !q.subscribers.isEmpty()) {
            Subscriber target = null;
            for (int i = 0; i < q.subscribers.size(); i++) {
                Subscriber s = q.subscribers.get((q.next + i) % q.subscribers.size());
                if (s.inFlight < s.window) {
                    target = s;
                    q.next = (q.next + i + 1) % q.subscribers.size();
                    break;
                }
            }
            if (target == null) {
                return;
            }
            Pending p = q.pending.removeFirst();
            target.inFlight++;
            target.held.add(p);
            deliver(target, p);
        }
    }

    private void deliver(final Subscriber s, final Pending p) {
        final ReceiveInfo info = new ReceiveInfo(p.messageId, p.redeliveryCount, p.reliable);
        final DeliveryCompleteHandler handler = new DeliveryCompleteHandler() {
            private boolean done;

            public void onSuccess() {
                finish(true);
            }

            public void onFailure(Throwable cause) {
                finish(false);
            }

            private void finish(boolean ok) {
                synchronized (EventRouting.this) {
                    if (done) {
                        return;
                    }
                    done = true;
                    if (s.closed || !s.held.remove(p)) {
                        return;
                    }
                    s.inFlight--;
                    if (!ok && p.reliable) {
                        p.redeliveryCount++;
                        s.queue.pending.addFirst(p);
                    }
                    pump(s.queue);
                }
            }
        };
        s.delivery.execute(() -> {
            try {
                s.processor.onEvent(p.event, info, handler);
            } catch (RuntimeException re) {
                handler.onFailure(re);
            }
        });
    }

    /**
     * Stops a subscriber; unfinished reliable events go back to its durable queue. Deleting the
     * subscription removes the durable queue, also after the subscriber was closed, unless other
     * subscribers still use it.
     */
    void close(Subscriber s, boolean deleteSubscription) throws EventRoutingException {
        boolean wasOpen;
        synchronized (this) {
            Queue q = s.queue;
            wasOpen = !s.closed;
            if (wasOpen) {
                s.closed = true;
                s.inFlight = 0;
                q.subscribers.remove(s);
                ArrayList<Pending> back = new ArrayList<Pending>(s.held);
                s.held.clear();
                for (int i = back.size() - 1; i >= 0; i--) {
                    Pending p = back.get(i);
                    if (p.reliable) {
                        p.redeliveryCount++;
                        q.pending.addFirst(p);
                    }
                }
                pump(q);
            }
            if (q.durableId == null || deleteSubscription) {
                if (!q.subscribers.isEmpty()) {
                    throw new EventRoutingException("Subscription " + q.durableId + " is used by other subscribers");
                }
                List<Queue> l = queuesByType.get(q.typeName);
                if (l != null) {
                    l.remove(q);
                }
                if (q.durableId != null) {
                    durables.remove(q.typeName + "\n" + q.durableId);
                }
            }
        }
        if (!wasOpen) {
            return;
        }
        s.delivery.shutdownNow();
        if (s.observer != null) {
            s.observer.notify(new SubscriberStatus(SERVICE_ID, s.id, false, null));
        }
    }
}
