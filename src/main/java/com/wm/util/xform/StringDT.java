package com.wm.util.xform;

/**
 * Transformations of string values.
 */
public class StringDT {

    private StringDT() {
    }

    /** Escapes the characters that have a meaning in HTML and XML: &amp; &lt; &gt; &quot; and '. */
    public static String HTMLEncode(String s) {
        if (s == null)
            return null;
        // The builder is made only at the first character to escape; a string with none is
        // returned as it is.
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String rep;
            switch (c) {
                case '&': rep = "&amp;"; break;
                case '<': rep = "&lt;"; break;
                case '>': rep = "&gt;"; break;
                case '"': rep = "&quot;"; break;
                // The numeric form is used for the apostrophe.
                case '\'': rep = "&#39;"; break;
                default: rep = null;
            }
            if (rep == null) {
                if (sb != null)
                    sb.append(c);
            } else {
                if (sb == null) {
                    sb = new StringBuilder(s.length() + 16);
                    // Copies the text before the first special character. "a<b" becomes "a", then
                    // "&lt;", then "b".
                    sb.append(s, 0, i);
                }
                sb.append(rep);
            }
        }
        return sb == null ? s : sb.toString();
    }
}
