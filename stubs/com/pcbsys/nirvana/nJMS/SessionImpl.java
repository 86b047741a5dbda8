package com.pcbsys.nirvana.nJMS;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.TransactionRolledBackException;
import javax.jms.XAQueueSession;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAResource;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nNameDoesNotExistException;
import com.pcbsys.nirvana.client.nNamedObject;
import com.pcbsys.nirvana.client.nTransaction;
import com.pcbsys.nirvana.client.nTransactionAttributes;
import com.pcbsys.nirvana.client.nTransactionFactory;

/**
 * Stand-in for the messaging client library's JMS session. Queue consumers share the queue's
 * realm named object; a durable subscriber is the named object "clientID##name" on the topic's
 * channel (or "name" when shared); other topic consumers subscribe plainly. Received messages
 * stay unacknowledged on the realm until acknowledged (at once in the auto modes); a transacted
 * session holds its sends until commit and gives received messages back on rollback. Message
 * selectors are applied by the realm (see the client's Selector); noLocal is accepted but not
 * applied; queue browsers and session message listeners (application server facilities) are not
 * offered.
 */
public class SessionImpl implements QueueSession, TopicSession, XAQueueSession, XATopicSession {

    /** Durable subscription name ("clientID##name") to the topic it is on. */
    private static final Map<String, String> DURABLE_TOPICS = new ConcurrentHashMap<String, String>();

    private final ConnectionImpl connection;
    private final boolean transacted;
    private final int acknowledgeMode;
    private final boolean xa;
    private final List<nConsumeEvent> unacked = new ArrayList<nConsumeEvent>();
    private final LinkedHashMap<nConsumeEvent, nChannel> pendingSends = new LinkedHashMap<nConsumeEvent, nChannel>();
    private final List<MessageConsumerImpl> consumers = new ArrayList<MessageConsumerImpl>();
    private volatile boolean closed;

    protected SessionImpl(ConnectionImpl connection, boolean transacted, int acknowledgeMode, boolean xa) {
        this.connection = connection;
        this.transacted = transacted;
        this.acknowledgeMode = acknowledgeMode;
        this.xa = xa;
    }

    ConnectionImpl connection() {
        return connection;
    }

    void check() throws IllegalStateException {
        if (closed) {
            throw new IllegalStateException("Session is closed");
        }
        connection.check();
    }

    boolean autoAcknowledge() {
        return !transacted && (acknowledgeMode == AUTO_ACKNOWLEDGE || acknowledgeMode == DUPS_OK_ACKNOWLEDGE);
    }

    /** Records a received event; in the auto modes it is acknowledged at once. */
    void delivered(nConsumeEvent e) throws JMSException {
        if (autoAcknowledge()) {
            ack(e);
        } else {
            synchronized (unacked) {
                unacked.add(e);
            }
        }
    }

    private static void ack(nConsumeEvent e) throws JMSException {
        try {
            e.ack(true, false);
        } catch (NoSuchMethodException cannotHappen) {
            throw ConnectionImpl.jms("Cannot acknowledge", cannotHappen);
        }
    }

    /** Acknowledges one received message only. */
    void acknowledgeOne(nConsumeEvent e) throws JMSException {
        check();
        if (transacted || e == null) {
            return;
        }
        boolean held;
        synchronized (unacked) {
            held = unacked.remove(e);
        }
        if (held) {
            ack(e);
        }
    }

    void acknowledgeAll() throws JMSException {
        check();
        if (transacted) {
            return;
        }
        List<nConsumeEvent> es;
        synchronized (unacked) {
            es = new ArrayList<nConsumeEvent>(unacked);
            unacked.clear();
        }
        for (nConsumeEvent e : es) {
            ack(e);
        }
    }

    private void rollbackReceived() throws JMSException {
        List<nConsumeEvent> es;
        synchronized (unacked) {
            es = new ArrayList<nConsumeEvent>(unacked);
            unacked.clear();
        }
        for (int i = es.size() - 1; i >= 0; i--) {
            try {
                es.get(i).rollback(true, true);
            } catch (NoSuchMethodException cannotHappen) {
                throw ConnectionImpl.jms("Cannot roll back", cannotHappen);
            }
        }
    }

    /** Sends now, or at commit in a transacted session. */
    void send(nChannel channel, nConsumeEvent e) throws JMSException {
        check();
        if (transacted) {
            synchronized (pendingSends) {
                pendingSends.put(e, channel);
            }
            return;
        }
        try {
            channel.publish(e);
        } catch (nBaseClientException ex) {
            throw ConnectionImpl.jms("Cannot send to " + channel.getName(), ex);
        }
    }

    /** Whether the transaction holds sends or received messages to settle. */
    boolean hasWork() {
        synchronized (pendingSends) {
            synchronized (unacked) {
                return !pendingSends.isEmpty() || !unacked.isEmpty();
            }
        }
    }

