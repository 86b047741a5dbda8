package com.wm.util.codec;

import java.io.IOException;

/**
 * Turns the messages of a queue (documents and other serializable values) into bytes to store,
 * and back.
 */
public class DataCoder {

    private DataCoder() {
    }

    public static byte[] encode(Object o) throws IOException {
        return BinaryCodec.encode(o);
    }

    public static Object decode(byte[] b) throws IOException, ClassNotFoundException {
        // Null bytes decode to null. Encode has no such check.
        if (b == null)
            return null;
        return BinaryCodec.decode(b);
    }
}
