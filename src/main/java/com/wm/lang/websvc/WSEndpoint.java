package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A web service endpoint alias: a named set of settings for a provider or consumer endpoint
 * (or for message addressing), with its transport (HTTP, HTTPS or JMS), its message-level
 * security, its WS-Addressing properties and its reliable messaging settings. It is read from
 * and written to IData, as the endpoint manager stores it.
 */
public class WSEndpoint
{
    /** What an alias is for. */
    public enum WSEndpointAliasType { CONSUMER, PROVIDER, MESSAGE_ADDRESSING }

    /**
     * Shorthands for the enum values, used as the aliasType default and in comparisons.
     */
    public static final WSEndpointAliasType CONSUMER = WSEndpointAliasType.CONSUMER;
    public static final WSEndpointAliasType PROVIDER = WSEndpointAliasType.PROVIDER;
    public static final WSEndpointAliasType MESSAGE_ADDRESSING = WSEndpointAliasType.MESSAGE_ADDRESSING;

    /**
     * The transport settings of an alias.
     */
    public static class TransportInfo
    {
        /** The transports an alias can use. */
        public enum TransportType { HTTP, HTTPS, JMS }

        /**
         * The subclass constructors set this after super has read it, so the subclass, not the
         * stored text, decides the type.
         */
        protected TransportType transportType;
        /**
         * Settings as entries. Keys that no getter reads are still kept and written back by
         * getAsData.
         */
        protected IData data;

        public TransportInfo(TransportType type)
        {
            transportType = type;
            data = IDataFactory.create();
        }

        public TransportInfo(IData d)
        {
            data = WSData.copy(d);
            String t = WSData.str(d, "transportType");
            // An absent transportType means HTTP. An unknown name makes valueOf throw
            // IllegalArgumentException.
            transportType = t == null ? TransportType.HTTP : TransportType.valueOf(t.toUpperCase());
        }

        public TransportType getTransportType()
        {
            return transportType;
        }

        public boolean isTransportTypeHTTP()
        {
            return transportType == TransportType.HTTP;
        }

        public boolean isTransportTypeHTTPS()
        {
            return transportType == TransportType.HTTPS;
        }

        protected String get(String key)
        {
            return WSData.str(data, key);
        }

        /**
         * A null value is stored as "" so that it clears the setting. WSData.put skips nulls and
         * would leave the old value.
         */
        protected void set(String key, String value)
        {
            WSData.put(data, key, value == null ? "" : value);
        }

        /**
         * aliasType is not used here. The field's type is written over any copied transportType
         * entry.
         */
        public IData getAsData(WSEndpointAliasType aliasType)
        {
            IData d = WSData.copy(data);
            WSData.put(d, "transportType", transportType.name());
            return d;
        }

        /** Reads the transport settings of the right kind from their IData. */
        public static TransportInfo create(IData d)
        {
            if (d == null)
                return null;
            String t = WSData.str(d, "transportType");
            // The IData's transportType picks the subclass. An absent type or HTTP gives
            // HTTPTransportInfo. An unknown name throws IllegalArgumentException, as in the
            // constructor.
            TransportType tt = t == null ? TransportType.HTTP : TransportType.valueOf(t.toUpperCase());
            switch (tt) {
            case HTTPS: return new HTTPSTransportInfo(d);
            case JMS: return new JMSEndpointInfo(d);
            default: return new HTTPTransportInfo(d);
            }
        }
    }

    /** HTTP settings: the host and port a provider is reached at, transport credentials, proxy. */
    public static class HTTPTransportInfo extends TransportInfo
    {
        public HTTPTransportInfo(IData d)
        {
            super(d);
            if (WSData.str(d, "transportType") == null)
                transportType = TransportType.HTTP;
        }

        public String getHost() { return get("host"); }
        public void setHost(String v) { set("host", v); }
        public String getPort() { return get("port"); }
        public void setPort(String v) { set("port", v); }
        public String getUser() { return get("user"); }
        public void setUser(String v) { set("user", v); }
        public String getPassword() { return get("password"); }
        public void setPassword(String v) { set("password", v); }
        public String getAuthType() { return get("authType"); }
        public void setAuthType(String v) { set("authType", v); }
        public String getProxyAlias() { return get("proxyAlias"); }
        public void setProxyAlias(String v) { set("proxyAlias", v); }
    }