    public void commit() throws JMSException {
        check();
        if (!transacted) {
            throw new IllegalStateException("Session is not transacted");
        }
        Map<nChannel, Vector<nConsumeEvent>> byChannel = new LinkedHashMap<nChannel, Vector<nConsumeEvent>>();
        synchronized (pendingSends) {
            for (Map.Entry<nConsumeEvent, nChannel> p : pendingSends.entrySet()) {
                byChannel.computeIfAbsent(p.getValue(), c -> new Vector<nConsumeEvent>()).add(p.getKey());
            }
            pendingSends.clear();
        }
        try {
            for (Map.Entry<nChannel, Vector<nConsumeEvent>> b : byChannel.entrySet()) {
                nTransaction tx = nTransactionFactory.create(new nTransactionAttributes(b.getKey(), 0L));
                tx.publish(b.getValue());
                tx.commit();
            }
        } catch (nBaseClientException ex) {
            rollbackReceived();
            TransactionRolledBackException t = new TransactionRolledBackException("Commit failed: " + ex);
            t.setLinkedException(ex);
            throw t;
        }
        List<nConsumeEvent> es;
        synchronized (unacked) {
            es = new ArrayList<nConsumeEvent>(unacked);
            unacked.clear();
        }
        for (nConsumeEvent e : es) {
            ack(e);
        }
    }

    public void rollback() throws JMSException {
        check();
        if (!transacted) {
            throw new IllegalStateException("Session is not transacted");
        }
        synchronized (pendingSends) {
            pendingSends.clear();
        }
        rollbackReceived();
    }

    public void recover() throws JMSException {
        check();
        if (transacted) {
            throw new IllegalStateException("Session is transacted");
        }
        rollbackReceived();
    }

    public void close() throws JMSException {
        if (closed) {
            return;
        }
        List<MessageConsumerImpl> cs;
        synchronized (consumers) {
            cs = new ArrayList<MessageConsumerImpl>(consumers);
        }
        for (MessageConsumerImpl c : cs) {
            c.close();
        }
        synchronized (pendingSends) {
            pendingSends.clear();
        }
        rollbackReceived();
        closed = true;
        connection.sessionClosed(this);
    }

    void consumerClosed(MessageConsumerImpl c) {
        synchronized (consumers) {
            consumers.remove(c);
        }
    }

    void connectionStarted() {
        List<MessageConsumerImpl> cs;
        synchronized (consumers) {
            cs = new ArrayList<MessageConsumerImpl>(consumers);
        }
        for (MessageConsumerImpl c : cs) {
            c.connectionStarted();
        }
    }

    public boolean getTransacted() throws JMSException {
        check();
        return transacted;
    }

    public int getAcknowledgeMode() throws JMSException {
        check();
        return transacted ? SESSION_TRANSACTED : acknowledgeMode;
    }

    // ---- messages

    public Message createMessage() throws JMSException {
        check();
        return connection.newMessage(1);
    }

    public BytesMessage createBytesMessage() throws JMSException {
        check();
        return (BytesMessage) connection.newMessage(2);
    }

    public MapMessage createMapMessage() throws JMSException {
        check();
        return (MapMessage) connection.newMessage(3);
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        check();
        return (ObjectMessage) connection.newMessage(4);
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
        // Unlike the other create methods, this one and createTextMessage(String) skip check(). So
        // a closed session still makes messages here, while a JMS session throws
        // IllegalStateException once closed.
        ObjectMessage m = (ObjectMessage) connection.newMessage(4);
        m.setObject(object);
        return m;
    }

    public StreamMessage createStreamMessage() throws JMSException {
        check();
        return (StreamMessage) connection.newMessage(6);
    }

    public TextMessage createTextMessage() throws JMSException {
        check();
        return (TextMessage) connection.newMessage(5);
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        TextMessage m = (TextMessage) connection.newMessage(5);
        m.setText(text);
        return m;
    }

    // ---- destinations

    public Queue createQueue(String name) throws JMSException {
        check();
        return connection.newQueue(name);
    }

