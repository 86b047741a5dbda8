package com.pcbsys.nirvana.nJMS;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;

/**
 * Stand-in for the messaging client library's JMS map message; the body travels Java serialized.
 */
public class MapMessageImpl extends MessageImpl implements MapMessage {

    private static final long serialVersionUID = 1L;

    private LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

    @Override
    int messageType() {
        return 3;
    }

    @Override
    byte[] bodyBytes() throws JMSException {
        return ObjectMessageImpl.serialize(map);
    }

    @SuppressWarnings("unchecked")
    @Override
    void bodyFromBytes(byte[] data) throws JMSException {
        map = (LinkedHashMap<String, Object>) ObjectMessageImpl.deserialize(data);
    }

    @Override
    Object bodyObject() {
        return map.isEmpty() ? null : new LinkedHashMap<String, Object>(map);
    }

    @Override
    public void clearBody() throws JMSException {
        super.clearBody();
        map.clear();
    }

    private void put(String name, Object v) throws JMSException {
        checkBodyWritable();
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("A map entry needs a name");
        }
        map.put(name, v);
    }

    public boolean getBoolean(String name) throws JMSException {
        return Convert.toBoolean(map.get(name));
    }

    public byte getByte(String name) throws JMSException {
        return Convert.toByte(map.get(name));
    }

    public short getShort(String name) throws JMSException {
        return Convert.toShort(map.get(name));
    }

    public char getChar(String name) throws JMSException {
        return Convert.toChar(map.get(name));
    }

    public int getInt(String name) throws JMSException {
        return Convert.toInt(map.get(name));
    }

    public long getLong(String name) throws JMSException {
        return Convert.toLong(map.get(name));
    }

    public float getFloat(String name) throws JMSException {
        return Convert.toFloat(map.get(name));
    }

    public double getDouble(String name) throws JMSException {
        return Convert.toDouble(map.get(name));
    }

    public String getString(String name) throws JMSException {
        return Convert.toStringValue(map.get(name));
    }

    public byte[] getBytes(String name) throws JMSException {
        byte[] b = Convert.toBytes(map.get(name));
        return b == null ? null : b.clone();
    }

    public Object getObject(String name) {
        return map.get(name);
    }

    public Enumeration<String> getMapNames() {
        return Collections.enumeration(map.keySet());
    }

    public void setBoolean(String name, boolean v) throws JMSException {
        put(name, v);
    }

    public void setByte(String name, byte v) throws JMSException {
        put(name, v);
    }

    public void setShort(String name, short v) throws JMSException {
        put(name, v);
    }

    public void setChar(String name, char v) throws JMSException {
        put(name, v);
    }

    public void setInt(String name, int v) throws JMSException {
        put(name, v);
    }

    public void setLong(String name, long v) throws JMSException {
        put(name, v);
    }

    public void setFloat(String name, float v) throws JMSException {
        put(name, v);
    }

    public void setDouble(String name, double v) throws JMSException {
        put(name, v);
    }

    public void setString(String name, String v) throws JMSException {
        put(name, v);
    }

    public void setBytes(String name, byte[] v) throws JMSException {
        put(name, v == null ? null : v.clone());
    }

    public void setBytes(String name, byte[] v, int offset, int length) throws JMSException {
        byte[] b = new byte[length];
        System.arraycopy(v, offset, b, 0, length);
        put(name, b);
    }

    public void setObject(String name, Object v) throws JMSException {
        // Any Number passes this check, including BigDecimal, while JMS accepts only the boxed
        // primitives, String and byte[] and throws MessageFormatException for other types.
        if (v != null && !(v instanceof String || v instanceof Number || v instanceof Boolean
                || v instanceof Character || v instanceof byte[])) {
            throw new MessageFormatException("Not a map value type: " + v.getClass().getName());
        }
        put(name, v instanceof byte[] ? ((byte[]) v).clone() : v);
    }

    public boolean itemExists(String name) {
        return map.containsKey(name);
    }
}
