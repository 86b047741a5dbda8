package com.wm.util;

import java.util.ListResourceBundle;

/**
 * Base of the server's message bundles. Besides the keyed texts, a bundle names the facility
 * (the major code) and the product component its messages belong to; both appear in the
 * message ids that LocalizedException and JournalLogger print.
 */
public abstract class B2BListResourceBundle extends ListResourceBundle
{
    /** The product component letter of the messages. */
    public String getProdComponent()
    {
        return "S";
    }

    /** The product group the component belongs to. */
    public String getProdGroup()
    {
        return "IS";
    }

    /** The facility (major code) of the messages; 0 when the bundle names none. */
    public int getFacility()
    {
        return 0;
    }

    /** The id printed before a message: group, component, facility and key, e.g. [ISS.0026.9101]. */
    public String getMessageId(String key)
    {
        // Example: group IS, component S, facility 26 and key 9101 give ISS.0026.9101. No brackets
        // are added here.
        StringBuilder sb = new StringBuilder();
        sb.append(getProdGroup()).append(getProdComponent()).append('.');
        sb.append(pad(String.valueOf(getFacility()))).append('.');
        String minor = key;
        // Only the part after the last dot is the minor code, so key a.b.12 gives 0012.
        int dot = key == null ? -1 : key.lastIndexOf('.');
        if (dot >= 0)
            minor = key.substring(dot + 1);
        sb.append(pad(minor));
        return sb.toString();
    }

    private static String pad(String s)
    {
        // Left-pads to four digits without truncating: 7 gives 0007 and 12345 stays as it is. A
        // null key gives 0000.
        if (s == null)
            return "0000";
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < 4; i++)
            sb.append('0');
        return sb.append(s).toString();
    }
}
