package COM.activesw.api.client;

/**
 * Stand-in for the Broker client library's BrokerFieldNotFoundException, thrown by the in-process broker
 * when the event has no field of that name.
 */
public class BrokerFieldNotFoundException extends BrokerException {

    public BrokerFieldNotFoundException(String msg) {
        super(msg);
    }
}
