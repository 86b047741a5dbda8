/*
 * Lets a class wrap a JMS Session and change only the calls it needs to, by overriding them. Each
 * method below forwards its call unchanged to the wrapped session held in _session, so the
 * decorator's results and exceptions are those of that session. The class is abstract, so it is
 * used only through subclasses, such as the transacted session in this package, which add
 * behaviour around the forwarded calls.
 */
package com.wm.app.b2b.server.jms;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public abstract class SessionDecorator implements Session {
    /**
     * The wrapped session that receives every forwarded call. It is protected so subclasses can
     * reach the underlying session directly and skip their own overrides.
     */
    protected Session _session;

    /**
     * No null check is made, so a null session is only noticed when the first forwarded call
     * throws a NullPointerException.
     */
    public SessionDecorator(Session session) {
        _session = session;
    }

    public BytesMessage createBytesMessage() throws JMSException {
        return _session.createBytesMessage();
    }

    public MapMessage createMapMessage() throws JMSException {
        return _session.createMapMessage();
    }

    public Message createMessage() throws JMSException {
        return _session.createMessage();
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        return _session.createObjectMessage();
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
        return _session.createObjectMessage(object);
    }

    public StreamMessage createStreamMessage() throws JMSException {
        return _session.createStreamMessage();
    }

    public TextMessage createTextMessage() throws JMSException {
        return _session.createTextMessage();
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        return _session.createTextMessage(text);
    }

    public boolean getTransacted() throws JMSException {
        return _session.getTransacted();
    }

    public int getAcknowledgeMode() throws JMSException {
        return _session.getAcknowledgeMode();
    }

    /**
     * Commit and rollback act on the wrapped session. Under the JMS contract these throw when the
     * session is not transacted.
     */
    public void commit() throws JMSException {
        _session.commit();
    }

    public void rollback() throws JMSException {
        _session.rollback();
    }

    /**
     * Closing the wrapped session ends its producers, consumers and any listener, so later calls
     * through this decorator fail.
     */
    public void close() throws JMSException {
        _session.close();
    }

    public void recover() throws JMSException {
        _session.recover();
    }

    public MessageListener getMessageListener() throws JMSException {
        return _session.getMessageListener();
    }

    /**
     * Installs the listener on the wrapped session itself, so the listener's messages come from
     * the underlying provider.
     */
    public void setMessageListener(MessageListener listener) throws JMSException {
        _session.setMessageListener(listener);
    }

    public void run() {
        _session.run();
    }

    public MessageProducer createProducer(Destination destination) throws JMSException {
        return _session.createProducer(destination);
    }

    public MessageConsumer createConsumer(Destination destination) throws JMSException {
        return _session.createConsumer(destination);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
        return _session.createConsumer(destination, messageSelector);
    }

    /**
     * The noLocal flag is passed through, so the provider decides whether messages sent on this
     * session's own connection are delivered.
     */
    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException {
        return _session.createConsumer(destination, messageSelector, noLocal);
    }

    public Queue createQueue(String queueName) throws JMSException {
        return _session.createQueue(queueName);
    }

    public Topic createTopic(String topicName) throws JMSException {
        return _session.createTopic(topicName);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        return _session.createDurableSubscriber(topic, name);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
        return _session.createDurableSubscriber(topic, name, messageSelector, noLocal);
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        return _session.createBrowser(queue);
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        return _session.createBrowser(queue, messageSelector);
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException {
        return _session.createTemporaryQueue();
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        return _session.createTemporaryTopic();
    }

    /**
     * Removes a durable subscription by name on the wrapped session.
     */
    public void unsubscribe(String name) throws JMSException {
        _session.unsubscribe(name);

    }
}
