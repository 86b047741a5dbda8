package COM.activesw.api.client;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Broker server: one in-memory broker per host and broker name inside this JVM.
 * It keeps client groups with their publish and subscribe lists, clients with their
 * subscriptions and event queues, and event type definitions. A publish puts a copy of the event
 * on the queue of every client subscribed to its type; an event taken with getEvents stays
 * unacknowledged until acknowledged and goes back to the queue, counted as redelivered, when its
 * client disconnects. All state is guarded by the class lock, which is notified on every change.
 */
final class LocalBroker {

    static final Object LOCK = LocalBroker.class;
    static final String TYPE_CHANGE_EVENT = "Broker::Activity::EventTypeChange";

    private static final Map<String, LocalBroker> BROKERS = new HashMap<String, LocalBroker>();
    private static long idCounter;
    private static Thread callbackThread;

    final String name;
    final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    final Map<String, Client> clients = new LinkedHashMap<String, Client>();
    final Map<String, BrokerAdminTypeDef> types = new LinkedHashMap<String, BrokerAdminTypeDef>();
    final Map<String, Map<String, BrokerEvent>> typeInfosets = new HashMap<String, Map<String, BrokerEvent>>();
    private long publishSeq;

    static final class Group {
        final String name;
        int lifeCycle;
        int storageType;
        final LinkedHashSet<String> canPublish = new LinkedHashSet<String>();
        final LinkedHashSet<String> canSubscribe = new LinkedHashSet<String>();

        Group(String name) {
            this.name = name;
        }
    }

    static final class Client {
        final String id;
        final String group;
        String appName;
        BrokerConnectionDescriptor descriptor;
        final List<BrokerSubscription> subscriptions = new ArrayList<BrokerSubscription>();
        final LinkedList<BrokerEvent> queue = new LinkedList<BrokerEvent>();
        final LinkedHashMap<Long, BrokerEvent> unacked = new LinkedHashMap<Long, BrokerEvent>();
        long nextReceipt = 1;
        long lastPublishSeq;
        BrokerClient session;
        BrokerEvent infoset;
        BrokerCallback callback;
        Object callbackData;
        boolean cancelGet;
        boolean destroyed;
        int primed;

        Client(String id, String group) {
            this.id = id;
            this.group = group;
        }
    }

    private LocalBroker(String name) {
        this.name = name;
    }

    /** The broker of that host and name, made on first use; a null host means this machine. */
    static LocalBroker get(String host, String brokerName) {
        String h = host == null ? "localhost" : host.trim().toLowerCase();
        String n = brokerName == null ? "" : brokerName;
        synchronized (LOCK) {
            String key = h + "/" + n;
            LocalBroker b = BROKERS.get(key);
            if (b == null) {
                b = new LocalBroker(n);
                BROKERS.put(key, b);
            }
            return b;
        }
    }

    /** Connects session to a new client, or with reconnect also to an existing one. */
    Client connect(BrokerClient session, String clientId, String group, String appName,
                   BrokerConnectionDescriptor desc, boolean reconnect) throws BrokerException {
        synchronized (LOCK) {
            if (clientId == null || clientId.length() == 0) {
                clientId = "#" + (++idCounter);
            }
            Client c = clients.get(clientId);
            if (c != null && !reconnect) {
                throw new BrokerException("Client already exists: " + clientId);
            }
            if (c == null) {
                if (group == null || group.length() == 0) {
                    throw new BrokerException("A client group is required");
                }
                group(group);
                c = new Client(clientId, group);
                clients.put(clientId, c);
            } else {
                requeueUnacked(c);
            }
            c.appName = appName;
            c.descriptor = desc == null ? new BrokerConnectionDescriptor() : desc;
            c.session = session;
            c.cancelGet = false;
            LOCK.notifyAll();
            return c;
        }
    }

    Group group(String name) {
        Group g = groups.get(name);
        if (g == null) {
            g = new Group(name);
            groups.put(name, g);
        }
        return g;
    }

    /** Throws BrokerInvalidClientException unless session is the live connection of c. */
    static void check(Client c, BrokerClient session) throws BrokerException {
        if (c == null || c.destroyed || c.session != session) {
            throw new BrokerInvalidClientException("Client is not connected");
        }
    }

    void disconnect(Client c) {
        synchronized (LOCK) {
            c.session = null;
            c.callback = null;
            requeueUnacked(c);
            LOCK.notifyAll();
        }
    }

    void destroy(Client c) {
        synchronized (LOCK) {
            c.session = null;
            c.destroyed = true;
            clients.remove(c.id);
            LOCK.notifyAll();
        }
    }

    private static void requeueUnacked(Client c) {
        ArrayList<BrokerEvent> back = new ArrayList<BrokerEvent>(c.unacked.values());
        c.unacked.clear();
        for (int i = back.size() - 1; i >= 0; i--) {
            BrokerEvent e = back.get(i);
            e.redeliveryCount++;
            c.queue.addFirst(e);
        }
    }

