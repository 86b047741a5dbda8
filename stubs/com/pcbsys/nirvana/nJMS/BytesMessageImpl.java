package com.pcbsys.nirvana.nJMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

import com.pcbsys.nirvana.client.nConsumeEvent;

/**
 * Stand-in for the messaging client library's JMS bytes message: written as a stream of
 * big-endian values, read back after reset or on receipt; the realm event body is the raw bytes.
 */
public class BytesMessageImpl extends MessageImpl implements BytesMessage {

    private static final long serialVersionUID = 1L;

    private byte[] data = new byte[0];
    private transient ByteArrayOutputStream bout;
    private transient DataOutputStream out;
    private transient DataInputStream in;

    @Override
    int messageType() {
        return 2;
    }

    @Override
    byte[] bodyBytes() {
        flush();
        return data;
    }

    @Override
    void bodyFromBytes(byte[] bytes) {
        data = bytes;
        in = null;
    }

    @Override
    void received(SessionImpl s, nConsumeEvent e) {
        super.received(s, e);
        in = new DataInputStream(new ByteArrayInputStream(data));
    }

    @Override
    Object bodyObject() {
        flush();
        return data.length == 0 ? null : data.clone();
    }

    private void flush() {
        if (out != null) {
            try {
                out.flush();
            } catch (IOException cannotHappen) {
                throw new IllegalStateException(cannotHappen);
            }
            data = bout.toByteArray();
        }
    }

    private DataOutputStream out() throws JMSException {
        checkBodyWritable();
        if (out == null) {
            bout = new ByteArrayOutputStream();
            out = new DataOutputStream(bout);
            try {
                out.write(data);
            } catch (IOException cannotHappen) {
                throw new IllegalStateException(cannotHappen);
            }
        }
        return out;
    }

    private DataInputStream in() throws JMSException {
        checkBodyReadable();
        if (in == null) {
            in = new DataInputStream(new ByteArrayInputStream(data));
        }
        return in;
    }

    private static JMSException wrap(IOException e) {
        JMSException j = e instanceof EOFException ? new MessageEOFException("End of message body")
                : new MessageFormatException(e.toString());
        j.setLinkedException(e);
        return j;
    }

    public long getBodyLength() throws JMSException {
        checkBodyReadable();
        return data.length;
    }

    public void reset() {
        flush();
        out = null;
        bout = null;
        readOnlyBody = true;
        in = new DataInputStream(new ByteArrayInputStream(data));
    }

    @Override
    public void clearBody() throws JMSException {
        super.clearBody();
        data = new byte[0];
        out = null;
        bout = null;
        in = null;
    }

    public boolean readBoolean() throws JMSException {
        try {
            return in().readBoolean();
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public byte readByte() throws JMSException {
        try {
            return in().readByte();
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public int readUnsignedByte() throws JMSException {
        try {
            return in().readUnsignedByte();
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public short readShort() throws JMSException {
        try {
            return in().readShort();
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public int readUnsignedShort() throws JMSException {
        try {
            return in().readUnsignedShort();
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public char readChar() throws JMSException {
        try {
            return in().readChar();
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public int readInt() throws JMSException {
        try {
            return in().readInt();
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public long readLong() throws JMSException {
        try {
            return in().readLong();
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public float readFloat() throws JMSException {
        try {
            return in().readFloat();
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public double readDouble() throws JMSException {
        try {
            return in().readDouble();
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public String readUTF() throws JMSException {
        try {
            return in().readUTF();
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public int readBytes(byte[] value) throws JMSException {
        return readBytes(value, value.length);
    }

    public int readBytes(byte[] value, int length) throws JMSException {
        try {
            return in().read(value, 0, length);
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public void writeBoolean(boolean v) throws JMSException {
        try {
            out().writeBoolean(v);
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public void writeByte(byte v) throws JMSException {
        try {
            out().writeByte(v);
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public void writeShort(short v) throws JMSException {
        try {
            out().writeShort(v);
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public void writeChar(char v) throws JMSException {
        try {
            out().writeChar(v);
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public void writeInt(int v) throws JMSException {
        try {
            out().writeInt(v);
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public void writeLong(long v) throws JMSException {
        try {
            out().writeLong(v);
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public void writeFloat(float v) throws JMSException {
        try {
            out().writeFloat(v);
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public void writeDouble(double v) throws JMSException {
        try {
            out().writeDouble(v);
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public void writeUTF(String v) throws JMSException {
        try {
            out().writeUTF(v);
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public void writeBytes(byte[] v) throws JMSException {
        writeBytes(v, 0, v.length);
    }

    public void writeBytes(byte[] v, int offset, int length) throws JMSException {
        try {
            out().write(v, offset, length);
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public void writeObject(Object v) throws JMSException {
        if (v instanceof Boolean) {
            writeBoolean((Boolean) v);
        } else if (v instanceof Byte) {
            writeByte((Byte) v);
        } else if (v instanceof Short) {
            writeShort((Short) v);
        } else if (v instanceof Character) {
            writeChar((Character) v);
        } else if (v instanceof Integer) {
            writeInt((Integer) v);
        } else if (v instanceof Long) {
            writeLong((Long) v);
        } else if (v instanceof Float) {
            writeFloat((Float) v);
        } else if (v instanceof Double) {
            writeDouble((Double) v);
        } else if (v instanceof String) {
            writeUTF((String) v);
        } else if (v instanceof byte[]) {
            writeBytes((byte[]) v);
        } else {
            // A null value gives MessageFormatException in this stub, where JMS
            // BytesMessage.writeObject specifies a NullPointerException.
            throw new MessageFormatException("Cannot write " + (v == null ? "null" : v.getClass().getName()));
        }
    }
}
