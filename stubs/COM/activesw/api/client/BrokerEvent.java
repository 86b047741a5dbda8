package COM.activesw.api.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Broker client library's BrokerEvent: an event of a named type carrying either
 * named fields (events the in-process broker makes itself, such as infosets and activity events)
 * or an opaque binary body handed in with fromBinData. Struct fields are nested maps, reached with
 * dotted names such as "_env.replyTo". The binary form of an event with fields is its fields in
 * Java serialized form, which fromBinData reads back as fields.
 */
public class BrokerEvent {

    private final String typeName;
    private final LinkedHashMap<String, Object> fields;
    private byte[] binData;
    long receiptSequenceNumber = -1;
    int redeliveryCount;

    public BrokerEvent(BrokerClient client, String typeName) throws BrokerException {
        this(typeName, new LinkedHashMap<String, Object>());
    }

    private BrokerEvent(String typeName, LinkedHashMap<String, Object> fields) {
        this.typeName = typeName;
        this.fields = fields;
    }

    public static BrokerEvent fromBinData(BrokerClient client, byte[] data, String typeName)
            throws BrokerException {
        if (data == null) {
            throw new BrokerException("No event data");
        }
        BrokerEvent be = new BrokerEvent(client, typeName);
        be.binData = data.clone();
        if (data.length > 1 && (data[0] & 0xff) == 0xac && (data[1] & 0xff) == 0xed) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
                Object o = in.readObject();
                if (o instanceof LinkedHashMap) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> m = (Map<String, Object>) o;
                    be.fields.putAll(m);
                }
            } catch (IOException | ClassNotFoundException notFields) {
                // an opaque body that merely starts like serialized data
            }
        }
        return be;
    }

    /** The binary body the event was made from, or its fields in serialized form. */
    public byte[] toBinData() {
        if (binData != null) {
            return binData.clone();
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
                out.writeObject(fields);
            }
            return bos.toByteArray();
        } catch (IOException cannotHappen) {
            throw new IllegalStateException(cannotHappen);
        }
    }

    public String getTypeName() {
        return typeName;
    }

    /** The part of the type name after the last "::", e.g. "Order" for "Sales::Order". */
    public String getBaseTypeName() {
        if (typeName == null) {
            return null;
        }
        int i = typeName.lastIndexOf("::");
        return i < 0 ? typeName : typeName.substring(i + 2);
    }

    public long getReceiptSequenceNumber() {
        return receiptSequenceNumber;
    }

    public int getRedeliveryCount() {
        return redeliveryCount;
    }

    public String getStringField(String name) throws BrokerException {
        Object v = getField(name);
        if (v != null && !(v instanceof String)) {
            throw new BrokerException("Field " + name + " is not a string");
        }
        return (String) v;
    }

    public String getUCStringField(String name) throws BrokerException {
        return getStringField(name);
    }

    public Date getDateField(String name) throws BrokerException {
        Object v = getField(name);
        if (v != null && !(v instanceof Date)) {
            throw new BrokerException("Field " + name + " is not a date");
        }
        return v == null ? null : new Date(((Date) v).getTime());
    }

    /** Up to max entries (all when max is negative) of a string sequence, from offset on. */
    public String[] getStringSeqField(String name, int offset, int max) throws BrokerException {
        Object v = getField(name);
        if (v == null) {
            return null;
        }
        if (!(v instanceof String[])) {
            throw new BrokerException("Field " + name + " is not a string sequence");
        }
        String[] all = (String[]) v;
        if (offset < 0 || offset > all.length) {
            throw new BrokerException("Offset out of range: " + offset);
        }
        int n = all.length - offset;
        if (max >= 0 && max < n) {
            n = max;
        }
        String[] out = new String[n];
        System.arraycopy(all, offset, out, 0, n);
        return out;
    }

    @SuppressWarnings("unchecked")
    public BrokerEvent getStructFieldAsEvent(String name) throws BrokerException {
        Object v = getField(name);
        if (!(v instanceof Map)) {
            throw new BrokerFieldNotFoundException("Field " + name + " is not a struct");
        }
        return new BrokerEvent(typeName, new LinkedHashMap<String, Object>((Map<String, Object>) v));
    }

    public void setStringField(String name, String value) throws BrokerException {
        setField(name, value);
    }

    public void setDateField(String name, Date value) throws BrokerException {
        setField(name, value == null ? null : new Date(value.getTime()));
    }

    public void setStringSeqField(String name, String[] value) throws BrokerException {
        setField(name, value == null ? null : value.clone());
    }

    @SuppressWarnings("unchecked")
    private Object getField(String name) throws BrokerException {
        Map<String, Object> m = fields;
        String[] parts = name.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object o = m.get(parts[i]);
            if (!(o instanceof Map)) {
                throw new BrokerFieldNotFoundException("No such field: " + name);
            }
            m = (Map<String, Object>) o;
        }
        if (!m.containsKey(parts[parts.length - 1])) {
            throw new BrokerFieldNotFoundException("No such field: " + name);
        }
        return m.get(parts[parts.length - 1]);
    }

    @SuppressWarnings("unchecked")
    private void setField(String name, Object value) throws BrokerException {
        Map<String, Object> m = fields;
        String[] parts = name.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object o = m.get(parts[i]);
            if (o == null) {
                o = new LinkedHashMap<String, Object>();
                m.put(parts[i], o);
            } else if (!(o instanceof Map)) {
                throw new BrokerException("Field " + parts[i] + " is not a struct");
            }
            m = (Map<String, Object>) o;
        }
        m.put(parts[parts.length - 1], value);
    }

    /** A copy for delivery to one subscriber, with its own sequence number and count. */
    BrokerEvent copyForDelivery() {
        BrokerEvent c = new BrokerEvent(typeName, deepCopy(fields));
        c.binData = binData;
        return c;
    }

    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, Object> deepCopy(Map<String, Object> m) {
        LinkedHashMap<String, Object> c = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            Object v = e.getValue();
            c.put(e.getKey(), v instanceof Map ? deepCopy((Map<String, Object>) v) : v);
        }
        return c;
    }
}
