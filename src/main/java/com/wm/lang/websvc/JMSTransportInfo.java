package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The JMS transport of a SOAP over JMS endpoint, as its URI gives it:
 * <code>jms:VARIANT:DESTINATION?param=value&amp;...</code>, where the variant is
 * <code>jndi</code> (the destination is looked up through JNDI) or <code>queue</code> /
 * <code>topic</code> (through a JMS connection alias). The parameters name the connection
 * factory, JNDI settings, message properties, reply destination and target service.
 */
public class JMSTransportInfo
{
    protected String lookupVariant;
    protected String destinationName;
    protected String jmsConnectionAliasName;
    protected String wsendpointName;
    protected String jndiConnectionFactoryName;
    protected String jndiInitialContextFactory;
    protected String jndiURL;
    protected HashMap<String, String> otherJndiProperties;
    protected String deliveryMode;
    protected String timeToLive;
    protected String priority;
    protected String replyToName;
    protected String topicReplyToName;
    protected String targetService;
    protected String soapAction;
    protected String jmsType;
    protected String waitTime;

    public JMSTransportInfo()
    {
    }

    /**
     * Throws IllegalArgumentException when the URI does not start with "jms:" or has no lookup
     * variant.
     */
    public JMSTransportInfo(String uri) throws Exception
    {
        parse(uri);
    }

    private void parse(String uri) throws Exception
    {
        // The prefix check is case-sensitive, so "JMS:" is rejected.
        if (uri == null || !uri.startsWith("jms:"))
            throw new IllegalArgumentException("Not a JMS URI: " + uri);
        String rest = uri.substring(4);
        String query = null;
        // The query starts at the first '?', so a '?' in the destination must be encoded.
        int q = rest.indexOf('?');
        if (q >= 0) {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        // For example, "jms:jndi:dynamicQueues/a?priority=4" gives variant "jndi", destination
        // "dynamicQueues/a" and priority "4".
        int colon = rest.indexOf(':');
        if (colon < 0)
            throw new IllegalArgumentException("JMS URI has no lookup variant: " + uri);
        lookupVariant = rest.substring(0, colon);
        // URL decoding also turns '+' into a space.
        destinationName = decode(rest.substring(colon + 1));
        if (query == null)
            return;
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            // A pair with no '=' or with an empty name is skipped. An empty value is kept.
            if (eq <= 0)
                continue;
            String k = decode(pairs[i].substring(0, eq));
            String v = decode(pairs[i].substring(eq + 1));
            // A later pair with the same name overrides an earlier one. Names not listed here and
            // not starting with "jndi-" are dropped. soapAction and jmsType never come from the
            // URI; only the setters set them.
            if (k.equals("jndiConnectionFactoryName")) jndiConnectionFactoryName = v;
            else if (k.equals("jndiInitialContextFactory")) jndiInitialContextFactory = v;
            else if (k.equals("jndiURL")) jndiURL = v;
            else if (k.equals("deliveryMode")) deliveryMode = v;
            else if (k.equals("timeToLive")) timeToLive = v;
            else if (k.equals("priority")) priority = v;
            else if (k.equals("replyToName")) replyToName = v;
            else if (k.equals("topicReplyToName")) topicReplyToName = v;
            else if (k.equals("targetService")) targetService = v;
            else if (k.equals("wm-wsendpointalias")) wsendpointName = v;
            else if (k.equals("wm-jmsconnectionalias")) jmsConnectionAliasName = v;
            else if (k.equals("wm-timeout")) waitTime = v;
            else if (k.startsWith("jndi-")) {
                // Keys keep their "jndi-" prefix; getJndiProperties strips it.
                if (otherJndiProperties == null)
                    otherJndiProperties = new HashMap<String, String>();
                otherJndiProperties.put(k, v);
            }
        }
    }

