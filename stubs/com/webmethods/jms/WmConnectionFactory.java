package com.webmethods.jms;

import java.util.List;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

/**
 * Stand-in for the JMS provider's WmConnectionFactory: connection settings of a Broker style
 * connection (host, broker name, client group, application, SSL stores) and of a cluster of such
 * brokers. Connections go to the in-process realm named by host and broker name.
 */
public interface WmConnectionFactory extends QueueConnectionFactory, TopicConnectionFactory {

    String getBrokerHost();

    void setBrokerHost(String host);

    String getBrokerName();

    void setBrokerName(String name);

    /** Comma separated "host" or "name@host" entries; more than one makes a cluster factory. */
    void setBrokerList(String list);

    List<String> getBrokerCluster();

    String getClientGroup();

    void setClientGroup(String group);

    String getApplication();

    boolean getSSLEncrypted();

    void setSSLEncrypted(boolean encrypted);

    String getSSLKeystore();

    void setSSLKeystore(String keystore);

    String getSSLKeystoreType();

    void setSSLKeystoreType(String type);

    String getSSLTruststore();

    void setSSLTruststore(String truststore);

    String getSSLTruststoreType();

    void setSSLTruststoreType(String type);

    boolean isClusterFactory();

    boolean isCompositeClusterFactory();

    int getClusterPolicy();

    boolean getClusterPolicyOverride();

    int getMultiSendCount();
}
