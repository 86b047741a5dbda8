package COM.activesw.api.client;

/**
 * Stand-in for the Broker client library's BrokerTimeoutException, thrown by the in-process broker
 * when no event arrived within the wait time.
 */
public class BrokerTimeoutException extends BrokerException {

    public BrokerTimeoutException(String msg) {
        super(msg);
    }
}
