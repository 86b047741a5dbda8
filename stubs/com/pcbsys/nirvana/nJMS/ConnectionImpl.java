package com.pcbsys.nirvana.nJMS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nChannelNotFoundException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;

/**
 * Stand-in for the messaging client library's JMS connection: one realm session (see nSession)
 * shared by the connection's JMS sessions, whose message listeners run on its delivery thread.
 * Consumers get messages only while the connection is started. Connection consumers (server
 * session pools) are not offered.
 */
public class ConnectionImpl implements XAConnection, XAQueueConnection, XATopicConnection {

    private final ConnectionFactoryImpl factory;
    private final nSession realm;
    private final String user;
    private final Map<String, nChannel> channels = new HashMap<String, nChannel>();
    private final List<SessionImpl> sessions = new ArrayList<SessionImpl>();
    private final List<DestinationImpl> temporaries = new ArrayList<DestinationImpl>();
    private String clientId;
    private boolean clientIdFixed;
    private volatile boolean started;
    private volatile boolean closed;
    private ExceptionListener exceptionListener;

    protected ConnectionImpl(ConnectionFactoryImpl factory, String realmDetails, String user) throws JMSException {
        this.factory = factory;
        this.user = user;
        try {
            nSessionAttributes sa = new nSessionAttributes(realmDetails);
            sa.setName("JMS connection");
            realm = nSessionFactory.create(sa);
            realm.init(true);
        } catch (nBaseClientException e) {
            throw jms("Cannot connect to realm " + realmDetails, e);
        }
        clientId = "ID:" + UUID.randomUUID();
    }

    static JMSException jms(String msg, Exception cause) {
        JMSException j = new JMSException(msg + ": " + cause);
        j.setLinkedException(cause);
        return j;
    }

    /** The factory that made the connection. */
    public ConnectionFactoryImpl getFactoryImpl() {
        return factory;
    }

    /** Makes the session object; subclasses make their own kind. */
    protected SessionImpl newSessionObject(boolean transacted, int ackMode, boolean xa) {
        return new SessionImpl(this, transacted, ackMode, xa);
    }

    /**
     * A new message of the realm message type (1 no body, 2 bytes, 3 map, 4 object, 5 text,
     * 6 stream); subclasses return their own kinds.
     */
    protected MessageImpl newMessage(int type) {
        switch (type) {
            case 2:
                return new BytesMessageImpl();
            case 3:
                return new MapMessageImpl();
            case 4:
                return new ObjectMessageImpl();
            case 5:
                return new TextMessageImpl();
            case 6:
                return new StreamMessageImpl();
            default:
                return new MessageImpl();
        }
    }

    /** A queue object of this provider; subclasses return their own kind. */
    protected QueueImpl newQueue(String name) {
        return new QueueImpl(name);
    }

    /** A topic object of this provider; subclasses return their own kind. */
    protected TopicImpl newTopic(String name) {
        return new TopicImpl(name);
    }

    nSession realm() {
        return realm;
    }

    /** Whether the connection is open and its realm session connected. */
    protected boolean realmConnected() {
        return !closed && realm.isConnected();
    }

    boolean isStarted() {
        return started;
    }

    void check() throws IllegalStateException {
        if (closed) {
            throw new IllegalStateException("Connection is closed");
        }
    }

    /** The realm channel or queue of a destination; InvalidDestinationException when it does not exist. */
    nChannel channel(Destination d) throws JMSException {
        check();
        if (!(d instanceof DestinationImpl)) {
            throw new InvalidDestinationException("Not a destination of this provider: " + d);
        }
        String name = ((DestinationImpl) d).name;
        synchronized (channels) {
            nChannel c = channels.get(name);
            if (c == null) {
                try {
                    c = realm.findChannel(new nChannelAttributes(name));
                } catch (nChannelNotFoundException e) {
                    InvalidDestinationException ide = new InvalidDestinationException("No such destination: " + name);
                    ide.setLinkedException(e);
                    throw ide;
                } catch (nBaseClientException e) {
                    throw jms("Cannot find destination " + name, e);
                }
                channels.put(name, c);
            }
            return c;
        }
    }

    DestinationImpl createTemporary(boolean queue) throws JMSException {
        check();
        String name = "jms/temporary/" + UUID.randomUUID();
        try {
            nChannelAttributes attrs = new nChannelAttributes(name);
            if (queue) {
                realm.createQueue(attrs, null);
            } else {
                realm.createChannel(attrs, 0L, null);
            }
        } catch (nBaseClientException e) {
            throw jms("Cannot create temporary destination", e);
        }
        DestinationImpl d = queue ? new TemporaryQueueImpl(name, this) : new TemporaryTopicImpl(name, this);
        synchronized (temporaries) {
            temporaries.add(d);
        }
        return d;
    }

