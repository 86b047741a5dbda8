package COM.activesw.api.client;

/**
 * Stand-in for the Broker client library's BrokerUnknownClientIdException, thrown by the in-process broker
 * when no client with that id exists on the broker.
 */
public class BrokerUnknownClientIdException extends BrokerException {

    public BrokerUnknownClientIdException(String msg) {
        super(msg);
    }
}
