package com.wm.broker.coder;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.util.codec.BinaryCodec;

import java.io.IOException;

/**
 * Makes the coders of broker event data. Type 1 is the binary coder: the document is written
 * with Java serialization, so it reads back exactly as written; event data naming a class outside
 * the JDK and the server is refused.
 */
public class BrokerCoderFactory {

    public static final int BINARY = 1;

    private BrokerCoderFactory() {
    }

    public static IBrokerCoder create(int type) {
        if (type != BINARY)
            throw new IllegalArgumentException("unknown broker coder type " + type);
        return new BinaryBrokerCoder();
    }

    private static class BinaryBrokerCoder implements IBrokerCoder {

        public byte[] encodeToBytes(IData data, NSRecord record) throws IOException {
            return BinaryCodec.encode(data);
        }

        public IData decodeFromBytes(byte[] data, NSRecord record) throws IOException {
            if (data == null || data.length == 0)
                return null;
            Object o;
            try {
                o = BinaryCodec.decode(data);
            } catch (ClassNotFoundException e) {
                throw new BrokerCoderRuntimeException("event data names an unknown class: " + e.getMessage(), e);
            } catch (java.io.InvalidClassException e) {
                throw new BrokerCoderRuntimeException("event data names a class that is not permitted: " + e.getMessage(), e);
            } catch (java.io.StreamCorruptedException e) {
                throw new BrokerCoderRuntimeException("event data is not a document", e);
            }
            if (o != null && !(o instanceof IData))
                throw new BrokerCoderRuntimeException("event data holds a " + o.getClass().getName() + ", not a document");
            return (IData) o;
        }
    }
}