    void deleteDestination(DestinationImpl d) throws JMSException {
        try {
            realm.deleteChannel(new nChannelAttributes(d.name));
        } catch (nBaseClientException e) {
            throw jms("Cannot delete destination " + d.name, e);
        }
        synchronized (channels) {
            channels.remove(d.name);
        }
        synchronized (temporaries) {
            temporaries.remove(d);
        }
    }

    private SessionImpl newSession(boolean transacted, int ackMode, boolean xa) throws JMSException {
        check();
        clientIdFixed = true;
        SessionImpl s = newSessionObject(transacted || xa, transacted || xa ? Session.SESSION_TRANSACTED : ackMode, xa);
        synchronized (sessions) {
            sessions.add(s);
        }
        return s;
    }

    void sessionClosed(SessionImpl s) {
        synchronized (sessions) {
            sessions.remove(s);
        }
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return newSession(transacted, acknowledgeMode, false);
    }

    public Session createSession(int sessionMode) throws JMSException {
        return newSession(sessionMode == Session.SESSION_TRANSACTED, sessionMode, false);
    }

    public Session createSession() throws JMSException {
        return newSession(false, Session.AUTO_ACKNOWLEDGE, false);
    }

    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return newSession(transacted, acknowledgeMode, false);
    }

    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return newSession(transacted, acknowledgeMode, false);
    }

    public XASession createXASession() throws JMSException {
        return newSession(true, Session.SESSION_TRANSACTED, true);
    }

    public XAQueueSession createXAQueueSession() throws JMSException {
        return newSession(true, Session.SESSION_TRANSACTED, true);
    }

    public XATopicSession createXATopicSession() throws JMSException {
        return newSession(true, Session.SESSION_TRANSACTED, true);
    }

    public String getClientID() {
        return clientId;
    }

    public void setClientID(String id) throws JMSException {
        check();
        if (clientIdFixed) {
            throw new IllegalStateException("Client id can only be set before the connection is used");
        }
        // This stub does not check whether another connection already uses this id; JMS expects a
        // provider to reject such a duplicate with InvalidClientIDException.
        clientId = id;
        clientIdFixed = true;
    }

    public ConnectionMetaData getMetaData() {
        return new MetaDataImpl();
    }

    public ExceptionListener getExceptionListener() {
        return exceptionListener;
    }

    public void setExceptionListener(ExceptionListener listener) {
        exceptionListener = listener;
    }

    public void start() throws JMSException {
        check();
        clientIdFixed = true;
        started = true;
        List<SessionImpl> ss;
        synchronized (sessions) {
            ss = new ArrayList<SessionImpl>(sessions);
        }
        for (SessionImpl s : ss) {
            s.connectionStarted();
        }
    }

    public void stop() throws JMSException {
        check();
        // In this stub this only clears the flag and returns at once, so a listener may still be
        // running afterwards; JMS has stop() block until receives and listeners in progress
        // complete.
        started = false;
    }

    public void close() throws JMSException {
        if (closed) {
            return;
        }
        started = false;
        List<SessionImpl> ss;
        synchronized (sessions) {
            ss = new ArrayList<SessionImpl>(sessions);
        }
        for (SessionImpl s : ss) {
            s.close();
        }
        List<DestinationImpl> temps;
        synchronized (temporaries) {
            temps = new ArrayList<DestinationImpl>(temporaries);
        }
        for (DestinationImpl d : temps) {
            try {
                deleteDestination(d);
            } catch (JMSException ignore) {
                // already gone
            }
        }
        closed = true;
        realm.close();
    }

    private static JMSException noConnectionConsumers() {
        return new JMSException("Connection consumers are not supported");
    }

    public ConnectionConsumer createConnectionConsumer(Destination d, String selector, ServerSessionPool pool,
                                                       int max) throws JMSException {
        throw noConnectionConsumers();
    }

    public ConnectionConsumer createSharedConnectionConsumer(Topic t, String name, String selector,
                                                             ServerSessionPool pool, int max) throws JMSException {
        throw noConnectionConsumers();
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic t, String name, String selector,
                                                              ServerSessionPool pool, int max) throws JMSException {
        throw noConnectionConsumers();
    }

    public ConnectionConsumer createSharedDurableConnectionConsumer(Topic t, String name, String selector,
                                                                    ServerSessionPool pool, int max)
            throws JMSException {
        throw noConnectionConsumers();
    }

    public ConnectionConsumer createConnectionConsumer(Queue q, String selector, ServerSessionPool pool, int max)
            throws JMSException {
        throw noConnectionConsumers();
    }

    public ConnectionConsumer createConnectionConsumer(Topic t, String selector, ServerSessionPool pool, int max)
            throws JMSException {
        throw noConnectionConsumers();
    }
}
