package COM.activesw.api.client;

/**
 * Stand-in for the Broker client library's BrokerSubscription: an event type name and an optional
 * filter (kept but not evaluated by the in-process broker).
 */
public class BrokerSubscription {

    public String event_type_name;
    public String filter;

    public BrokerSubscription(String eventTypeName, String filter) {
        this.event_type_name = eventTypeName;
        this.filter = filter;
    }
}