    /** Copies the event to every client subscribed to its type; returns the publish number. */
    long publish(Client from, BrokerEvent event) {
        synchronized (LOCK) {
            long seq = ++publishSeq;
            if (from != null) {
                from.lastPublishSeq = seq;
            }
            for (Client c : clients.values()) {
                if (isSubscribed(c, event.getTypeName())) {
                    c.queue.add(event.copyForDelivery());
                }
            }
            LOCK.notifyAll();
            return seq;
        }
    }

    /** Puts a copy of the event on the queue of one client. */
    void deliver(Client from, String toClientId, BrokerEvent event) throws BrokerException {
        synchronized (LOCK) {
            Client c = clients.get(toClientId);
            if (c == null) {
                throw new BrokerUnknownClientIdException("Unknown client: " + toClientId);
            }
            if (from != null) {
                from.lastPublishSeq = ++publishSeq;
            }
            c.queue.add(event.copyForDelivery());
            LOCK.notifyAll();
        }
    }

    private static boolean isSubscribed(Client c, String typeName) {
        for (BrokerSubscription s : c.subscriptions) {
            if (s.event_type_name.equals(typeName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits up to msecs (forever when negative) for events and hands out at most max of them,
     * each with the next receipt sequence number; an empty result means cancelGetEvents.
     */
    BrokerEvent[] getEvents(Client c, BrokerClient session, int max, int msecs) throws BrokerException {
        synchronized (LOCK) {
            long deadline = msecs < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + msecs;
            while (true) {
                check(c, session);
                if (c.cancelGet) {
                    c.cancelGet = false;
                    return new BrokerEvent[0];
                }
                if (!c.queue.isEmpty()) {
                    break;
                }
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new BrokerTimeoutException("No event within " + msecs + " ms");
                }
                try {
                    LOCK.wait(Math.min(wait, 60000L));
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new BrokerException("Interrupted while waiting for events");
                }
            }
            int n = Math.min(Math.max(max, 1), c.queue.size());
            BrokerEvent[] out = new BrokerEvent[n];
            for (int i = 0; i < n; i++) {
                BrokerEvent e = c.queue.removeFirst();
                e.receiptSequenceNumber = c.nextReceipt++;
                c.unacked.put(e.receiptSequenceNumber, e);
                out[i] = e;
            }
            return out;
        }
    }

    void acknowledge(Client c, long receiptSeqn) {
        synchronized (LOCK) {
            c.unacked.remove(receiptSeqn);
        }
    }

    /** Tells subscribers of the type change activity event what changed; replyTo names the changer. */
    void typeChanged(Client changer, String field, String typeName) {
        try {
            BrokerEvent e = new BrokerEvent(null, TYPE_CHANGE_EVENT);
            e.setStringField("_env.replyTo", changer == null ? null : changer.id);
            e.setDateField("changeTime", new Date());
            e.setStringSeqField(field, new String[] { typeName });
            publish(null, e);
        } catch (BrokerException cannotHappen) {
            throw new IllegalStateException(cannotHappen);
        }
    }

    /** Starts or stops the thread that hands queued events to registered callbacks. */
    static void threadedCallbacks(boolean on) {
        synchronized (LOCK) {
            if (on && callbackThread == null) {
                callbackThread = new Thread(LocalBroker::runCallbacks, "LocalBroker callbacks");
                callbackThread.setDaemon(true);
                callbackThread.start();
            } else if (!on && callbackThread != null) {
                callbackThread = null;
                LOCK.notifyAll();
            }
        }
    }

    private static void runCallbacks() {
        Thread me = Thread.currentThread();
        while (true) {
            Client target = null;
            BrokerEvent event = null;
            synchronized (LOCK) {
                if (callbackThread != me) {
                    return;
                }
                search:
                for (LocalBroker b : BROKERS.values()) {
                    for (Client c : b.clients.values()) {
                        if (c.callback != null && c.session != null && !c.queue.isEmpty()) {
                            target = c;
                            event = c.queue.removeFirst();
                            event.receiptSequenceNumber = c.nextReceipt++;
                            c.unacked.put(event.receiptSequenceNumber, event);
                            break search;
                        }
                    }
                }
                if (target == null) {
                    try {
                        LOCK.wait(1000);
                    } catch (InterruptedException ie) {
                        return;
                    }
                    continue;
                }
            }
            boolean ack;
            try {
                ack = target.callback.handleBrokerEvent(target.session, event, target.callbackData);
            } catch (RuntimeException re) {
                ack = false;
            }
            if (ack) {
                synchronized (LOCK) {
                    target.unacked.remove(event.receiptSequenceNumber);
                }
            }
        }
    }

    /** Clients whose subscriptions include the type. */
    String[] clientsSubscribedTo(String typeName) {
        synchronized (LOCK) {
            ArrayList<String> ids = new ArrayList<String>();
            for (Client c : clients.values()) {
                if (isSubscribed(c, typeName)) {
                    ids.add(c.id);
                }
            }
            return ids.toArray(new String[0]);
        }
    }
}
