package com.wm.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * Writes a property set in the java.util.Properties file format with the keys in sorted order,
 * so that files such as server.cnf stay easy to read and compare. The stream is flushed, not
 * closed.
 */
public class SortedPropertiesWriter
{
    private final Properties props;

    public SortedPropertiesWriter(Properties props)
    {
        this.props = props;
    }

    public void store(OutputStream os, String comments) throws IOException
    {
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(os, "ISO-8859-1"));
        if (comments != null) {
            w.write("#" + escape(comments, false, true));
            w.newLine();
        }
        w.write("#" + new Date().toString());
        w.newLine();
        ArrayList<String> keys = new ArrayList<String>();
        Map<Object, Object> copy;
        synchronized (props) {
            copy = new java.util.HashMap<Object, Object>(props);
        }
        for (Object k : copy.keySet())
            if (k instanceof String && copy.get(k) instanceof String)
                keys.add((String) k);
        Collections.sort(keys);
        for (String k : keys) {
            w.write(escape(k, true, false));
            w.write('=');
            w.write(escape((String) copy.get(k), false, false));
            w.newLine();
        }
        w.flush();
    }

    private static String escape(String s, boolean key, boolean comment)
    {
        StringBuilder sb = new StringBuilder(s.length() * 2);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (comment) {
                if (c == '\n' || c == '\r')
                    sb.append(' ');
                else if (c > 0xff)
                    sb.append(String.format("\\u%04X", (int) c));
                else
                    sb.append(c);
                continue;
            }
            switch (c) {
            case ' ':
                if (i == 0 || key)
                    sb.append('\\');
                sb.append(' ');
                break;
            case '\t': sb.append("\\t"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\f': sb.append("\\f"); break;
            case '=': case ':': case '#': case '!': case '\\':
                sb.append('\\').append(c);
                break;
            default:
                if (c < 0x20 || c > 0x7e)
                    sb.append(String.format("\\u%04X", (int) c));
                else
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
