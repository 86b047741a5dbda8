package com.wm.lang.xml.token;

/**
 * The predefined XML entities: escapes text for use in XML markup.
 */
public class EntityTable
{
    /**
     * The text with &amp;, &lt;, &gt; (and, for attribute values, the double quote) written as
     * entity references; null stays null.
     */
    public static String getXmlString(String s, boolean attribute)
    {
        if (s == null)
            return null;
        // The builder is created only at the first character that needs escaping. Text without
        // such characters comes back as the same string.
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String rep = null;
            switch (c) {
            case '&': rep = "&amp;"; break;
            case '<': rep = "&lt;"; break;
            case '>': rep = "&gt;"; break;
            // Both quote characters are escaped only in attribute values.
            case '"': if (attribute) rep = "&quot;"; break;
            case '\'': if (attribute) rep = "&apos;"; break;
            default: break;
            }
            if (rep != null) {
                if (sb == null)
                    sb = new StringBuilder(s.length() + 16).append(s, 0, i);
                sb.append(rep);
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? s : sb.toString();
    }
}
