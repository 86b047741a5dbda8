package com.pcbsys.nirvana.nJMS;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAJMSContext;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

/**
 * Stand-in for the messaging client library's JMS connection factory: makes JMS connections to
 * the in-process realm at the given realm address, with the reconnect settings kept on the
 * connections (the realm in this JVM never drops them). The JMS 2.0 simplified API (JMSContext)
 * is not offered.
 */
public class ConnectionFactoryImpl implements ConnectionFactory, QueueConnectionFactory, TopicConnectionFactory,
        XAConnectionFactory, XAQueueConnectionFactory, XATopicConnectionFactory, Serializable {

    private static final long serialVersionUID = 1L;

    private String realmDetails;
    private int maxReconAttempts = -1;
    private boolean conxExceptionOnFailure;
    private int reconnectInterval;

    public ConnectionFactoryImpl(String realmDetails) {
        this.realmDetails = realmDetails;
    }

    /** The realm address connections go to. */
    protected String getRealmDetails() {
        return realmDetails;
    }

    public int getMaxReconAttempts() {
        return maxReconAttempts;
    }

    public void setMaxReconAttempts(int attempts) {
        maxReconAttempts = attempts;
    }

    public void setConxExceptionOnFailure(boolean b) {
        conxExceptionOnFailure = b;
    }

    public void setReconnectInterval(int millis) {
        reconnectInterval = millis;
    }

    /** Makes the connection object; subclasses make their own kind. */
    protected ConnectionImpl newConnection(String user, String password) throws JMSException {
        // The password is ignored in this stub, so no credentials are checked, whereas JMS has
        // createConnection(user, password) create the connection with that user identity.
        return new ConnectionImpl(this, getRealmDetails(), user);
    }

    public Connection createConnection() throws JMSException {
        return newConnection(null, null);
    }

    public Connection createConnection(String user, String password) throws JMSException {
        return newConnection(user, password);
    }

    public QueueConnection createQueueConnection() throws JMSException {
        return newConnection(null, null);
    }

    public QueueConnection createQueueConnection(String user, String password) throws JMSException {
        return newConnection(user, password);
    }

    public TopicConnection createTopicConnection() throws JMSException {
        return newConnection(null, null);
    }

    public TopicConnection createTopicConnection(String user, String password) throws JMSException {
        return newConnection(user, password);
    }

    public XAConnection createXAConnection() throws JMSException {
        return newConnection(null, null);
    }

    public XAConnection createXAConnection(String user, String password) throws JMSException {
        return newConnection(user, password);
    }

    public XAQueueConnection createXAQueueConnection() throws JMSException {
        return newConnection(null, null);
    }

    public XAQueueConnection createXAQueueConnection(String user, String password) throws JMSException {
        return newConnection(user, password);
    }

    public XATopicConnection createXATopicConnection() throws JMSException {
        return newConnection(null, null);
    }

    public XATopicConnection createXATopicConnection(String user, String password) throws JMSException {
        return newConnection(user, password);
    }

    public JMSContext createContext() {
        throw new JMSRuntimeException("JMSContext is not supported");
    }

    public JMSContext createContext(String user, String password) {
        throw new JMSRuntimeException("JMSContext is not supported");
    }

    public JMSContext createContext(String user, String password, int sessionMode) {
        throw new JMSRuntimeException("JMSContext is not supported");
    }

    public JMSContext createContext(int sessionMode) {
        throw new JMSRuntimeException("JMSContext is not supported");
    }

    public XAJMSContext createXAContext() {
        throw new JMSRuntimeException("JMSContext is not supported");
    }

    public XAJMSContext createXAContext(String user, String password) {
        throw new JMSRuntimeException("JMSContext is not supported");
    }
}
