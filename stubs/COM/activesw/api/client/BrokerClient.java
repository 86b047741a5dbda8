package COM.activesw.api.client;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Stand-in for the Broker client library's BrokerClient: a connection to a client of the
 * in-process broker (see LocalBroker), named by host, broker name and client id, in a client
 * group. It subscribes to event types, publishes, takes events with getEvents or through a
 * registered callback, and acknowledges them.
 */
public class BrokerClient {

    final LocalBroker broker;
    final LocalBroker.Client state;
    private final String brokerHost;

    public BrokerClient(String brokerHost, String brokerName, String clientId, String clientGroup,
                        String appName, BrokerConnectionDescriptor desc) throws BrokerException {
        this(brokerHost, brokerName, clientId, clientGroup, appName, desc, false);
    }

    BrokerClient(String brokerHost, String brokerName, String clientId, String clientGroup,
                 String appName, BrokerConnectionDescriptor desc, boolean reconnect) throws BrokerException {
        this.brokerHost = brokerHost;
        this.broker = LocalBroker.get(brokerHost, brokerName);
        this.state = broker.connect(this, clientId, clientGroup, appName, desc, reconnect);
    }

    /** Connects to the client of that id, creating it in the group when it does not exist. */
    public static BrokerClient newOrReconnect(String brokerHost, String brokerName, String clientId,
                                              String clientGroup, String appName,
                                              BrokerConnectionDescriptor desc) throws BrokerException {
        return new BrokerClient(brokerHost, brokerName, clientId, clientGroup, appName, desc, true);
    }

    public String getBrokerHost() {
        return brokerHost;
    }

    public String getBrokerName() throws BrokerException {
        LocalBroker.check(state, this);
        return broker.name;
    }

    public String getClientId() throws BrokerException {
        LocalBroker.check(state, this);
        return state.id;
    }

    public String getClientGroup() throws BrokerException {
        LocalBroker.check(state, this);
        return state.group;
    }

    public boolean isConnected() {
        synchronized (LocalBroker.LOCK) {
            return !state.destroyed && state.session == this;
        }
    }

