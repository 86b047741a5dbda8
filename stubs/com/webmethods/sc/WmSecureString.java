package com.webmethods.sc;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the platform's secure string: a password held as a char array that
 * is copied on the way in and out and can be wiped.
 */
public class WmSecureString
{
    private char[] chars;

    public WmSecureString(char[] chars)
    {
        this.chars = chars == null ? new char[0] : chars.clone();
    }

    public WmSecureString(String s)
    {
        this.chars = s == null ? new char[0] : s.toCharArray();
    }

    public char[] getChars()
    {
        return chars.clone();
    }

    /** The characters as UTF-8 bytes. */
    public byte[] toByteArray()
    {
        ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        byte[] b = new byte[bb.remaining()];
        bb.get(b);
        if (bb.hasArray()) {
            Arrays.fill(bb.array(), (byte) 0);
        }
        return b;
    }

    public int length()
    {
        return chars.length;
    }

    /** Overwrites the characters. */
    public void clear()
    {
        Arrays.fill(chars, '\0');
        chars = new char[0];
    }

    public String toString()
    {
        return new String(chars);
    }
}
