package com.webmethods.jms.admin;

import javax.jms.JMSException;

/**
 * Stand-in for the JMS provider's admin factory: opens a WmJMSAdmin on the realm of a broker for
 * a client group. The client id, SSL stores and credentials are kept with the admin (the realm in
 * this JVM checks none).
 */
public class WmJMSAdminFactory {

    public static WmJMSAdmin create(String brokerHost, String brokerName, String clientId, String clientGroup)
            throws JMSException {
        return new WmJMSAdmin(brokerHost, brokerName, clientId, clientGroup, null);
    }

    public static WmJMSAdmin create(String brokerHost, String brokerName, String clientId, String clientGroup,
                                    String user, String password) throws JMSException {
        return new WmJMSAdmin(brokerHost, brokerName, clientId, clientGroup, user);
    }

    public static WmJMSAdmin create(String brokerHost, String brokerName, String clientId, String clientGroup,
                                    String sslKeystore, String sslTruststore, boolean sslEncrypted,
                                    String user, String password) throws JMSException {
        return new WmJMSAdmin(brokerHost, brokerName, clientId, clientGroup, user);
    }
}
