package com.wm.util.codec;

/**
 * Base64 (RFC 2045 alphabet) encoding of bytes.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * @param lineBreaks whether the output is broken into lines of 76 characters, as in MIME
     */
    public static byte[] encode(byte[] data, boolean lineBreaks) {
        // Null in gives null out.
        if (data == null)
            return null;
        // The MIME encoder ends each 76-character line with CRLF. The basic encoder writes one
        // unbroken line.
        java.util.Base64.Encoder enc = lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder();
        return enc.encode(data);
    }

    /** Decodes; line breaks and other characters outside the alphabet are skipped. */
    public static byte[] decode(byte[] data) {
        if (data == null)
            return null;
        // The MIME decoder skips characters outside the alphabet, so line-broken input decodes.
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
