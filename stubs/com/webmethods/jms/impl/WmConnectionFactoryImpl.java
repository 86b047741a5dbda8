package com.webmethods.jms.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.jms.JMSException;

import com.pcbsys.nirvana.nJMS.ConnectionFactoryImpl;
import com.pcbsys.nirvana.nJMS.ConnectionImpl;
import com.webmethods.jms.WmConnectionFactory;
import com.webmethods.jms.loadbalance.connection.WmClusterConnectionImpl;

/**
 * Stand-in for the JMS provider's connection factory: Broker style settings over the in-process
 * realm (see ConnectionFactoryImpl). A broker is the realm named "host/brokerName"; a broker list
 * of more than one entry ("name@host" or "host") makes a cluster factory whose connections hold
 * one connection per broker.
 */
public class WmConnectionFactoryImpl extends ConnectionFactoryImpl implements WmConnectionFactory {

    private static final long serialVersionUID = 1L;

    private String brokerHost = "localhost";
    private String brokerName = "";
    private String clientGroup = "JMSClient";
    private String application = "JMS";
    private List<String> brokerList = new ArrayList<String>();
    private boolean sslEncrypted;
    private String sslKeystore;
    private String sslKeystoreType;
    private String sslTruststore;
    private String sslTruststoreType;
    private int clusterPolicy;
    private boolean clusterPolicyOverride;
    private int multiSendCount;
    private long clusterRefreshInterval = 60000;

    public WmConnectionFactoryImpl() {
        super(null);
    }

    /** The realm of a broker: "host/brokerName". */
    static String realmOf(String host, String name) {
        return (host == null ? "localhost" : host) + "/" + (name == null ? "" : name);
    }

    @Override
    protected String getRealmDetails() {
        return realmOf(brokerHost, brokerName);
    }

    @Override
    protected ConnectionImpl newConnection(String user, String password) throws JMSException {
        if (isClusterFactory()) {
            return new WmClusterConnectionImpl(this, brokerList, user);
        }
        return new WmConnectionImpl(this, brokerHost, brokerName, user);
    }

    public String getBrokerHost() {
        return brokerHost;
    }

    public void setBrokerHost(String host) {
        brokerHost = host;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String name) {
        brokerName = name;
    }

    public void setBrokerList(String list) {
        brokerList = new ArrayList<String>();
        if (list != null) {
            for (String b : list.split(",")) {
                if (b.trim().length() > 0) {
                    brokerList.add(b.trim());
                }
            }
        }
    }

    public List<String> getBrokerCluster() {
        return Collections.unmodifiableList(brokerList);
    }

    public String getClientGroup() {
        return clientGroup;
    }

    public void setClientGroup(String group) {
        clientGroup = group;
    }

    public String getApplication() {
        return application;
    }

    public boolean getSSLEncrypted() {
        return sslEncrypted;
    }

    public void setSSLEncrypted(boolean encrypted) {
        sslEncrypted = encrypted;
    }

    public String getSSLKeystore() {
        return sslKeystore;
    }

    public void setSSLKeystore(String keystore) {
        sslKeystore = keystore;
    }

    public String getSSLKeystoreType() {
        return sslKeystoreType;
    }

    public void setSSLKeystoreType(String type) {
        sslKeystoreType = type;
    }

    public String getSSLTruststore() {
        return sslTruststore;
    }

    public void setSSLTruststore(String truststore) {
        sslTruststore = truststore;
    }

    public String getSSLTruststoreType() {
        return sslTruststoreType;
    }

    public void setSSLTruststoreType(String type) {
        sslTruststoreType = type;
    }

    public boolean isClusterFactory() {
        return brokerList.size() > 1;
    }

    public boolean isCompositeClusterFactory() {
        return false;
    }

    public int getClusterPolicy() {
        return clusterPolicy;
    }

    public boolean getClusterPolicyOverride() {
        return clusterPolicyOverride;
    }

    public int getMultiSendCount() {
        return multiSendCount;
    }

    /** Milliseconds between refreshes of a cluster factory's broker list. */
    public long getClusterRefreshInterval() {
        return clusterRefreshInterval;
    }

    /** Whether the other factory has the same connection settings. */
    public boolean compareConnectionFactory(WmConnectionFactoryImpl other) {
        return other != null
                && Objects.equals(brokerHost, other.brokerHost)
                && Objects.equals(brokerName, other.brokerName)
                && Objects.equals(clientGroup, other.clientGroup)
                && Objects.equals(brokerList, other.brokerList)
                && sslEncrypted == other.sslEncrypted
                && Objects.equals(sslKeystore, other.sslKeystore)
                && Objects.equals(sslTruststore, other.sslTruststore)
                && clusterPolicy == other.clusterPolicy
                && multiSendCount == other.multiSendCount;
    }

    @Override
    public String toString() {
        return "WmConnectionFactory[" + (isClusterFactory() ? brokerList.toString() : brokerName + "@" + brokerHost)
                + ", clientGroup=" + clientGroup + "]";
    }
}
