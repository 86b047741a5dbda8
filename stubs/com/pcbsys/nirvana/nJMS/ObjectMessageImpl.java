package com.pcbsys.nirvana.nJMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;

/**
 * Stand-in for the messaging client library's JMS object message; the body is kept and sent in
 * Java serialized form, so the sender's later changes to the object do not reach it.
 */
public class ObjectMessageImpl extends MessageImpl implements ObjectMessage {

    private static final long serialVersionUID = 1L;

    private byte[] serialized;

    @Override
    int messageType() {
        return 4;
    }

    public void setObject(Serializable object) throws JMSException {
        checkBodyWritable();
        serialized = object == null ? null : serialize(object);
    }

    public Serializable getObject() throws JMSException {
        return serialized == null ? null : (Serializable) deserialize(serialized);
    }

    @Override
    byte[] bodyBytes() {
        return serialized == null ? new byte[0] : serialized;
    }

    @Override
    void bodyFromBytes(byte[] data) {
        serialized = data.length == 0 ? null : data;
    }

    @Override
    Object bodyObject() throws JMSException {
        return getObject();
    }

    @Override
    public void clearBody() throws JMSException {
        super.clearBody();
        serialized = null;
    }

    static byte[] serialize(Object o) throws JMSException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(o);
            out.close();
            return bos.toByteArray();
        } catch (IOException e) {
            MessageFormatException mfe = new MessageFormatException("Cannot serialize: " + e);
            mfe.setLinkedException(e);
            throw mfe;
        }
    }

    static Object deserialize(byte[] data) throws JMSException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl != null) {
                    try {
                        return Class.forName(desc.getName(), false, cl);
                    } catch (ClassNotFoundException ignore) {
                        // fall back to the default resolution
                    }
                }
                return super.resolveClass(desc);
            }
        }) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            MessageFormatException mfe = new MessageFormatException("Cannot deserialize: " + e);
            mfe.setLinkedException(e instanceof Exception ? e : null);
            throw mfe;
        }
    }
}
