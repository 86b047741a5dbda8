package COM.activesw.api.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Broker client library's BrokerAdminClient: a BrokerClient that also manages
 * the in-process broker (see LocalBroker): client groups and their publish and subscribe lists,
 * the clients and their infosets, and event type definitions and infosets. Changing or destroying
 * an event type publishes a "Broker::Activity::EventTypeChange" event whose replyTo is this
 * client's id.
 */
public class BrokerAdminClient extends BrokerClient {

    public BrokerAdminClient(String brokerHost, String brokerName, String clientId, String clientGroup,
                             String appName, BrokerConnectionDescriptor desc) throws BrokerException {
        super(brokerHost, brokerName, clientId, clientGroup, appName, desc, false);
    }

    private BrokerAdminClient(String brokerHost, String brokerName, String clientId, String clientGroup,
                              String appName, BrokerConnectionDescriptor desc, boolean reconnect)
            throws BrokerException {
        super(brokerHost, brokerName, clientId, clientGroup, appName, desc, reconnect);
    }

    public static BrokerAdminClient newOrReconnectAdmin(String brokerHost, String brokerName, String clientId,
                                                        String clientGroup, String appName,
                                                        BrokerConnectionDescriptor desc) throws BrokerException {
        return new BrokerAdminClient(brokerHost, brokerName, clientId, clientGroup, appName, desc, true);
    }

    public void createClientGroup(String groupName, int lifeCycle, int storageType) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            LocalBroker.check(state, this);
            if (broker.groups.containsKey(groupName)) {
                throw new BrokerClientGroupExistsException("Client group exists: " + groupName);
            }
            LocalBroker.Group g = broker.group(groupName);
            g.lifeCycle = lifeCycle;
            g.storageType = storageType;
        }
    }

    public String[] getClientGroupCanSubscribeList(String groupName) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            return knownGroup(groupName).canSubscribe.toArray(new String[0]);
        }
    }

    public String[] getClientGroupCanPublishList(String groupName) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            return knownGroup(groupName).canPublish.toArray(new String[0]);
        }
    }

    public void setClientGroupCanSubscribeList(String groupName, String[] eventTypeNames) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            LocalBroker.Group g = knownGroup(groupName);
            g.canSubscribe.clear();
            addAll(g.canSubscribe, eventTypeNames);
        }
    }

    public void setClientGroupCanPublishList(String groupName, String[] eventTypeNames) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            LocalBroker.Group g = knownGroup(groupName);
            g.canPublish.clear();
            addAll(g.canPublish, eventTypeNames);
        }
    }

    public String[] getClientIdsByClientGroup(String groupName) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            knownGroup(groupName);
            ArrayList<String> ids = new ArrayList<String>();
            for (LocalBroker.Client c : broker.clients.values()) {
                if (c.group.equals(groupName)) {
                    ids.add(c.id);
                }
            }
            return ids.toArray(new String[0]);
        }
    }

    public String[] getClientIdsWhichAreSubscribed(String eventTypeName) throws BrokerException {
        LocalBroker.check(state, this);
        return broker.clientsSubscribedTo(eventTypeName);
    }

    public BrokerClientInfo getClientInfoById(String clientId) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            LocalBroker.Client c = knownClient(clientId);
            BrokerClientInfo info = new BrokerClientInfo();
            info.client_id = c.id;
            info.client_group = c.group;
            info.app_name = c.appName;
            info.can_share_state = c.descriptor.stateShare;
            info.shared_event_ordering = c.descriptor.sharedEventOrdering;
            return info;
        }
    }

    /** Infos in the order of the ids. */
    public BrokerClientInfo[] getClientInfosById(String[] clientIds) throws BrokerException {
        BrokerClientInfo[] infos = new BrokerClientInfo[clientIds.length];
        for (int i = 0; i < clientIds.length; i++) {
            infos[i] = getClientInfoById(clientIds[i]);
        }
        return infos;
    }

    /** The client's infoset, or null when none was set. */
    public BrokerEvent getClientInfosetById(String clientId) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            return knownClient(clientId).infoset;
        }
    }

    public BrokerAdminTypeDef getEventAdminTypeDef(String eventTypeName) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            LocalBroker.check(state, this);
            BrokerAdminTypeDef def = broker.types.get(eventTypeName);
            if (def == null) {
                throw new BrokerUnknownEventTypeException("Unknown event type: " + eventTypeName);
            }
            return def;
        }
    }

    /** Definitions of the named types, or of every type when names is null. */
    public BrokerAdminTypeDef[] getEventAdminTypeDefs(String[] eventTypeNames) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            LocalBroker.check(state, this);
            if (eventTypeNames == null) {
                return broker.types.values().toArray(new BrokerAdminTypeDef[0]);
            }
            BrokerAdminTypeDef[] defs = new BrokerAdminTypeDef[eventTypeNames.length];
            for (int i = 0; i < defs.length; i++) {
                defs[i] = getEventAdminTypeDef(eventTypeNames[i]);
            }
            return defs;
        }
    }

    /** Creates or replaces the event type named in the definition. */
    public void setEventAdminTypeDef(BrokerAdminTypeDef def) throws BrokerException {
        String name = def.getTypeName();
        if (name == null) {
            throw new BrokerException("The definition has no event type name");
        }
        synchronized (LocalBroker.LOCK) {
            LocalBroker.check(state, this);
            broker.types.put(name, def);
        }
        broker.typeChanged(state, "defChanged", name);
    }

    /** Removes an event type; unless forced, it must have no subscribers. */
    public void destroyEventType(String eventTypeName, boolean force) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            getEventAdminTypeDef(eventTypeName);
            if (!force && broker.clientsSubscribedTo(eventTypeName).length > 0) {
                throw new BrokerException("Event type has subscribers: " + eventTypeName);
            }
            broker.types.remove(eventTypeName);
            broker.typeInfosets.remove(eventTypeName);
        }
        broker.typeChanged(state, "destroyed", eventTypeName);
    }

    /** The named infoset of an event type, or null when it has none. */
    public BrokerEvent getEventTypeInfoset(String eventTypeName, String infosetName) throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            getEventAdminTypeDef(eventTypeName);
            Map<String, BrokerEvent> sets = broker.typeInfosets.get(eventTypeName);
            return sets == null ? null : sets.get(infosetName);
        }
    }

    public void setEventTypeInfoset(String eventTypeName, String infosetName, BrokerEvent infoset)
            throws BrokerException {
        synchronized (LocalBroker.LOCK) {
            getEventAdminTypeDef(eventTypeName);
            Map<String, BrokerEvent> sets = broker.typeInfosets.get(eventTypeName);
            if (sets == null) {
                sets = new HashMap<String, BrokerEvent>();
                broker.typeInfosets.put(eventTypeName, sets);
            }
            sets.put(infosetName, infoset);
        }
        broker.typeChanged(state, "infoChanged", eventTypeName);
    }

    private LocalBroker.Group knownGroup(String groupName) throws BrokerException {
        LocalBroker.check(state, this);
        LocalBroker.Group g = broker.groups.get(groupName);
        if (g == null) {
            throw new BrokerException("Unknown client group: " + groupName);
        }
        return g;
    }

    private LocalBroker.Client knownClient(String clientId) throws BrokerException {
        LocalBroker.check(state, this);
        LocalBroker.Client c = broker.clients.get(clientId);
        if (c == null) {
            throw new BrokerUnknownClientIdException("Unknown client: " + clientId);
        }
        return c;
    }

    private static void addAll(java.util.Set<String> set, String[] names) {
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                set.add(names[i]);
            }
        }
    }
}
