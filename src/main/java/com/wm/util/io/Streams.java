package com.wm.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams, as com.wm.util.Streams does, counting the bytes in an int.
 */
public class Streams {

    private Streams() {
    }

    /** Copies everything the input holds to the output; neither stream is closed. */
    public static int pipe(InputStream in, OutputStream out) throws IOException {
        // A 4096-byte buffer, no byte limit, and both streams left open.
        return pipe(in, out, 4096, -1, false);
    }

    /** com.wm.util.Streams.pipe: at most max bytes (all when -1), closing both streams when close is set. */
    public static int pipe(InputStream in, OutputStream out, int bufSize, int max, boolean close)
            throws IOException {
        // The long count is narrowed to int, so a copy over Integer.MAX_VALUE bytes reports a
        // wrapped count.
        return (int) com.wm.util.Streams.pipe(in, out, bufSize, max, close);
    }
}
