package com.wm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class Streams
{
    /** All the bytes left in the stream. */
    public static byte[] readFully(InputStream is) throws IOException
    {
        if (is == null)
            return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) >= 0)
            bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** Copies the rest of in to out; returns the number of bytes copied. */
    public static long pipe(InputStream in, OutputStream out) throws IOException
    {
        return pipe(in, out, 8192, -1, false);
    }

    /**
     * Copies from in to out through a buffer of bufSize bytes, at most limit bytes (all when
     * negative), closing both streams at the end when close is set. Returns the bytes copied.
     */
    public static long pipe(InputStream in, OutputStream out, int bufSize, long limit, boolean close) throws IOException
    {
        byte[] buf = new byte[bufSize > 0 ? bufSize : 8192];
        long total = 0;
        try {
            while (limit < 0 || total < limit) {
                int want = buf.length;
                if (limit >= 0 && limit - total < want)
                    want = (int) (limit - total);
                int n = in.read(buf, 0, want);
                if (n < 0)
                    break;
                out.write(buf, 0, n);
                total += n;
            }
            out.flush();
        } finally {
            if (close) {
                try {
                    in.close();
                } finally {
                    out.close();
                }
            }
        }
        return total;
    }
}