    /** HTTPS settings: those of HTTP and the keystore used for the client certificate. */
    public static class HTTPSTransportInfo extends HTTPTransportInfo
    {
        public HTTPSTransportInfo(IData d)
        {
            super(d);
            // Overrides the type the HTTP constructor set, so an HTTPS object always reports
            // HTTPS.
            transportType = TransportType.HTTPS;
        }

        public String getKeyStoreAlias() { return get("keyStoreAlias"); }
        public void setKeyStoreAlias(String v) { set("keyStoreAlias", v); }
        public String getKeyAlias() { return get("keyAlias"); }
        /** The alias of the private key in the keystore: the key alias. */
        public String getPrivateKeyAlias() { return getKeyAlias(); }
        public void setKeyAlias(String v) { set("keyAlias", v); }
    }

    /**
     * JMS settings: the JMS connection alias or JNDI provider alias and connection factory,
     * the trigger a provider listens with, and where replies go.
     */
    public static class JMSEndpointInfo extends TransportInfo
    {
        public JMSEndpointInfo(IData d)
        {
            super(d);
            // JMS whatever the stored text says.
            transportType = TransportType.JMS;
        }

        /** "jndi" or "jms": how the connection is found. */
        public String getAliasType() { return get("connectionAliasType"); }
        public String getJmsConnectionAlias() { return get("jmsConnectionAlias"); }
        public String getJndiProviderAlias() { return get("jndiProviderAlias"); }
        public String getConnectionFactoryName() { return get("connectionFactoryName"); }
        public String getJmsTriggerName() { return get("jmsTriggerName"); }
        public String getReplyToName() { return get("replyToName"); }
        public String getReplyToType() { return get("replyToType"); }
        public String getDeliveryMode() { return get("deliveryMode"); }
        public String getPriority() { return get("priority"); }
        public String getTimeToLive() { return get("timeToLive"); }

        /** Keeps the settings of the trigger that serves this provider endpoint. */
        public void setEndpointTriggerData(IData triggerData)
        {
            // Stored as a nested IData. A null triggerData is not stored and leaves any earlier
            // one in place. The trigger's node_nsName, when present, also becomes jmsTriggerName.
            WSData.put(data, "endpointTriggerData", triggerData);
            String name = WSData.str(triggerData, "node_nsName");
            if (name != null)
                set("jmsTriggerName", name);
        }

        public IData getEndpointTriggerData()
        {
            return WSData.data(data, "endpointTriggerData");
        }
    }

    /** Message-level security settings: credentials, keystores, partner certificate, Kerberos. */
    public static class MessageInfo
    {
        private final IData data;

        public MessageInfo(IData d, WSEndpointAliasType aliasType)
        {
            // aliasType is not used. The settings are a copy of d.
            data = WSData.copy(d);
        }

        private String get(String k) { return WSData.str(data, k); }
        /**
         * Null becomes "", as in TransportInfo.set, so setting null clears the value.
         */
        private void set(String k, String v) { WSData.put(data, k, v == null ? "" : v); }

        public String getUser() { return get("user"); }
        public void setUser(String v) { set("user", v); }
        public String getPassword() { return get("password"); }
        public void setPassword(String v) { set("password", v); }
        public String getPartnerPublicKeyFileName() { return get("partnerCertificate"); }
        public void setPartnerPublicKeyFileName(String v) { set("partnerCertificate", v); }
        public String getKeyStoreAlias() { return get("keyStoreAlias"); }
        public String getTrustStoreAlias() { return get("trustStoreAlias"); }
        public String getJaasContext() { return get("jaasContext"); }
        public String getClientPrincipal() { return get("clientPrincipal"); }
        public String getClientPrincipalPwd() { return get("clientPassword"); }
        public void setClientPrincipalPwd(String v) { set("clientPassword", v); }
        public String getServicePrincipalName() { return get("servicePrincipalName"); }
        public String getServicePrincipalNameForm() { return get("servicePrincipalNameForm"); }

