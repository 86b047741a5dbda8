package com.webmethods.jms.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.InvalidDestinationException;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelAlreadyExistsException;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nChannelNotFoundException;
import com.pcbsys.nirvana.client.nDurable;
import com.pcbsys.nirvana.client.nNameDoesNotExistException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;

/**
 * Stand-in for the JMS provider's admin API, over the realm of one broker ("host/brokerName").
 * Topics are realm channels and queues realm queues; the admin keeps, per broker, the topics and
 * queues it made (with the client group of each queue) and the send and receive permissions of
 * each client group. A durable subscriber is a named object "clientId##name" on its topic.
 */
public class WmJMSAdmin {

    private static final class Registry {
        final Set<String> topics = new LinkedHashSet<String>();
        final Map<String, String> queueGroups = new LinkedHashMap<String, String>();
        final Map<String, String[]> sendPermissions = new HashMap<String, String[]>();
        final Map<String, String[]> receivePermissions = new HashMap<String, String[]>();
    }

    private static final Map<String, Registry> REGISTRIES = new HashMap<String, Registry>();

    private final nSession session;
    private final Registry registry;
    private final String clientId;
    private final String clientGroup;
    private final String user;
    private boolean closed;

    WmJMSAdmin(String brokerHost, String brokerName, String clientId, String clientGroup, String user)
            throws WmJMSAdminException {
        String realm = (brokerHost == null ? "localhost" : brokerHost) + "/" + (brokerName == null ? "" : brokerName);
        this.clientId = clientId;
        this.clientGroup = clientGroup;
        this.user = user;
        try {
            nSessionAttributes sa = new nSessionAttributes(realm);
            sa.setName("JMS admin " + clientId);
            session = nSessionFactory.create(sa);
            session.init(true);
        } catch (nBaseClientException e) {
            throw new WmJMSAdminException("Cannot reach broker " + realm + ": " + e, e);
        }
        synchronized (REGISTRIES) {
            Registry r = REGISTRIES.get(realm.toLowerCase());
            if (r == null) {
                r = new Registry();
                REGISTRIES.put(realm.toLowerCase(), r);
            }
            registry = r;
        }
    }

    private void check() throws WmJMSAdminException {
        if (closed) {
            throw new WmJMSAdminException("Admin is closed", null);
        }
    }

    private static WmJMSAdminException fail(String msg, Exception e) {
        return new WmJMSAdminException(msg + ": " + e, e);
    }

    private nChannel find(String name) throws WmJMSAdminException {
        try {
            return session.findChannel(new nChannelAttributes(name));
        } catch (nChannelNotFoundException e) {
            return null;
        } catch (nBaseClientException e) {
            throw fail("Cannot look up " + name, e);
        }
    }

    /** A realm queue carries a named object of its own full name (see nSession.createQueue). */
    private static boolean isQueue(nChannel c) {
        try {
            c.getNamedObject(c.getChannelAttributes().getFullName());
            return true;
        } catch (nNameDoesNotExistException e) {
            return false;
        } catch (nBaseClientException e) {
            return false;
        }
    }

    public void createQueue(String name, String group, String clientType, boolean sharedState,
                            int sharedStateOrdering, boolean priorityOrdering) throws WmJMSAdminException {
        check();
        try {
            session.createQueue(new nChannelAttributes(name), null);
        } catch (nChannelAlreadyExistsException e) {
            throw fail("Destination exists: " + name, e);
        } catch (nBaseClientException e) {
            throw fail("Cannot create queue " + name, e);
        }
        synchronized (registry) {
            registry.queueGroups.put(name, group);
        }
    }

    public void createTopic(String name) throws WmJMSAdminException {
        check();
        try {
            session.createChannel(new nChannelAttributes(name), 0L, null);
        } catch (nChannelAlreadyExistsException e) {
            throw fail("Destination exists: " + name, e);
        } catch (nBaseClientException e) {
            throw fail("Cannot create topic " + name, e);
        }
        synchronized (registry) {
            registry.topics.add(name);
        }
    }

