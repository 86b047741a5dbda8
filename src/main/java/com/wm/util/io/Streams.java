package com.wm.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams.
 */
public class Streams {

    private Streams() {
    }

    /** Copies everything the input holds to the output; neither stream is closed. */
    public static int pipe(InputStream in, OutputStream out) throws IOException {
        return pipe(in, out, 4096, -1, false);
    }

    /**
     * Copies from the input to the output through a buffer of the given size.
     * @param max the most bytes to copy; -1 copies until the input ends
     * @param close whether both streams are closed afterwards
     * @return the number of bytes copied
     */
    public static int pipe(InputStream in, OutputStream out, int bufSize, int max, boolean close)
            throws IOException {
        int total = 0;
        try {
            byte[] buf = new byte[bufSize > 0 ? bufSize : 4096];
            while (max < 0 || total < max) {
                int want = buf.length;
                if (max >= 0 && max - total < want)
                    want = max - total;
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
