package com.wm.util.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that finds the classes of the objects it reads through the class loader
 * set with setClassLoader (the server's, which sees the packages' classes), falling back to the
 * usual lookup.
 */
public class CodecObjectInputStream extends ObjectInputStream {

    /**
     * Volatile, so a loader set on one thread is seen by streams decoding on other threads.
     */
    private static volatile ClassLoader _loader = null;

    public CodecObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    public static void setClassLoader(ClassLoader loader) {
        _loader = loader;
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Read once into a local, so a concurrent setClassLoader cannot change the loader between
        // the null check and its use.
        ClassLoader cl = _loader;
        if (cl != null) {
            try {
                // Passing false looks up the class without initializing it.
                return Class.forName(desc.getName(), false, cl);
            } catch (ClassNotFoundException e) {
                // fall back to the default lookup
            }
        }
        return super.resolveClass(desc);
    }
}
