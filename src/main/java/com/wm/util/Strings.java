package com.wm.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * String helpers used throughout the server.
 */
public class Strings
{
    /** True for null or "". */
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /** True for null, "" or only white space. */
    public static boolean isBlank(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    /** The arguments joined; a null prints as "null". */
    public static String cat(Object... parts)
    {
        StringBuilder sb = new StringBuilder();
        if (parts != null)
            for (int i = 0; i < parts.length; i++)
                sb.append(parts[i]);
        return sb.toString();
    }

    /** s padded on the left with c to len characters; a longer s is returned as is. */
    public static String lpad(String s, char c, int len)
    {
        if (s == null)
            s = "";
        if (s.length() >= len)
            return s;
        StringBuilder sb = new StringBuilder(len);
        for (int i = s.length(); i < len; i++)
            sb.append(c);
        return sb.append(s).toString();
    }

    /** The trimmed, non-empty items of a comma separated list; null for a null or empty list. */
    public static String[] getCSL(String list)
    {
        if (list == null)
            return null;
        StringTokenizer st = new StringTokenizer(list, ",");
        ArrayList<String> out = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            String t = st.nextToken().trim();
            if (t.length() > 0)
                out.add(t);
        }
        return out.isEmpty() ? null : out.toArray(new String[out.size()]);
    }

    /**
     * The text of an error: with stack, its full stack trace; without, the class name and its
     * message.
     */
    public static String getErrorText(Throwable t, boolean stack)
    {
        if (t == null)
            return "";
        if (stack) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.flush();
            return sw.toString();
        }
        String m = t.getLocalizedMessage();
        return m == null ? t.getClass().getName() : t.getClass().getName() + ": " + m;
    }

    public static String getErrorText(Throwable t)
    {
        return getErrorText(t, true);
    }
}
