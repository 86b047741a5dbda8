package com.wm.util.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.wm.util.coder.SerialFilter;

/**
 * Turns serializable objects into bytes and back with Java serialization; classes are found
 * through the class loader set with setClassLoader, and only those that SerialFilter admits are read.
 */
public class BinaryCodec {

    private BinaryCodec() {
    }

    public static void setClassLoader(ClassLoader loader) {
        CodecObjectInputStream.setClassLoader(loader);
    }

    public static byte[] encode(Object o) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(o);
        oos.close();
        return bos.toByteArray();
    }

    public static Object decode(byte[] b) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new CodecObjectInputStream(new ByteArrayInputStream(b));
        ois.setObjectInputFilter(SerialFilter.FILTER);
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }
}
