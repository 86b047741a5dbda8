package COM.activesw.api.client;

/**
 * Stand-in for the Broker client library's BrokerClientInfo: a snapshot of one client's settings
 * on the in-process broker.
 */
public class BrokerClientInfo {

    public String client_id;
    public String client_group;
    public String app_name;
    public boolean can_share_state;
    public String shared_event_ordering;
}