        /**
         * Every key of krb is copied in, replacing settings with the same name. Null values are
         * skipped by WSData.put, so they do not clear anything.
         */
        public void setKerberosSettings(IData krb)
        {
            if (krb == null)
                return;
            com.wm.data.IDataCursor c = krb.getCursor();
            while (c.next())
                WSData.put(data, c.getKey(), c.getValue());
            c.destroy();
        }

        public IData getAsData(WSEndpointAliasType aliasType)
        {
            return WSData.copy(data);
        }

        /** True when none of the message settings has a value. */
        public boolean isEmpty()
        {
            if (data == null)
                return true;
            com.wm.data.IDataCursor c = data.getCursor();
            try {
                while (c.next()) {
                    Object v = c.getValue();
                    // Blank or whitespace-only strings count as empty. Any non-string value, e.g.
                    // a nested IData, counts as a setting.
                    if (v != null && !(v instanceof String && ((String) v).trim().length() == 0))
                        return false;
                }
            } finally {
                c.destroy();
            }
            return true;
        }
    }

    /** WS-Addressing settings: the to, from, reply-to and fault-to references. */
    public static class MessageAddressingProperties
    {
        private EndpointReference to;
        private EndpointReference from;
        private EndpointReference replyTo;
        private EndpointReference faultTo;
        /**
         * Not read from or written to IData. It is set only through setResponseToMap.
         */
        private Map<String, WSEndpoint> responseToMap;
        private String mustUnderstand;
        private String soapRole;

        /**
         * aliasType is ignored.
         */
        public MessageAddressingProperties(IData d, WSEndpointAliasType aliasType)
        {
            this(d);
        }

        public MessageAddressingProperties(IData d)
        {
            mustUnderstand = WSData.str(d, "mustUnderstand");
            soapRole = WSData.str(d, "role");
            IData x;
            // Each reference is built only when its key holds an IData. Otherwise its getter
            // returns null.
            if ((x = WSData.data(d, "to")) != null) to = new EndpointReference(x);
            if ((x = WSData.data(d, "from")) != null) from = new EndpointReference(x);
            if ((x = WSData.data(d, "replyTo")) != null) replyTo = new EndpointReference(x);
            if ((x = WSData.data(d, "faultTo")) != null) faultTo = new EndpointReference(x);
        }

        /** Whether the addressing headers are to be understood ("true"/"false"); null when unset. */
        public String getMustUnderstand() { return mustUnderstand; }
        /** The SOAP role (actor) the addressing headers are meant for; null when unset. */
        public String getSOAPRole() { return soapRole; }
        public EndpointReference getTo() { return to; }
        public EndpointReference getFrom() { return from; }
        public EndpointReference getReplyTo() { return replyTo; }
        public EndpointReference getFaultTo() { return faultTo; }

        /** The message addressing aliases to use for responses, by response address. */
        public Map<String, WSEndpoint> getResponseToMap()
        {
            return responseToMap;
        }

        public void setResponseToMap(Map<String, WSEndpoint> m)
        {
            // Copied so later changes to the caller's map do not reach these properties.
            responseToMap = m == null ? null : new LinkedHashMap<String, WSEndpoint>(m);
        }

        public IData getAsData()
        {
            IData d = IDataFactory.create();
            // A null mustUnderstand or role is left out.
            WSData.put(d, "mustUnderstand", mustUnderstand);
            WSData.put(d, "role", soapRole);
            if (to != null) WSData.put(d, "to", to.getAsData());
            if (from != null) WSData.put(d, "from", from.getAsData());
            if (replyTo != null) WSData.put(d, "replyTo", replyTo.getAsData());
            if (faultTo != null) WSData.put(d, "faultTo", faultTo.getAsData());
            return d;
        }
    }

    private String aliasName;
    private WSEndpointAliasType aliasType;
    private String description;
    private String executeACL;
    private TransportInfo transportInfo;
    private MessageInfo messageInfo;
    private MessageAddressingProperties messageAddressingProperties;
    private ReliableMessagingConfiguration rmConfig;

