package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

/**
 * A field path: steps separated by slashes, with or without a leading slash, each step a
 * WmPathItem (<code>/doc;2;0/name;1;0</code> or <code>doc/name</code>).
 */
public class WmPathInfo
{
    protected final String pathString;
    protected final WmPathItem[] items;

    public WmPathInfo(String path)
    {
        pathString = path;
        // The text is kept as given; only the steps are normalised.
        items = parsePath(path);
    }

    /** The steps of a path; none for null or an empty path. */
    public static WmPathItem[] parsePath(String path)
    {
        List<WmPathItem> l = new ArrayList<WmPathItem>();
        if (path == null)
            return new WmPathItem[0];
        String p = path.trim();
        if (p.startsWith("/"))
            p = p.substring(1);
        if (p.length() == 0)
            return new WmPathItem[0];
        // a slash inside a step's document type name (after the third ';') does not occur;
        // steps are split on every slash
        int start = 0;
        // The loop runs to i == length so the last step is closed; empty steps from doubled or
        // trailing slashes are skipped, e.g. "doc//name/" gives two steps.
        for (int i = 0; i <= p.length(); i++) {
            if (i == p.length() || p.charAt(i) == '/') {
                if (i > start)
                    l.add(WmPathItem.parse(p.substring(start, i)));
                start = i + 1;
            }
        }
        return l.toArray(new WmPathItem[l.size()]);
    }

    /**
     * Each step writes its own leading slash, so the result starts with "/" unless there are no
     * steps, which gives "".
     */
    public static String toPathString(WmPathItem[] items)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++)
            sb.append(items[i].toString());
        return sb.toString();
    }

    public WmPathItem[] getPathItems()
    {
        return items;
    }

    public String getPathString()
    {
        return pathString;
    }

    public String toString()
    {
        return pathString;
    }
}
