package com.pcbsys.nirvana.nJMS;

import java.util.UUID;

import javax.jms.CompletionListener;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * Stand-in for the messaging client library's JMS message producer: stamps the JMS headers and
 * publishes the message as a realm event on its destination's channel or queue.
 */
public class MessageProducerImpl implements QueueSender, TopicPublisher {

    protected final SessionImpl session;
    private final Destination destination;
    private boolean disableMessageId;
    private boolean disableTimestamp;
    private int deliveryMode = DeliveryMode.PERSISTENT;
    private int priority = Message.DEFAULT_PRIORITY;
    private long timeToLive;
    private long deliveryDelay;
    private boolean closed;

    protected MessageProducerImpl(SessionImpl session, Destination destination) {
        this.session = session;
        this.destination = destination;
    }

    private void check() throws JMSException {
        if (closed) {
            throw new IllegalStateException("Producer is closed");
        }
        session.check();
    }

    public void setDisableMessageID(boolean b) throws JMSException {
        check();
        disableMessageId = b;
    }

    public boolean getDisableMessageID() throws JMSException {
        check();
        return disableMessageId;
    }

    public void setDisableMessageTimestamp(boolean b) throws JMSException {
        check();
        disableTimestamp = b;
    }

    public boolean getDisableMessageTimestamp() throws JMSException {
        check();
        return disableTimestamp;
    }

    public void setDeliveryMode(int mode) throws JMSException {
        check();
        deliveryMode = mode;
    }

    public int getDeliveryMode() throws JMSException {
        check();
        return deliveryMode;
    }

    public void setPriority(int p) throws JMSException {
        check();
        priority = p;
    }

    public int getPriority() throws JMSException {
        check();
        return priority;
    }

    public void setTimeToLive(long ttl) throws JMSException {
        check();
        timeToLive = ttl;
    }

    public long getTimeToLive() throws JMSException {
        check();
        return timeToLive;
    }

    public void setDeliveryDelay(long delay) throws JMSException {
        check();
        deliveryDelay = delay;
    }

    public long getDeliveryDelay() throws JMSException {
        check();
        return deliveryDelay;
    }

    public Destination getDestination() throws JMSException {
        check();
        return destination;
    }

    public Queue getQueue() throws JMSException {
        return (Queue) getDestination();
    }

    public Topic getTopic() throws JMSException {
        return (Topic) getDestination();
    }

    public void close() {
        closed = true;
    }

    /** The message id given to the next message sent; subclasses may choose it. */
    protected String nextMessageId(MessageImpl m) {
        return m.messageIdHint != null ? m.messageIdHint : "ID:" + UUID.randomUUID();
    }

    /** Stamps the headers and sends one message. */
    protected void sendOne(Destination d, Message message, int mode, int prio, long ttl) throws JMSException {
        check();
        if (d == null) {
            throw new InvalidDestinationException("No destination");
        }
        if (!(message instanceof MessageImpl)) {
            throw new MessageFormatException("Only messages of this provider can be sent");
        }
        MessageImpl m = (MessageImpl) message;
        long now = System.currentTimeMillis();
        m.destination = d;
        m.deliveryMode = mode;
        m.priority = prio;
        m.timestamp = disableTimestamp ? 0 : now;
        m.expiration = ttl > 0 ? now + ttl : 0;
        m.deliveryTime = now + deliveryDelay;
        m.messageId = disableMessageId ? null : nextMessageId(m);
        session.send(session.connection().channel(d), Codec.encode(m));
    }

    public void send(Message message) throws JMSException {
        // With no destination set at creation this throws InvalidDestinationException, where JMS
        // throws UnsupportedOperationException.
        sendOne(destination, message, deliveryMode, priority, timeToLive);
    }

    public void send(Message message, int mode, int prio, long ttl) throws JMSException {
        sendOne(destination, message, mode, prio, ttl);
    }

    public void send(Destination d, Message message) throws JMSException {
        // Unlike JMS, a producer created with a destination does not throw
        // UnsupportedOperationException here.
        sendOne(d, message, deliveryMode, priority, timeToLive);
    }

    public void send(Destination d, Message message, int mode, int prio, long ttl) throws JMSException {
        sendOne(d, message, mode, prio, ttl);
    }

    public void send(Queue q, Message message) throws JMSException {
        sendOne(q, message, deliveryMode, priority, timeToLive);
    }

    public void send(Queue q, Message message, int mode, int prio, long ttl) throws JMSException {
        sendOne(q, message, mode, prio, ttl);
    }

    public void publish(Message message) throws JMSException {
        sendOne(destination, message, deliveryMode, priority, timeToLive);
    }

    public void publish(Message message, int mode, int prio, long ttl) throws JMSException {
        sendOne(destination, message, mode, prio, ttl);
    }

    public void publish(Topic t, Message message) throws JMSException {
        sendOne(t, message, deliveryMode, priority, timeToLive);
    }

    public void publish(Topic t, Message message, int mode, int prio, long ttl) throws JMSException {
        sendOne(t, message, mode, prio, ttl);
    }

    private void complete(CompletionListener listener, Message message, JMSException failure) {
        if (failure == null) {
            listener.onCompletion(message);
        } else {
            listener.onException(message, failure);
        }
    }

    public void send(Message message, CompletionListener listener) throws JMSException {
        send(destination, message, deliveryMode, priority, timeToLive, listener);
    }

    public void send(Message message, int mode, int prio, long ttl, CompletionListener listener)
            throws JMSException {
        send(destination, message, mode, prio, ttl, listener);
    }

    public void send(Destination d, Message message, CompletionListener listener) throws JMSException {
        send(d, message, deliveryMode, priority, timeToLive, listener);
    }

    /** Sends at once and then tells the listener. */
    public void send(Destination d, Message message, int mode, int prio, long ttl, CompletionListener listener)
            throws JMSException {
        JMSException failure = null;
        try {
            sendOne(d, message, mode, prio, ttl);
        } catch (JMSException e) {
            failure = e;
        }
        complete(listener, message, failure);
    }
}
