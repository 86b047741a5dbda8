package com.zallador.lang;

/**
 * String helpers.
 */
public class StringExt
{
    /** True for null or a string of length 0. */
    public static boolean isEmpty(String s)
    {
        // A string of only blanks is not empty.
        return s == null || s.length() == 0;
    }
}
