package com.wm.util;

/**
 * XML non-colonized names (NCName).
 */
public class NCName
{
    /**
     * The string made into a valid NCName: a character that may not appear is written as _xHHHH_
     * (its hex code), as is a first character that may not start a name; "" becomes "_".
     */
    public static String encode(String s)
    {
        if (s == null || s.length() == 0)
            return "_";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = i == 0 ? isStart(c) : isPart(c);
            if (ok)
                sb.append(c);
            else
                sb.append("_x").append(String.format("%04X", (int) c)).append('_');
        }
        return sb.toString();
    }

    private static boolean isStart(char c)
    {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isPart(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '\u00B7';
    }
}