    /**
     * Only the name, type and transport are set. Message, addressing and reliable messaging
     * settings stay null, and so do the description and ACL.
     */
    public WSEndpoint(String aliasName, WSEndpointAliasType aliasType, TransportInfo transportInfo)
    {
        this.aliasName = aliasName;
        this.aliasType = aliasType;
        this.transportInfo = transportInfo;
    }

    /** An alias from its IData form (see getAsData). */
    public WSEndpoint(IData d) throws com.wm.util.ValidationException
    {
        aliasName = WSData.str(d, "alias");
        String t = WSData.str(d, "aliasType");
        // No aliasType means CONSUMER. The name is matched case-insensitively, and an unknown one
        // throws IllegalArgumentException.
        aliasType = t == null ? CONSUMER : WSEndpointAliasType.valueOf(t.toUpperCase());
        description = WSData.str(d, "description");
        executeACL = WSData.str(d, "executeACL");
        // Null when there is no transportInfo entry.
        transportInfo = TransportInfo.create(WSData.data(d, "transportInfo"));
        IData m = WSData.data(d, "messageInfo");
        if (m != null)
            messageInfo = new MessageInfo(m, aliasType);
        IData a = WSData.data(d, "messageAddressingProperties");
        if (a != null)
            messageAddressingProperties = new MessageAddressingProperties(a);
        IData r = WSData.data(d, "reliableMessagingProperties");
        // Starts from the defaults, so keys missing from r keep their default values. An invalid
        // value makes this constructor throw ValidationException.
        if (r != null) {
            rmConfig = new ReliableMessagingConfiguration();
            rmConfig.setIData(r);
        }
    }

    /**
     * Uses the keys WSEndpoint(IData) reads. Null parts and null strings are left out.
     */
    public IData getAsData()
    {
        IData d = IDataFactory.create();
        WSData.put(d, "alias", aliasName);
        WSData.put(d, "aliasType", aliasType.name());
        WSData.put(d, "description", description);
        WSData.put(d, "executeACL", executeACL);
        if (transportInfo != null)
            WSData.put(d, "transportInfo", transportInfo.getAsData(aliasType));
        if (messageInfo != null)
            WSData.put(d, "messageInfo", messageInfo.getAsData(aliasType));
        if (messageAddressingProperties != null)
            WSData.put(d, "messageAddressingProperties", messageAddressingProperties.getAsData());
        if (rmConfig != null)
            WSData.put(d, "reliableMessagingProperties", rmConfig.getIData());
        return d;
    }

    public String getAliasName()
    {
        return aliasName;
    }

    public WSEndpointAliasType getAliasType()
    {
        return aliasType;
    }

    public boolean isMessageAddressingAlias()
    {
        return aliasType == MESSAGE_ADDRESSING;
    }

    public String getDescription()
    {
        return description;
    }

    public String getExecuteACL()
    {
        return executeACL;
    }

    public TransportInfo getTransportInfo()
    {
        return transportInfo;
    }

    public HTTPTransportInfo getHTTPTransportInfo()
    {
        // An HTTPS alias is also an HTTPTransportInfo, so it is excluded here and returned only by
        // getHTTPSTransportInfo.
        return (transportInfo instanceof HTTPTransportInfo && !(transportInfo instanceof HTTPSTransportInfo))
            ? (HTTPTransportInfo) transportInfo : null;
    }

    public HTTPSTransportInfo getHTTPSTransportInfo()
    {
        return transportInfo instanceof HTTPSTransportInfo ? (HTTPSTransportInfo) transportInfo : null;
    }

    public JMSEndpointInfo getJMSEndpointInfo()
    {
        return transportInfo instanceof JMSEndpointInfo ? (JMSEndpointInfo) transportInfo : null;
    }

    public MessageInfo getMessageInfo()
    {
        return messageInfo;
    }

    public MessageAddressingProperties getMessageAddressingProperties()
    {
        return messageAddressingProperties;
    }

    public ReliableMessagingConfiguration getReliableMessagingConfiguration()
    {
        return rmConfig;
    }
}
