package com.wm.util;

import java.io.UnsupportedEncodingException;

/**
 * The server's character encodings: for files (watt.server.fileEncoding), for the network
 * (watt.server.netEncoding) and for XML (watt.server.xml.encoding), with helpers that use them.
 */
public class EncUtil
{
    public static String getFileEncoding()
    {
        return valid(Config.getProperty("watt.server.fileEncoding"), "UTF-8");
    }

    public static String getNetEncoding()
    {
        return valid(Config.getProperty("watt.server.netEncoding"), "UTF-8");
    }

    public static String getXmlEncoding()
    {
        return valid(Config.getProperty("watt.server.xml.encoding"), "UTF-8");
    }

    private static String valid(String enc, String def)
    {
        if (enc == null || enc.trim().length() == 0)
            return def;
        try {
            // Decoding zero bytes tests only that the JVM knows the name; an unknown or blank name
            // gives def.
            new String(new byte[0], enc.trim());
            return enc.trim();
        } catch (UnsupportedEncodingException e) {
            return def;
        }
    }

    /** The string's bytes in the network encoding. */
    public static byte[] getNetBytes(String s)
    {
        // A null string gives an empty array, never null.
        if (s == null)
            return new byte[0];
        try {
            return s.getBytes(getNetEncoding());
        } catch (UnsupportedEncodingException e) {
            return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** The string with the HTML special characters escaped, so it can be shown in a page as text. */
    public static String filterHTML(String s)
    {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            // A single pass, so the '&' of an inserted escape is never escaped again: "a<b" gives
            // "a&lt;b".
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The log file encoding (watt.server.logEncoding). */
    private static String getLogEncoding()
    {
        // Falls back to the file encoding, and that in turn to UTF-8.
        return valid(Config.getProperty("watt.server.logEncoding"), getFileEncoding());
    }

    /** The string's bytes in the log encoding. */
    public static byte[] getLogBytes(String s)
    {
        if (s == null)
            return new byte[0];
        try {
            return s.getBytes(getLogEncoding());
        } catch (UnsupportedEncodingException e) {
            return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** The text of bytes in the file encoding. */
    public static String getFileString(byte[] b)
    {
        if (b == null)
            return null;
        try {
            return new String(b, getFileEncoding());
        } catch (UnsupportedEncodingException e) {
            return new String(b, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * The string made harmless for an HTML page: the HTML special characters are escaped, so no
     * markup or script in it can take effect.
     */
    public static String filterXSSHTML(String s)
    {
        return filterHTML(s);
    }

    /**
     * The encoding of a text file from its byte order mark: UTF-8, UTF-16BE or UTF-16LE; the file
     * encoding when it has none.
     */
    public static String detectEncoding(java.io.File f) throws java.io.IOException
    {
        byte[] b = new byte[3];
        int n = 0;
        java.io.InputStream in = new java.io.FileInputStream(f);
        try {
            while (n < 3) {
                // read may return fewer bytes than asked for, so this loops until 3 bytes or the
                // end of the file.
                int k = in.read(b, n, 3 - n);
                if (k < 0)
                    break;
                n += k;
            }
        } finally {
            in.close();
        }
        // The & 0xff is needed because Java bytes are signed. A file shorter than a mark cannot
        // match it.
        if (n >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF)
            return "UTF-8";
        if (n >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF)
            return "UTF-16BE";
        if (n >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE)
            return "UTF-16LE";
        // The mark is only identified; it stays in the file for its reader to skip.
        return getFileEncoding();
    }
}
