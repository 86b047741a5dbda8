package com.pcbsys.nirvana.nJMS;

import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.StreamMessage;

/**
 * Stand-in for the messaging client library's JMS stream message: a list of typed values written
 * in order and read back in order after reset or on receipt; the body travels Java serialized.
 */
public class StreamMessageImpl extends MessageImpl implements StreamMessage {

    private static final long serialVersionUID = 1L;

    private ArrayList<Object> values = new ArrayList<Object>();
    private transient int position;
    private transient int bytesOffset = -1;

    @Override
    int messageType() {
        return 6;
    }

    @Override
    byte[] bodyBytes() throws JMSException {
        return ObjectMessageImpl.serialize(values);
    }

    @SuppressWarnings("unchecked")
    @Override
    void bodyFromBytes(byte[] data) throws JMSException {
        values = (ArrayList<Object>) ObjectMessageImpl.deserialize(data);
        position = 0;
    }

    @Override
    public void clearBody() throws JMSException {
        super.clearBody();
        values.clear();
        position = 0;
        bytesOffset = -1;
    }

    public void reset() {
        readOnlyBody = true;
        position = 0;
        bytesOffset = -1;
    }

    private Object next() throws JMSException {
        checkBodyReadable();
        if (position >= values.size()) {
            throw new MessageEOFException("End of message body");
        }
        return values.get(position);
    }

    private void write(Object v) throws JMSException {
        checkBodyWritable();
        values.add(v);
    }

    /** Reads the next value through the converter; the position moves only on success. */
    private interface Reader<T> {
        T read(Object v) throws JMSException;
    }

    private <T> T read(Reader<T> r) throws JMSException {
        T t = r.read(next());
        position++;
        return t;
    }

    public boolean readBoolean() throws JMSException {
        return read(Convert::toBoolean);
    }

    public byte readByte() throws JMSException {
        return read(Convert::toByte);
    }

    public short readShort() throws JMSException {
        return read(Convert::toShort);
    }

    public char readChar() throws JMSException {
        return read(Convert::toChar);
    }

    public int readInt() throws JMSException {
        return read(Convert::toInt);
    }

    public long readLong() throws JMSException {
        return read(Convert::toLong);
    }

    public float readFloat() throws JMSException {
        return read(Convert::toFloat);
    }

    public double readDouble() throws JMSException {
        return read(Convert::toDouble);
    }

    public String readString() throws JMSException {
        return read(Convert::toStringValue);
    }

    /** Reads a bytes value in pieces; -1 once it is used up (and then moves on). */
    public int readBytes(byte[] value) throws JMSException {
        Object v = next();
        // A null bytes value fails here with MessageFormatException; a JMS stream message returns
        // -1 for it instead.
        if (!(v instanceof byte[])) {
            throw new MessageFormatException("Next value is not bytes");
        }
        byte[] b = (byte[]) v;
        if (bytesOffset < 0) {
            bytesOffset = 0;
        }
        if (bytesOffset >= b.length) {
            bytesOffset = -1;
            position++;
            return -1;
        }
        int n = Math.min(value.length, b.length - bytesOffset);
        System.arraycopy(b, bytesOffset, value, 0, n);
        bytesOffset += n;
        return n;
    }

    public Object readObject() throws JMSException {
        return read(v -> v instanceof byte[] ? ((byte[]) v).clone() : v);
    }

    public void writeBoolean(boolean v) throws JMSException {
        write(v);
    }

    public void writeByte(byte v) throws JMSException {
        write(v);
    }

    public void writeShort(short v) throws JMSException {
        write(v);
    }

    public void writeChar(char v) throws JMSException {
        write(v);
    }

    public void writeInt(int v) throws JMSException {
        write(v);
    }

    public void writeLong(long v) throws JMSException {
        write(v);
    }

    public void writeFloat(float v) throws JMSException {
        write(v);
    }

    public void writeDouble(double v) throws JMSException {
        write(v);
    }

    public void writeString(String v) throws JMSException {
        write(v);
    }

    public void writeBytes(byte[] v) throws JMSException {
        write(v == null ? null : v.clone());
    }

    public void writeBytes(byte[] v, int offset, int length) throws JMSException {
        byte[] b = new byte[length];
        System.arraycopy(v, offset, b, 0, length);
        write(b);
    }

    public void writeObject(Object v) throws JMSException {
        // Any Number passes this test (BigDecimal, for one); a JMS stream message takes only the
        // boxed primitive types, String and byte[], and throws MessageFormatException for others.
        if (v != null && !(v instanceof String || v instanceof Number || v instanceof Boolean
                || v instanceof Character || v instanceof byte[])) {
            throw new MessageFormatException("Not a stream value type: " + v.getClass().getName());
        }
        write(v instanceof byte[] ? ((byte[]) v).clone() : v);
    }
}
