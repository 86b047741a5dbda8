package COM.activesw.api.client;

/**
 * Stand-in for the Broker client library's BrokerUnknownEventTypeException, thrown by the in-process broker
 * when no event type of that name is defined on the broker.
 */
public class BrokerUnknownEventTypeException extends BrokerException {

    public BrokerUnknownEventTypeException(String msg) {
        super(msg);
    }
}
