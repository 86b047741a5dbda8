package COM.activesw.api.client;

/**
 * Stand-in for the Broker client library's BrokerClientPoll: one client watched by
 * BrokerClient.poll, with caller data and a suspend flag that leaves it out of polls.
 */
public class BrokerClientPoll {

    private volatile BrokerClient client;
    private final Object data;
    private volatile boolean suspend;

    public BrokerClientPoll(BrokerClient client, int primeCount, Object data) throws BrokerException {
        this.client = client;
        this.data = data;
        client.prime(primeCount);
    }

    public BrokerClient getBrokerClient() {
        return client;
    }

    /** Watches another client instead, e.g. after the owner reconnected. */
    public void setBrokerClient(BrokerClient client) {
        this.client = client;
        synchronized (LocalBroker.LOCK) {
            LocalBroker.LOCK.notifyAll();
        }
    }

    public Object getData() {
        return data;
    }

    public boolean getSuspend() {
        return suspend;
    }

    public void setSuspend(boolean suspend) {
        this.suspend = suspend;
        synchronized (LocalBroker.LOCK) {
            LocalBroker.LOCK.notifyAll();
        }
    }
}
