package com.wm.util.text;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small string helpers: emptiness tests, joining and the text of an exception's stack trace.
 */
public class Strings {

    private Strings() {
    }

    /** True for null and for text made only of white space. */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** The elements joined with the separator between them; null elements are left out. */
    public static String cat(String[] parts, String separator) {
        if (parts == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] == null)
                continue;
            if (sb.length() > 0 && separator != null)
                sb.append(separator);
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * The stack trace of the throwable as text. With html the markup characters are escaped and
     * each line ends in a line break tag, so the text can go into a page.
     */
    public static String getErrorText(Throwable t, boolean html) {
        if (t == null)
            return "";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        String text = sw.toString();
        if (!html)
            return text;
        StringBuilder sb = new StringBuilder(text.length() + 64);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': break;
                case '\n': sb.append("<br>\n"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
