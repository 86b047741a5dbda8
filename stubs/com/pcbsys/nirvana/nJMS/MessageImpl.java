package com.pcbsys.nirvana.nJMS;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import com.pcbsys.nirvana.client.nConsumeEvent;

/**
 * Stand-in for the messaging client library's JMS message: JMS headers, typed properties and (in
 * the subclasses) a body. A received message acknowledges through the session it came from.
 */
public class MessageImpl implements Message, Serializable {

    private static final long serialVersionUID = 1L;

    /** Realm header message types: 1 no body, 2 bytes, 3 map, 4 object, 5 text, 6 stream. */
    static final int TYPE_MESSAGE = 1;

    String messageId;
    long timestamp;
    String correlationId;
    Destination replyTo;
    Destination destination;
    int deliveryMode = DeliveryMode.PERSISTENT;
    boolean redelivered;
    String type;
    long expiration;
    long deliveryTime;
    int priority = 4;
    LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
    transient boolean readOnlyProperties;
    transient boolean readOnlyBody;
    transient SessionImpl session;
    transient nConsumeEvent event;
    /** The id to send the message with instead of a new one, when set. */
    protected transient String messageIdHint;

    int messageType() {
        return TYPE_MESSAGE;
    }

    /** The body as bytes for the realm event. */
    byte[] bodyBytes() throws JMSException {
        return new byte[0];
    }

    /** Sets the body from the realm event's bytes. */
    void bodyFromBytes(byte[] data) throws JMSException {
    }

    void received(SessionImpl s, nConsumeEvent e) {
        session = s;
        event = e;
        readOnlyProperties = true;
        readOnlyBody = true;
    }

    void checkBodyWritable() throws MessageNotWriteableException {
        if (readOnlyBody) {
            throw new MessageNotWriteableException("Message body is read-only");
        }
    }

    void checkBodyReadable() throws javax.jms.MessageNotReadableException {
        if (!readOnlyBody) {
            throw new javax.jms.MessageNotReadableException("Message body is write-only");
        }
    }

    public String getJMSMessageID() {
        return messageId;
    }

    public void setJMSMessageID(String id) {
        messageId = id;
    }

    public long getJMSTimestamp() {
        return timestamp;
    }

    public void setJMSTimestamp(long t) {
        timestamp = t;
    }

    public byte[] getJMSCorrelationIDAsBytes() {
        return correlationId == null ? null : correlationId.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public void setJMSCorrelationIDAsBytes(byte[] id) {
        correlationId = id == null ? null : new String(id, java.nio.charset.StandardCharsets.UTF_8);
    }

    public void setJMSCorrelationID(String id) {
        correlationId = id;
    }

    public String getJMSCorrelationID() {
        return correlationId;
    }

    public Destination getJMSReplyTo() {
        return replyTo;
    }

    public void setJMSReplyTo(Destination d) {
        replyTo = d;
    }

    public Destination getJMSDestination() {
        return destination;
    }

    public void setJMSDestination(Destination d) {
        destination = d;
    }

    public int getJMSDeliveryMode() {
        return deliveryMode;
    }

    public void setJMSDeliveryMode(int mode) {
        deliveryMode = mode;
    }

    public boolean getJMSRedelivered() {
        return redelivered;
    }

    public void setJMSRedelivered(boolean r) {
        redelivered = r;
    }

    public String getJMSType() {
        return type;
    }

    public void setJMSType(String t) {
        type = t;
    }

    public long getJMSExpiration() {
        return expiration;
    }

    public void setJMSExpiration(long e) {
        expiration = e;
    }

    public long getJMSDeliveryTime() {
        return deliveryTime;
    }

    public void setJMSDeliveryTime(long t) {
        deliveryTime = t;
    }

    public int getJMSPriority() {
        return priority;
    }

    public void setJMSPriority(int p) {
        priority = p;
    }

    public void clearProperties() {
        properties.clear();
        readOnlyProperties = false;
    }

    public boolean propertyExists(String name) {
        return properties.containsKey(name);
    }

    public boolean getBooleanProperty(String name) throws JMSException {
        return Convert.toBoolean(properties.get(name));
    }

    public byte getByteProperty(String name) throws JMSException {
        return Convert.toByte(properties.get(name));
    }

    public short getShortProperty(String name) throws JMSException {
        return Convert.toShort(properties.get(name));
    }

    public int getIntProperty(String name) throws JMSException {
        return Convert.toInt(properties.get(name));
    }

    public long getLongProperty(String name) throws JMSException {
        return Convert.toLong(properties.get(name));
    }

    public float getFloatProperty(String name) throws JMSException {
        return Convert.toFloat(properties.get(name));
    }

    public double getDoubleProperty(String name) throws JMSException {
        return Convert.toDouble(properties.get(name));
    }

    public String getStringProperty(String name) throws JMSException {
        Object v = properties.get(name);
        if (v instanceof byte[]) {
            throw new MessageFormatException("Property " + name + " is bytes");
        }
        return v == null ? null : v.toString();
    }

    public Object getObjectProperty(String name) {
        return properties.get(name);
    }

    public Enumeration<?> getPropertyNames() {
        return Collections.enumeration(properties.keySet());
    }

    private void put(String name, Object value) throws JMSException {
        if (readOnlyProperties) {
            throw new MessageNotWriteableException("Message properties are read-only");
        }
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("A property needs a name");
        }
        properties.put(name, value);
    }

    public void setBooleanProperty(String name, boolean v) throws JMSException {
        put(name, v);
    }

    public void setByteProperty(String name, byte v) throws JMSException {
        put(name, v);
    }

    public void setShortProperty(String name, short v) throws JMSException {
        put(name, v);
    }

    public void setIntProperty(String name, int v) throws JMSException {
        put(name, v);
    }

    public void setLongProperty(String name, long v) throws JMSException {
        put(name, v);
    }

    public void setFloatProperty(String name, float v) throws JMSException {
        put(name, v);
    }

    public void setDoubleProperty(String name, double v) throws JMSException {
        put(name, v);
    }

    public void setStringProperty(String name, String v) throws JMSException {
        put(name, v);
    }

    public void setObjectProperty(String name, Object v) throws JMSException {
        // Any Number passes this check, so BigInteger or BigDecimal are kept. JMS allows only the
        // boxed primitives and String and throws MessageFormatException for other types.
        if (v != null && !(v instanceof String || v instanceof Number || v instanceof Boolean
                || v instanceof Character)) {
            throw new MessageFormatException("Not a property type: " + v.getClass().getName());
        }
        put(name, v);
    }

    /** Acknowledges this message alone. */
    protected void acknowledgeThis() throws JMSException {
        if (session != null) {
            session.acknowledgeOne(event);
        }
    }

    /** Acknowledges every message its session has received and not yet acknowledged. */
    public void acknowledge() throws JMSException {
        if (session != null) {
            session.acknowledgeAll();
        }
    }

    public void clearBody() throws JMSException {
        readOnlyBody = false;
    }

    @SuppressWarnings("unchecked")
    public <T> T getBody(Class<T> c) throws JMSException {
        Object body = bodyObject();
        if (body == null) {
            return null;
        }
        if (!c.isInstance(body)) {
            throw new MessageFormatException("Body is not a " + c.getName());
        }
        return (T) body;
    }

    @SuppressWarnings("rawtypes")
    public boolean isBodyAssignableTo(Class c) throws JMSException {
        Object body = bodyObject();
        return body == null || c.isInstance(body);
    }

    Object bodyObject() throws JMSException {
        return null;
    }

    Map<String, Object> properties() {
        return properties;
    }
}
