package com.wm.util.coder;

import java.io.IOException;

/**
 * Keeps objects that a binary coder cannot write into its stream: the coder writes a key and
 * stores the object under it, and gets it back by the key when decoding.
 */
public interface ReferenceManager
{
    /**
     * The coder picks the key; get must return what was put under the same key.
     */
    public void put(String key, Object value) throws IOException;

    public Object get(String key) throws IOException;
}
