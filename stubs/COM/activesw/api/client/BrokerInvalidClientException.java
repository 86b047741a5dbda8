package COM.activesw.api.client;

/**
 * Stand-in for the Broker client library's BrokerInvalidClientException, thrown by the in-process broker
 * when the client was destroyed or disconnected.
 */
public class BrokerInvalidClientException extends BrokerException {

    public BrokerInvalidClientException(String msg) {
        super(msg);
    }
}