    public Topic createTopic(String name) throws JMSException {
        check();
        return connection.newTopic(name);
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException {
        // Neither this nor createTemporaryTopic calls check(), so this stub makes temporary
        // destinations on a closed session, where a JMS session throws IllegalStateException.
        return (TemporaryQueue) connection.createTemporary(true);
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        return (TemporaryTopic) connection.createTemporary(false);
    }

    // ---- producers

    /** Makes the producer object; subclasses make their own kind. */
    protected MessageProducerImpl newProducer(Destination d) throws JMSException {
        return new MessageProducerImpl(this, d);
    }

    public MessageProducer createProducer(Destination d) throws JMSException {
        check();
        if (d != null) {
            connection.channel(d);
        }
        return newProducer(d);
    }

    public QueueSender createSender(Queue q) throws JMSException {
        return (QueueSender) createProducer(q);
    }

    public TopicPublisher createPublisher(Topic t) throws JMSException {
        return (TopicPublisher) createProducer(t);
    }

    // ---- consumers

    /** Whether durable subscribers of the topic share one subscription among connections. */
    protected boolean sharesDurable(DestinationImpl topic) {
        return Constants.isEnableSharedDurable();
    }

    /** Makes the consumer object; subclasses make their own kind. */
    protected MessageConsumerImpl newConsumer(DestinationImpl d, nChannel channel, nNamedObject named,
                                              String selector) throws JMSException {
        return new MessageConsumerImpl(this, d, channel, named, selector);
    }

    private MessageConsumerImpl consumer(Destination d, String durableName, boolean shared, String selector)
            throws JMSException {
        check();
        nChannel channel = connection.channel(d);
        DestinationImpl dest = (DestinationImpl) d;
        nNamedObject named = null;
        try {
            if (dest.isQueue()) {
                named = channel.getNamedObject(channel.getChannelAttributes().getFullName());
            } else if (durableName != null) {
                String objectName = shared ? durableName : connection.getClientID() + "##" + durableName;
                named = shared || sharesDurable(dest)
                        ? channel.createSharedNamedObject(objectName, true, false, -1L)
                        : channel.createNamedObject(objectName, -1L, true, false, false);
                DURABLE_TOPICS.put(objectName, dest.name);
            }
        } catch (nBaseClientException e) {
            throw ConnectionImpl.jms("Cannot subscribe to " + dest.name, e);
        }
        MessageConsumerImpl c = newConsumer(dest, channel, named, selector);
        synchronized (consumers) {
            consumers.add(c);
        }
        c.subscribe();
        return c;
    }

    public MessageConsumer createConsumer(Destination d) throws JMSException {
        return consumer(d, null, false, null);
    }

    public MessageConsumer createConsumer(Destination d, String selector) throws JMSException {
        return consumer(d, null, false, selector);
    }

    public MessageConsumer createConsumer(Destination d, String selector, boolean noLocal) throws JMSException {
        return consumer(d, null, false, selector);
    }

    public MessageConsumer createSharedConsumer(Topic t, String name) throws JMSException {
        return consumer(t, name, true, null);
    }

    public MessageConsumer createSharedConsumer(Topic t, String name, String selector) throws JMSException {
        return consumer(t, name, true, selector);
    }

    public TopicSubscriber createDurableSubscriber(Topic t, String name) throws JMSException {
        return consumer(t, name, false, null);
    }

    public TopicSubscriber createDurableSubscriber(Topic t, String name, String selector, boolean noLocal)
            throws JMSException {
        return consumer(t, name, false, selector);
    }

    public MessageConsumer createDurableConsumer(Topic t, String name) throws JMSException {
        return consumer(t, name, false, null);
    }

    public MessageConsumer createDurableConsumer(Topic t, String name, String selector, boolean noLocal)
            throws JMSException {
        return consumer(t, name, false, selector);
    }

    public MessageConsumer createSharedDurableConsumer(Topic t, String name) throws JMSException {
        return consumer(t, name, true, null);
    }

    public MessageConsumer createSharedDurableConsumer(Topic t, String name, String selector) throws JMSException {
        return consumer(t, name, true, selector);
    }

    public QueueReceiver createReceiver(Queue q) throws JMSException {
        return consumer(q, null, false, null);
    }

    public QueueReceiver createReceiver(Queue q, String selector) throws JMSException {
        return consumer(q, null, false, selector);
    }

    public TopicSubscriber createSubscriber(Topic t) throws JMSException {
        return consumer(t, null, false, null);
    }

    public TopicSubscriber createSubscriber(Topic t, String selector, boolean noLocal) throws JMSException {
        return consumer(t, null, false, selector);
    }

    /** Deletes the durable subscription and what it still holds. */
    public void unsubscribe(String name) throws JMSException {
        check();
        // This stub deletes the subscription even while one of its consumers is still open; JMS
        // throws a JMSException in that case.
        String objectName = connection.getClientID() + "##" + name;
        String topic = DURABLE_TOPICS.get(objectName);
        if (topic == null) {
            objectName = name;
            topic = DURABLE_TOPICS.get(objectName);
        }
        if (topic == null) {
            throw new InvalidDestinationException("No durable subscription " + name);
        }
        try {
            connection.channel(connection.newTopic(topic)).delNamedObject(objectName);
        } catch (nNameDoesNotExistException e) {
            InvalidDestinationException ide = new InvalidDestinationException("No durable subscription " + name);
            ide.setLinkedException(e);
            throw ide;
        } catch (nBaseClientException e) {
            throw ConnectionImpl.jms("Cannot unsubscribe " + name, e);
        }
        DURABLE_TOPICS.remove(objectName);
    }

    public QueueBrowser createBrowser(Queue q) throws JMSException {
        throw new JMSException("Queue browsers are not supported");
    }

    public QueueBrowser createBrowser(Queue q, String selector) throws JMSException {
        throw new JMSException("Queue browsers are not supported");
    }

    public MessageListener getMessageListener() throws JMSException {
        check();
        return null;
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        throw new JMSException("Session message listeners are not supported");
    }

    public void run() {
        throw new UnsupportedOperationException("Session message listeners are not supported");
    }

    // ---- XA

    public XAResource getXAResource() {
        return new XAResourceImpl(this);
    }

    public Session getSession() throws JMSException {
        check();
        return this;
    }

    public QueueSession getQueueSession() throws JMSException {
        check();
        return this;
    }

    public TopicSession getTopicSession() throws JMSException {
        check();
        return this;
    }

    boolean isXA() {
        return xa;
    }
}
