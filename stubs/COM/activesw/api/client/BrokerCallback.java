package COM.activesw.api.client;

/**
 * Stand-in for the Broker client library's BrokerCallback: receives the events of a client that
 * registered it. Returning true acknowledges the event; false leaves it to be delivered again.
 */
public interface BrokerCallback {

    boolean handleBrokerEvent(BrokerClient client, BrokerEvent event, Object clientData);
}