    private static String decode(String s)
    {
        try {
            // Every Java platform supports UTF-8, so the fallback that returns s unchanged is not
            // reached.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Spaces are encoded as '+', which decode turns back into spaces.
     */
    private static String encode(String s)
    {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public String getLookupVariant() { return lookupVariant; }
    public void setLookupVariant(String v) { lookupVariant = v; }
    public String getDestinationName() { return destinationName; }
    public String getJmsConnectionAliasName() { return jmsConnectionAliasName; }
    public void setJmsConnectionAliasName(String v) { jmsConnectionAliasName = v; }
    public String getWSEndpointName() { return wsendpointName; }
    public String getJndiConnectionFactoryName() { return jndiConnectionFactoryName; }
    public void setJndiConnectionFactoryName(String v) { jndiConnectionFactoryName = v; }
    public String getJndiInitialContextFactory() { return jndiInitialContextFactory; }
    public void setJndiInitialContextFactory(String v) { jndiInitialContextFactory = v; }
    public String getJndiURL() { return jndiURL; }
    public void setJndiURL(String v) { jndiURL = v; }
    public String getDeliveryMode() { return deliveryMode; }
    public void setDeliveryMode(String v) { deliveryMode = v; }
    public String getTimeToLive() { return timeToLive; }
    public void setTimeToLive(String v) { timeToLive = v; }
    public String getPriority() { return priority; }
    public void setPriority(String v) { priority = v; }
    public String getTarget() { return targetService; }
    public void setTarget(String v) { targetService = v; }
    public String getSoapAction() { return soapAction; }
    public void setSoapAction(String v) { soapAction = v; }
    public String getJmsType() { return jmsType; }
    public void setJmsType(String v) { jmsType = v; }
    public String getWaitTime() { return waitTime; }
    public void setWaitTime(String v) { waitTime = v; }

    /** Replies go to this queue. */
    public void setReplyToName(String v)
    {
        // Each reply setter clears the other. Parsing a URI can still set both.
        replyToName = v;
        topicReplyToName = null;
    }

    /** Replies go to this topic. */
    public void setTopicReplyToName(String v)
    {
        topicReplyToName = v;
        replyToName = null;
    }

    /** The queue or topic replies go to; null when none is set. */
    public String getReplyToDestinationName()
    {
        // When both are set, the topic wins.
        return topicReplyToName != null ? topicReplyToName : replyToName;
    }

    /** 1 when replies go to a topic, 0 for a queue. */
    public int getReplyToDestinationTypeAsInt()
    {
        // Follows the same rule as getReplyToDestinationName, so the two always agree.
        return topicReplyToName != null ? 1 : 0;
    }

    /** The JNDI environment: initial context factory, provider URL and the other properties. */
    public Properties getJndiProperties()
    {
        // These are the standard JNDI names for the initial context factory and the provider URL.
        Properties p = new Properties();
        if (jndiInitialContextFactory != null)
            p.setProperty("java.naming.factory.initial", jndiInitialContextFactory);
        if (jndiURL != null)
            p.setProperty("java.naming.provider.url", jndiURL);
        if (otherJndiProperties != null)
            for (Map.Entry<String, String> e : otherJndiProperties.entrySet()) {
                // Strips the 5-character prefix: "jndi-java.naming.security.principal" becomes
                // "java.naming.security.principal". These are set last, so they can override the
                // two above.
                String k = e.getKey().startsWith("jndi-") ? e.getKey().substring(5) : e.getKey();
                p.setProperty(k, e.getValue());
            }
        return p;
    }

    /** The settings as IData, one key per URI part and parameter. */
    public IData getSettingsAsData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        // Includes every parameter group. Keys are the URI parameter names, with "jndi-" keys left
        // as they are.
        Map<String, String> m = params(true, true, true, true, true, true);
        c.insertAfter("lookupVariant", lookupVariant);
        c.insertAfter("destinationName", destinationName);
        for (Map.Entry<String, String> e : m.entrySet())
            c.insertAfter(e.getKey(), e.getValue());
        c.destroy();
        return d;
    }

    private Map<String, String> params(boolean cf, boolean jndi, boolean alias, boolean msg, boolean target, boolean other)
    {
        // The URI lists parameters in the order of the puts below, not the order they were parsed
        // in. The "jndi-" entries follow HashMap order.
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (cf && jndiConnectionFactoryName != null) m.put("jndiConnectionFactoryName", jndiConnectionFactoryName);
        if (jndi && jndiInitialContextFactory != null) m.put("jndiInitialContextFactory", jndiInitialContextFactory);
        if (jndi && jndiURL != null) m.put("jndiURL", jndiURL);
        if (alias && jmsConnectionAliasName != null) m.put("wm-jmsconnectionalias", jmsConnectionAliasName);
        if (alias && wsendpointName != null) m.put("wm-wsendpointalias", wsendpointName);
        if (msg && deliveryMode != null) m.put("deliveryMode", deliveryMode);
        if (msg && timeToLive != null) m.put("timeToLive", timeToLive);
        if (msg && priority != null) m.put("priority", priority);
        if (msg && replyToName != null) m.put("replyToName", replyToName);
        if (msg && topicReplyToName != null) m.put("topicReplyToName", topicReplyToName);
        if (target && targetService != null) m.put("targetService", targetService);
        if (other && waitTime != null) m.put("wm-timeout", waitTime);
        // The "jndi-" keys keep their prefix, so they parse back the same way.
        if (other && otherJndiProperties != null) m.putAll(otherJndiProperties);
        return m;
    }

    public String getURI(boolean includeConnFactoryName, boolean includeJNDIParams, boolean includeJMSConAliasName,
                         boolean includeMessageProperties) throws Exception
    {
        // This form always includes the target service and the other properties.
        return getURI(includeConnFactoryName, includeJNDIParams, includeJMSConAliasName, includeMessageProperties, true, true);
    }

    public String getURI(boolean includeConnFactoryName, boolean includeJNDIParams, boolean includeJMSConAliasName,
                         boolean includeMessageProperties, boolean includeTargetService, boolean includeOtherProperties) throws Exception
    {
        // A missing variant is written as "queue". A null destination gives "jms:queue:".
        StringBuilder sb = new StringBuilder("jms:").append(lookupVariant == null ? "queue" : lookupVariant).append(':');
        if (destinationName != null)
            sb.append(encode(destinationName));
        Map<String, String> m = params(includeConnFactoryName, includeJNDIParams, includeJMSConAliasName,
            includeMessageProperties, includeTargetService, includeOtherProperties);
        // The first parameter follows '?' and the rest follow '&'. With no parameters there is no
        // '?'.
        char sep = '?';
        for (Map.Entry<String, String> e : m.entrySet()) {
            sb.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            sep = '&';
        }
        return sb.toString();
    }

    public String toString()
    {
        try {
            // Gives the full URI, or Object's string if building it fails.
            return getURI(true, true, true, true, true, true);
        } catch (Exception e) {
            return super.toString();
        }
    }
}
