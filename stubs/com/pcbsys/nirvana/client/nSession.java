package com.pcbsys.nirvana.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Stand-in for the messaging client library's nSession: a connection to the in-process realm
 * (see LocalRealm). It finds, creates and deletes channels and queues, and runs the event
 * listeners of its subscribers on its own delivery thread (or threads, with enableThreading).
 * Closing it removes its subscribers and rolls back what they had not acknowledged.
 */
public class nSession {

    private final nSessionAttributes attributes;
    private final String user;
    private final List<nReconnectHandler> reconnectHandlers = new ArrayList<nReconnectHandler>();
    private final List<nAsyncExceptionListener> exceptionListeners = new ArrayList<nAsyncExceptionListener>();
    private final List<Runnable> closeActions = new ArrayList<Runnable>();
    private String[] additionalPrincipals;
    private int threads = 1;
    private LocalRealm realm;
    private ExecutorService delivery;
    private boolean closed;

    nSession(nSessionAttributes attributes, String user) {
        this.attributes = attributes;
        this.user = user;
    }

    public void addReconnectHandler(nReconnectHandler handler) {
        synchronized (reconnectHandlers) {
            reconnectHandlers.add(handler);
        }
    }

    public void addAsyncExceptionListener(nAsyncExceptionListener listener) {
        synchronized (exceptionListeners) {
            exceptionListeners.add(listener);
        }
    }

    /** Number of threads that run listeners; set before init. */
    public void enableThreading(int threadCount) {
        threads = Math.max(1, threadCount);
    }

    public void setAdditionalPrincipals(String[] principals) {
        additionalPrincipals = principals == null ? null : principals.clone();
    }

    public void init() throws nRealmUnreachableException, nSecurityException,
            nSessionNotConnectedException, nSessionAlreadyInitialisedException {
        init(false);
    }

    /** Connects to the realm; the flag (wait for the realm) changes nothing in process. */
    public synchronized void init(boolean wait) throws nRealmUnreachableException, nSecurityException,
            nSessionNotConnectedException, nSessionAlreadyInitialisedException {
        if (closed) {
            throw new nSessionNotConnectedException("Session is closed");
        }
        if (realm != null) {
            throw new nSessionAlreadyInitialisedException("Session is already initialised");
        }
        realm = LocalRealm.get(attributes.getRealmDetails());
        delivery = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "nSession delivery " + attributes.getName());
            t.setDaemon(true);
            return t;
        });
    }

    public synchronized boolean isConnected() {
        return realm != null && !closed;
    }

    public void close() {
        List<Runnable> actions;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            actions = new ArrayList<Runnable>(closeActions);
            closeActions.clear();
        }
        for (Runnable r : actions) {
            r.run();
        }
        if (delivery != null) {
            delivery.shutdown();
        }
    }

    synchronized LocalRealm realm() throws nSessionNotConnectedException {
        if (realm == null || closed) {
            throw new nSessionNotConnectedException("Session is not connected");
        }
        return realm;
    }

    synchronized void onClose(Runnable action) {
        closeActions.add(action);
    }

    /** Runs the listener on a delivery thread; a durable event is rolled back if it cannot run. */
    void dispatch(final nEventListener listener, final nConsumeEvent event, final LocalRealm.Sub sub) {
        Runnable task = () -> {
            try {
                listener.go(event);
            } catch (RuntimeException re) {
                reportAsync(new nUnexpectedResponseException("Listener failed: " + re));
            }
        };
        try {
            ExecutorService d;
            synchronized (this) {
                d = delivery;
            }
            if (d == null) {
                throw new RejectedExecutionException();
            }
            d.execute(task);
        } catch (RejectedExecutionException closedSession) {
            if (sub != null) {
                LocalRealm.rollback(event);
            }
        }
    }

    private void reportAsync(nBaseClientException ex) {
        List<nAsyncExceptionListener> ls;
        synchronized (exceptionListeners) {
            ls = new ArrayList<nAsyncExceptionListener>(exceptionListeners);
        }
        for (nAsyncExceptionListener l : ls) {
            l.handleException(ex);
        }
    }

    public nChannel findChannel(nChannelAttributes attributes) throws nChannelNotFoundException,
            nSessionPausedException, nUnknownRemoteRealmException, nSecurityException,
            nSessionNotConnectedException, nIllegalArgumentException, nUnexpectedResponseException,
            nRequestTimedOutException, nIllegalChannelMode {
        LocalRealm r = realm();
        if (attributes == null || attributes.getName() == null) {
            throw new nIllegalArgumentException("A channel name is required");
        }
        synchronized (LocalRealm.LOCK) {
            LocalRealm.Store s = r.stores.get(LocalRealm.key(attributes.getName()));
            if (s == null) {
                throw new nChannelNotFoundException("No such channel: " + attributes.getName());
            }
            return new nChannel(this, s);
        }
    }

    public nChannel createChannel(nChannelAttributes attributes, long initialEid,
                                  List<nStorePermission> permissions) throws nChannelAlreadyExistsException,
            nSecurityException, nSessionNotConnectedException, nIllegalArgumentException,
            nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException {
        return new nChannel(this, create(attributes, false, permissions));
    }

    public nChannel createQueue(nChannelAttributes attributes, List<nStorePermission> permissions)
            throws nChannelAlreadyExistsException, nSecurityException, nSessionNotConnectedException,
            nIllegalArgumentException, nSessionPausedException, nRequestTimedOutException,
            nUnexpectedResponseException {
        return new nChannel(this, create(attributes, true, permissions));
    }

    private LocalRealm.Store create(nChannelAttributes attributes, boolean queue,
                                    List<nStorePermission> permissions)
            throws nChannelAlreadyExistsException, nSessionNotConnectedException, nIllegalArgumentException {
        LocalRealm r = realm();
        if (attributes == null || attributes.getName() == null) {
            throw new nIllegalArgumentException("A channel name is required");
        }
        String key = LocalRealm.key(attributes.getName());
        synchronized (LocalRealm.LOCK) {
            if (r.stores.containsKey(key)) {
                throw new nChannelAlreadyExistsException("Channel exists: " + attributes.getName());
            }
            LocalRealm.Store s = new LocalRealm.Store(attributes.copy(), queue, permissions);
            if (queue) {
                nNamedObject consumers = new nNamedObject(key, true, false, true);
                s.durables.put(key, new LocalRealm.Durable(consumers, true));
            }
            r.stores.put(key, s);
            return s;
        }
    }

    public void deleteChannel(nChannelAttributes attributes) throws nChannelNotFoundException,
            nSecurityException, nSessionNotConnectedException, nIllegalArgumentException,
            nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException {
        LocalRealm r = realm();
        if (attributes == null || attributes.getName() == null) {
            throw new nIllegalArgumentException("A channel name is required");
        }
        synchronized (LocalRealm.LOCK) {
            if (r.stores.remove(LocalRealm.key(attributes.getName())) == null) {
                throw new nChannelNotFoundException("No such channel: " + attributes.getName());
            }
        }
    }

}
