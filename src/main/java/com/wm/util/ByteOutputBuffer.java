package com.wm.util;

import java.io.ByteArrayOutputStream;

/**
 * A growing in-memory byte buffer written as an OutputStream.
 */
public class ByteOutputBuffer extends ByteArrayOutputStream
{
    public ByteOutputBuffer()
    {
        super();
    }

    public ByteOutputBuffer(int size)
    {
        super(size);
    }

    /** The internal array; only the first size() bytes are data. */
    public byte[] getBuffer()
    {
        // This is not a copy: later writes may change it, or replace it when the buffer grows.
        return buf;
    }

    /** Writes the buffered bytes to the stream. */
    public synchronized void writeToStream(java.io.OutputStream os) throws java.io.IOException
    {
        // Synchronized like the superclass's write methods, so buf and count are read together.
        os.write(buf, 0, count);
    }
}
