package com.wm.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding and decoding (RFC 2045); decoding skips line breaks and other characters
 * outside the alphabet.
 */
public class Base64
{
    /** The base64 form of data, in lines of 76 characters when lineBreaks is set. */
    public static byte[] encode(byte[] data, boolean lineBreaks)
    {
        if (data == null)
            return null;
        java.util.Base64.Encoder e = lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder();
        return e.encode(data);
    }

    public static byte[] encode(byte[] data)
    {
        return encode(data, true);
    }

    public static byte[] decode(byte[] data)
    {
        if (data == null)
            return null;
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    /** The text encoded in s, its bytes read in the given encoding. */
    public static String decode(String s, String encoding)
    {
        if (s == null)
            return null;
        byte[] b = decode(s.trim().getBytes(StandardCharsets.US_ASCII));
        try {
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
