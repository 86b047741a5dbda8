package com.wm.util;

import java.nio.charset.Charset;

/**
 * Conversion between Java and IANA names of character encodings.
 */
public class EncodingNames
{
    /** The IANA (MIME) name of an encoding given by any of its names; the name itself when unknown. */
    public static String getIANAName(String enc)
    {
        if (enc == null)
            return null;
        try {
            // An alias gives the canonical name, e.g. "utf8" gives "UTF-8". An unknown or
            // malformed name comes back as given, untrimmed.
            return Charset.forName(enc.trim()).name();
        } catch (Exception e) {
            return enc;
        }
    }

    /** The Java (canonical java.io) name of an encoding given by any of its names; the name itself when unknown. */
    public static String getJavaName(String enc)
    {
        if (enc == null)
            return null;
        try {
            java.io.InputStreamReader r = new java.io.InputStreamReader(new java.io.ByteArrayInputStream(new byte[0]),
                    Charset.forName(enc.trim()));
            // InputStreamReader reports the historical java.io name, e.g. "UTF8" for UTF-8.
            return r.getEncoding();
        } catch (Exception e) {
            return enc;
        }
    }
}
