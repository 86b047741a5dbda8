package com.wm.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding and decoding (RFC 2045); decoding skips line breaks and other characters
 * outside the alphabet, and reads the URL-safe alphabet too.
 */
public class Base64
{
    /** The base64 form of data, in lines of 76 characters when lineBreaks is set. */
    public static byte[] encode(byte[] data, boolean lineBreaks)
    {
        if (data == null)
            return null;
        // The MIME encoder breaks lines every 76 characters with CRLF; the basic encoder writes a
        // single line.
        java.util.Base64.Encoder e = lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder();
        return e.encode(data);
    }

    public static byte[] encode(byte[] data)
    {
        return encode(data, true);
    }

    /**
     * The bytes that data encodes. The URL-safe letters '-' and '_' (as in JSON Web Tokens) stand
     * for '+' and '/', and missing padding is supplied.
     */
    public static byte[] decode(byte[] data)
    {
        if (data == null)
            return null;
        // Padding adds at most three characters, so three spare bytes are always enough.
        byte[] b = new byte[data.length + 3];
        int n = 0;
        // '=' and any byte outside the alphabet are dropped, so the padding is rebuilt from the
        // count of letters kept.
        for (byte x : data) {
            if (x == '-')
                x = '+';
            else if (x == '_')
                x = '/';
            if ((x >= 'A' && x <= 'Z') || (x >= 'a' && x <= 'z') || (x >= '0' && x <= '9') || x == '+' || x == '/')
                b[n++] = x;
        }
        // Example: YWI keeps three letters and gains one '=', decoding to ab. A remainder of one
        // letter cannot be decoded, and the JDK decoder throws IllegalArgumentException.
        while (n % 4 != 0)
            b[n++] = '=';
        return java.util.Base64.getDecoder().decode(java.util.Arrays.copyOf(b, n));
    }

    /** The text encoded in s, its bytes read in the given encoding. */
    public static String decode(String s, String encoding)
    {
        if (s == null)
            return null;
        byte[] b = decode(s.trim().getBytes(StandardCharsets.US_ASCII));
        try {
            // A null encoding means UTF-8, and an unknown encoding name also falls back to UTF-8
            // instead of failing.
            return encoding == null ? new String(b, StandardCharsets.UTF_8) : new String(b, encoding);
        } catch (UnsupportedEncodingException e) {
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    /** The base64 form of the string's UTF-8 bytes. */
    public static String encodeUTF8(String s)
    {
        if (s == null)
            return null;
        return new String(encode(s.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.US_ASCII);
    }

    /** The string whose UTF-8 bytes s encodes. */
    public static String decodeUTF8(String s)
    {
        if (s == null)
            return null;
        return new String(decode(s.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
    }
}
