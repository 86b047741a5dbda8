package COM.activesw.api.client;

/**
 * Stand-in for the Broker client library's BrokerClientGroupExistsException, thrown by the in-process broker
 * when a client group of that name already exists.
 */
public class BrokerClientGroupExistsException extends BrokerException {

    public BrokerClientGroupExistsException(String msg) {
        super(msg);
    }
}
