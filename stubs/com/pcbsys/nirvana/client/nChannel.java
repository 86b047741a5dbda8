package com.pcbsys.nirvana.client;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for the messaging client library's nChannel: a session's handle on a channel or queue
 * of the in-process realm (see LocalRealm). It publishes, manages named objects (durables) and
 * adds subscribers, whose listeners run on the session's delivery thread and get the events
 * their filter (see Selector) matches.
 */
public class nChannel {

    private final nSession session;
    private final LocalRealm.Store store;

    nChannel(nSession session, LocalRealm.Store store) {
        this.session = session;
        this.store = store;
    }

    public String getName() {
        return store.attributes.getName();
    }

    public nChannelAttributes getChannelAttributes() {
        return store.attributes;
    }

    public void updateProtobufDefinitions(byte[][] descriptors) throws nSessionNotConnectedException {
        session.realm();
        synchronized (LocalRealm.LOCK) {
            store.attributes.setProtobufDescriptorSets(descriptors);
        }
    }

    public void publish(nConsumeEvent event) throws nSessionNotConnectedException, nSessionPausedException,
            nSecurityException, nRequestTimedOutException, nIllegalArgumentException {
        if (event == null) {
            throw new nIllegalArgumentException("No event");
        }
        session.realm().publish(store, Collections.singletonList(event));
    }

    /**
     * A durable that starts with the next event published (the start event id is not used) and is
     * given out one at a time to its subscribers.
     */
    public nNamedObject createNamedObject(String name, long startEid, boolean persistent,
                                          boolean clusterWide, boolean priority)
            throws nSessionNotConnectedException, nUnexpectedResponseException, nIllegalArgumentException,
            nSecurityException, nRequestTimedOutException {
        return named(name, false, priority, persistent);
    }

    /** A durable whose events are shared out among all its subscribers. */
    public nNamedObject createSharedNamedObject(String name, boolean persistent, boolean clusterWide,
                                                long startEid)
            throws nSessionNotConnectedException, nUnexpectedResponseException, nIllegalArgumentException,
            nSecurityException, nRequestTimedOutException {
        return named(name, true, false, persistent);
    }

    private nNamedObject named(String name, boolean shared, boolean priority, boolean persistent)
            throws nSessionNotConnectedException, nIllegalArgumentException {
        session.realm();
        if (name == null || name.length() == 0) {
            throw new nIllegalArgumentException("A named object needs a name");
        }
        synchronized (LocalRealm.LOCK) {
            LocalRealm.Durable d = store.durables.get(name);
            if (d == null) {
                d = new LocalRealm.Durable(new nNamedObject(name, shared, priority, persistent), false);
                store.durables.put(name, d);
            }
            return d.object;
        }
    }

    public nNamedObject getNamedObject(String name) throws nNameDoesNotExistException,
            nSessionNotConnectedException, nSecurityException, nRequestTimedOutException {
        session.realm();
        synchronized (LocalRealm.LOCK) {
            LocalRealm.Durable d = store.durables.get(name);
            if (d == null) {
                throw new nNameDoesNotExistException("No named object " + name + " on " + getName());
            }
            return d.object;
        }
    }

    public void delNamedObject(String name) throws nNameDoesNotExistException, nSessionNotConnectedException {
        session.realm();
        synchronized (LocalRealm.LOCK) {
            LocalRealm.Durable d = store.durables.remove(name);
            if (d == null) {
                throw new nNameDoesNotExistException("No named object " + name + " on " + getName());
            }
            d.subscribers.clear();
        }
    }

    nDurable[] durables() throws nSessionNotConnectedException {
        session.realm();
        synchronized (LocalRealm.LOCK) {
            ArrayList<nDurable> out = new ArrayList<nDurable>();
            for (LocalRealm.Durable d : store.durables.values()) {
                out.add(d.object);
            }
            return out.toArray(new nDurable[0]);
        }
    }

    LocalRealm realm() throws nSessionNotConnectedException {
        return session.realm();
    }

    LocalRealm.Store store() {
        return store;
    }

    public nDurableManager getDurableManager() {
        return new nDurableManager(this);
    }

    /** Subscribes through the named object, with at most windowSize unacknowledged events. */
    public void addSubscriber(nEventListener listener, nNamedObject named, String filter, int windowSize)
            throws nSessionNotConnectedException, nSessionPausedException, nSecurityException,
            nRequestTimedOutException, nIllegalArgumentException, nNameDoesNotExistException {
        subscribe(listener, named, filter, Math.max(1, windowSize));
    }

    /** Subscribes through the named object with one unacknowledged event at a time. */
    public void addSubscriber(nEventListener listener, nNamedObject named, String filter, boolean autoAck)
            throws nSessionNotConnectedException, nSessionPausedException, nSecurityException,
            nRequestTimedOutException, nIllegalArgumentException, nNameDoesNotExistException {
        subscribe(listener, named, filter, 1);
    }

    private void subscribe(nEventListener listener, nNamedObject named, String filter, int window)
            throws nSessionNotConnectedException, nIllegalArgumentException, nNameDoesNotExistException {
        session.realm();
        if (listener == null) {
            throw new nIllegalArgumentException("No listener");
        }
        Selector selector = Selector.parse(filter);
        final LocalRealm.Sub sub;
        synchronized (LocalRealm.LOCK) {
            LocalRealm.Durable d = null;
            if (named != null) {
                d = store.durables.get(named.getName());
                if (d == null) {
                    throw new nNameDoesNotExistException("No named object " + named.getName());
                }
            }
            sub = new LocalRealm.Sub(listener, session, d, selector, window);
            if (d == null) {
                store.subscribers.add(sub);
            } else {
                d.subscribers.add(sub);
                LocalRealm.pump(d);
            }
        }
        session.onClose(() -> LocalRealm.removeSub(store, sub));
    }

    public void removeSubscriber(nEventListener listener) throws nSessionNotConnectedException {
        session.realm();
        synchronized (LocalRealm.LOCK) {
            ArrayList<LocalRealm.Sub> subs = new ArrayList<LocalRealm.Sub>(store.subscribers);
            for (LocalRealm.Durable d : store.durables.values()) {
                subs.addAll(d.subscribers);
            }
            for (LocalRealm.Sub s : subs) {
                if (s.listener == listener && s.session == session) {
                    LocalRealm.removeSub(store, s);
                }
            }
        }
    }
}
