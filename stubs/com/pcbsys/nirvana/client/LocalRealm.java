package com.pcbsys.nirvana.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the messaging server: one in-memory realm per realm address inside this JVM,
 * holding channels and queues. A publish hands a copy of the event to every plain subscriber of
 * the channel and keeps one on every named object (durable) of the channel, limited to the named
 * subscriber when the event names one. Subscribers with a filter (see Selector) get only the
 * events it matches; a named object drops an event none of its subscribers' filters match, while
 * a queue keeps it for a later consumer. A
 * named object hands its events to its subscribers up to their window of unacknowledged events; an acknowledged event is dropped, a rolled back or
 * abandoned one is given out again with its redelivery count raised. All state is guarded by the
 * class lock.
 */
final class LocalRealm {

    static final Object LOCK = LocalRealm.class;

    private static final Map<String, LocalRealm> REALMS = new HashMap<String, LocalRealm>();

    final String address;
    final Map<String, Store> stores = new LinkedHashMap<String, Store>();
    private long nextTxId = 1;

    static final class Store {
        final nChannelAttributes attributes;
        final boolean queue;
        final List<nStorePermission> permissions;
        long nextEid;
        final Map<String, Durable> durables = new LinkedHashMap<String, Durable>();
        final List<Sub> subscribers = new ArrayList<Sub>();

        Store(nChannelAttributes attributes, boolean queue, List<nStorePermission> permissions) {
            this.attributes = attributes;
            this.queue = queue;
            this.permissions = permissions == null ? new ArrayList<nStorePermission>()
                    : new ArrayList<nStorePermission>(permissions);
        }
    }

    static final class Durable {
        final nNamedObject object;
        final boolean queue;
        final LinkedList<nConsumeEvent> pending = new LinkedList<nConsumeEvent>();
        final LinkedHashMap<Long, nConsumeEvent> inFlight = new LinkedHashMap<Long, nConsumeEvent>();
        final List<Sub> subscribers = new ArrayList<Sub>();
        int next;

        Durable(nNamedObject object, boolean queue) {
            this.object = object;
            this.queue = queue;
        }
    }

    static final class Sub {
        final nEventListener listener;
        final nSession session;
        final Durable durable;
        final Selector filter;
        final int window;
        int inFlight;

        Sub(nEventListener listener, nSession session, Durable durable, Selector filter, int window) {
            this.listener = listener;
            this.session = session;
            this.durable = durable;
            this.filter = filter;
            this.window = window;
        }

        boolean accepts(nConsumeEvent e) {
            return filter == null || filter.matches(e);
        }
    }

    private LocalRealm(String address) {
        this.address = address;
    }

    /** The realm of the first address in a comma separated realm list. */
    static LocalRealm get(String realmDetails) throws nRealmUnreachableException {
        if (realmDetails == null || realmDetails.trim().length() == 0) {
            throw new nRealmUnreachableException("No realm address given");
        }
        String first = realmDetails.split(",")[0].trim().toLowerCase();
        synchronized (LOCK) {
            LocalRealm r = REALMS.get(first);
            if (r == null) {
                r = new LocalRealm(first);
                REALMS.put(first, r);
            }
            return r;
        }
    }

    /** Channel names are kept with one leading "/", so "a/b" and "/a/b" are the same channel. */
    static String key(String name) {
        String n = name == null ? "" : name.trim();
        while (n.startsWith("/")) {
            n = n.substring(1);
        }
        return "/" + n;
    }

    long nextTxId() {
        synchronized (LOCK) {
            return nextTxId++;
        }
    }

    /** Publishes events in order, each with the next event id of the store. */
    void publish(Store store, List<nConsumeEvent> events) {
        synchronized (LOCK) {
            for (nConsumeEvent e : events) {
                e.stamp(store.nextEid++, store.attributes.getName());
                for (Sub s : store.subscribers) {
                    if (s.accepts(e)) {
                        s.session.dispatch(s.listener, e.copy(), null);
                    }
                }
                byte[] target = e.getSubscriberName();
                String targetName = target == null ? null : new String(target);
                for (Durable d : store.durables.values()) {
                    if (targetName == null || d.object.getName().equalsIgnoreCase(targetName)) {
                        d.pending.add(e.copy());
                    }
                }
            }
            for (Durable d : store.durables.values()) {
                pump(d);
            }
        }
    }

    /**
     * Hands pending events, in order, to subscribers whose filter matches and that have room in
     * their window, taking the subscribers in turn.
     */
    static void pump(Durable d) {
        synchronized (LOCK) {
            if (d.subscribers.isEmpty()) {
                return;
            }
            for (java.util.Iterator<nConsumeEvent> it = d.pending.iterator(); it.hasNext();) {
                nConsumeEvent e = it.next();
                Sub target = null;
                boolean wanted = false;
                for (int i = 0; i < d.subscribers.size(); i++) {
                    Sub s = d.subscribers.get((d.next + i) % d.subscribers.size());
                    if (!s.accepts(e)) {
                        continue;
                    }
                    wanted = true;
                    if (s.inFlight < s.window) {
                        target = s;
                        d.next = (d.next + i + 1) % d.subscribers.size();
                        break;
                    }
                }
                if (!wanted) {
                    if (!d.queue) {
                        it.remove();
                    }
                    continue;
                }
                if (target == null) {
                    continue;
                }
                it.remove();
                d.inFlight.put(e.getEventID(), e);
                target.inFlight++;
                e.owner = target;
                target.session.dispatch(target.listener, e, target);
            }
        }
    }

    /** Drops an event handed out by a durable. */
    static void ack(nConsumeEvent e) {
        synchronized (LOCK) {
            Sub s = e.owner;
            if (s == null || s.durable.inFlight.remove(e.getEventID()) == null) {
                return;
            }
            e.owner = null;
            release(e, s);
            pump(s.durable);
        }
    }

    /** A receiver took the event; it stays handed out until acknowledged or rolled back. */
    static void taken(nConsumeEvent e) {
        synchronized (LOCK) {
            Sub s = e.owner;
            if (s == null || e.taken) {
                return;
            }
            e.taken = true;
            s.inFlight--;
            pump(s.durable);
        }
    }

    private static void release(nConsumeEvent e, Sub s) {
        if (!e.taken) {
            s.inFlight--;
        }
        e.taken = false;
    }

    /** Puts an event handed out by a durable back at the head of its queue, counted as redelivered. */
    static void rollback(nConsumeEvent e) {
        synchronized (LOCK) {
            Sub s = e.owner;
            if (s == null || s.durable.inFlight.remove(e.getEventID()) == null) {
                return;
            }
            e.owner = null;
            release(e, s);
            e.getHeader().setRedeliveredCount(e.getHeader().getRedeliveredCount() + 1);
            s.durable.pending.addFirst(e);
            pump(s.durable);
        }
    }

    /** Removes a subscriber and rolls back what it has not acknowledged. */
    static void removeSub(Store store, Sub s) {
        synchronized (LOCK) {
            store.subscribers.remove(s);
            if (s.durable == null) {
                return;
            }
            s.durable.subscribers.remove(s);
            ArrayList<nConsumeEvent> back = new ArrayList<nConsumeEvent>();
            for (nConsumeEvent e : s.durable.inFlight.values()) {
                if (e.owner == s) {
                    back.add(e);
                }
            }
            for (int i = back.size() - 1; i >= 0; i--) {
                rollback(back.get(i));
            }
            pump(s.durable);
        }
    }
}