    private void destroy(String name, boolean queue) throws WmJMSAdminException {
        check();
        nChannel c = find(name);
        if (c == null || isQueue(c) != queue) {
            throw new WmJMSAdminException("No such " + (queue ? "queue" : "topic") + ": " + name,
                    new InvalidDestinationException(name));
        }
        try {
            session.deleteChannel(new nChannelAttributes(name));
        } catch (nBaseClientException e) {
            throw fail("Cannot delete " + name, e);
        }
        synchronized (registry) {
            registry.topics.remove(name);
            registry.queueGroups.remove(name);
        }
    }

    public void destroyQueue(String name) throws WmJMSAdminException {
        destroy(name, true);
    }

    public void destroyTopic(String name) throws WmJMSAdminException {
        destroy(name, false);
    }

    /** Throws with a linked InvalidDestinationException when the name is no destination. */
    public boolean queueExists(String name) throws WmJMSAdminException {
        check();
        nChannel c = find(name);
        if (c == null) {
            throw new WmJMSAdminException("No such destination: " + name, new InvalidDestinationException(name));
        }
        return isQueue(c);
    }

    public boolean topicExists(String name) throws WmJMSAdminException {
        check();
        nChannel c = find(name);
        return c != null && !isQueue(c);
    }

    /** The topics made through the admin that still exist. */
    public String[] getEventTypes() throws WmJMSAdminException {
        check();
        List<String> names;
        synchronized (registry) {
            names = new ArrayList<String>(registry.topics);
        }
        List<String> out = new ArrayList<String>();
        for (String n : names) {
            if (topicExists(n)) {
                out.add(n);
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * With no topic, the queues of the client group; with a topic, the names of its durable
     * subscribers.
     */
    public String[] getClients(String group, String topic) throws WmJMSAdminException {
        check();
        List<String> out = new ArrayList<String>();
        if (topic == null) {
            Map<String, String> queues;
            synchronized (registry) {
                queues = new LinkedHashMap<String, String>(registry.queueGroups);
            }
            for (Map.Entry<String, String> q : queues.entrySet()) {
                if ((group == null || group.equals(q.getValue())) && find(q.getKey()) != null) {
                    out.add(q.getKey());
                }
            }
        } else {
            nChannel c = find(topic);
            if (c == null) {
                throw new WmJMSAdminException("No such topic: " + topic, new InvalidDestinationException(topic));
            }
            try {
                for (nDurable d : c.getDurableManager().getAll()) {
                    out.add(d.getName());
                }
            } catch (nBaseClientException e) {
                throw fail("Cannot list subscribers of " + topic, e);
            }
        }
        return out.toArray(new String[0]);
    }

    /** Whether any topic made through the admin has the durable subscriber "clientId##name". */
    public boolean durableSubscriberExists(String durableClientId, String name) throws WmJMSAdminException {
        String wanted = durableClientId + "##" + name;
        for (String t : getEventTypes()) {
            for (String d : getClients(null, t)) {
                if (d.equals(wanted)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String[] getSendPermissions(String group) throws WmJMSAdminException {
        check();
        synchronized (registry) {
            String[] p = registry.sendPermissions.get(group);
            return p == null ? new String[0] : p.clone();
        }
    }

    public void setSendPermissions(String group, String[] destinations) throws WmJMSAdminException {
        check();
        synchronized (registry) {
            registry.sendPermissions.put(group, destinations == null ? new String[0] : destinations.clone());
        }
    }

    public String[] getReceivePermissions(String group) throws WmJMSAdminException {
        check();
        synchronized (registry) {
            String[] p = registry.receivePermissions.get(group);
            return p == null ? new String[0] : p.clone();
        }
    }

    public void setReceivePermissions(String group, String[] destinations) throws WmJMSAdminException {
        check();
        synchronized (registry) {
            registry.receivePermissions.put(group, destinations == null ? new String[0] : destinations.clone());
        }
    }

    public void close() throws WmJMSAdminException {
        if (!closed) {
            closed = true;
            session.close();
        }
    }
}