    /** True when the client group's subscribe list names the event type. */
    public boolean canSubscribe(String eventTypeName) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            LocalBroker.check(state, this);
            return broker.group(state.group).canSubscribe.contains(eventTypeName);
        }
    }

    /** The event type names that the client group's publish list names. */
    public String[] getCanPublishNames() throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            LocalBroker.check(state, this);
            return broker.group(state.group).canPublish.toArray(new String[0]);
        }
    }

    public BrokerSubscription[] getSubscriptions() throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            LocalBroker.check(state, this);
            BrokerSubscription[] out = new BrokerSubscription[state.subscriptions.size()];
            for (int i = 0; i < out.length; i++) {
                BrokerSubscription s = state.subscriptions.get(i);
                out[i] = new BrokerSubscription(s.event_type_name, s.filter);
            }
            return out;
        }
    }

    /** Subscribes to an event type the client group may subscribe to. */
    public void newSubscription(BrokerSubscription sub) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            if (!canSubscribe(sub.event_type_name)) {
                throw new BrokerException("Client group " + state.group
                        + " may not subscribe to " + sub.event_type_name);
            }
            for (BrokerSubscription s : state.subscriptions) {
                if (s.event_type_name.equals(sub.event_type_name)
                        && (s.filter == null ? sub.filter == null : s.filter.equals(sub.filter))) {
                    return;
                }
            }
            state.subscriptions.add(new BrokerSubscription(sub.event_type_name, sub.filter));
        }
    }

    public void newSubscription(String eventTypeName, String filter) throws BrokerException {
        newSubscription(new BrokerSubscription(eventTypeName, filter));
    }

    /** Removes the subscriptions to the type with that filter (with any filter when null). */
    public void cancelSubscription(String eventTypeName, String filter) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            LocalBroker.check(state, this);
            state.subscriptions.removeIf(s -> s.event_type_name.equals(eventTypeName)
                    && (filter == null || filter.equals(s.filter)));
        }
    }

    /** Sends the event to every client subscribed to its type. */
    public void publish(BrokerEvent event) throws BrokerException {
        LocalBroker.check(state, this);
        broker.publish(state, event);
    }

    /** Sends the event to the one client of that id. */
    public void deliver(String destId, BrokerEvent event) throws BrokerException {
        LocalBroker.check(state, this);
        broker.deliver(state, destId, event);
    }

    /**
     * Waits up to msecs (forever when negative) and returns at most max events; throws
     * BrokerTimeoutException when none came, and returns an empty array after cancelGetEvents.
     */
    public BrokerEvent[] getEvents(int max, int msecs) throws BrokerException {
        return broker.getEvents(state, this, max, msecs);
    }

    /** Wakes a getEvents call waiting on this client. */
    public void cancelGetEvents() throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            LocalBroker.check(state, this);
            state.cancelGet = true;
            LocalBroker.LOCK.notifyAll();
        }
    }

    public void acknowledge(long receiptSeqn) throws BrokerException {
        LocalBroker.check(state, this);
        broker.acknowledge(state, receiptSeqn);
    }

    /** Number of the last event this client published or delivered, 0 before any. */
    public long getLastPublishSequenceNumber() throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            LocalBroker.check(state, this);
            return state.lastPublishSeq;
        }
    }

    /** Asks for up to count events to be ready for the client's next poll. */
    public void prime(int count) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            LocalBroker.check(state, this);
            state.primed = count;
        }
    }

    /** The in-process broker sorts filter strings by this JVM's locale. */
    public Locale getServerFilterCollationLocale() throws BrokerException {
        LocalBroker.check(state, this);
        return Locale.getDefault();
    }

    public void registerCallback(BrokerCallback callback, Object clientData) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            LocalBroker.check(state, this);
            state.callback = callback;
            state.callbackData = clientData;
            LocalBroker.LOCK.notifyAll();
        }
    }

    public void cancelCallbacks() throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            LocalBroker.check(state, this);
            state.callback = null;
            state.callbackData = null;
        }
    }

    /** With true, callbacks are run on a thread of the client runtime until turned off again. */
    public static void threadedCallbacks(boolean threaded) throws BrokerException {
        LocalBroker.threadedCallbacks(threaded);
    }

    /**
     * Waits up to msecs for clients of the given polls that are not suspended to have events
     * queued and returns those polls; throws BrokerTimeoutException when none had any.
     */
    public static BrokerClientPoll[] poll(BrokerClientPoll[] polls, int msecs) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            long deadline = msecs < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + msecs;
            while (true) {
                ArrayList<BrokerClientPoll> ready = new ArrayList<BrokerClientPoll>();
                for (int i = 0; i < polls.length; i++) {
                    BrokerClientPoll p = polls[i];
                    if (p == null || p.getSuspend()) {
                        continue;
                    }
                    BrokerClient c = p.getBrokerClient();
                    LocalBroker.check(c.state, c);
                    if (!c.state.queue.isEmpty()) {
                        ready.add(p);
                    }
                }
                if (!ready.isEmpty()) {
                    return ready.toArray(new BrokerClientPoll[0]);
                }
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new BrokerTimeoutException("No events within " + msecs + " ms");
                }
                try {
                    LocalBroker.LOCK.wait(Math.min(wait, 60000L));
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new BrokerException("Interrupted while polling");
                }
            }
        }
    }

    /** Closes the connection; the client and its queued events stay on the broker. */
    public void disconnect() throws BrokerException {
        LocalBroker.check(state, this);
        broker.disconnect(state);
    }

    /** Removes the client and its queued events from the broker. */
    public void destroy() throws BrokerException {
        LocalBroker.check(state, this);
        broker.destroy(state);
    }
}
