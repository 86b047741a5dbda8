package com.wm.lang.ns;

/**
 * One step of a field path (a "wm path"): a field name with, optionally, its type and
 * dimension, an index into a list, and for a document reference the document type named.
 * Written <code>/name;type;dim</code>, <code>/name[i];type;dim</code> or
 * <code>/name;4;dim;folder:doc</code>.
 */
public class WmPathItem
{
    public static final int TYPE_UNKNOWN = -1;

    private String name;
    private int type = TYPE_UNKNOWN;
    private int dim = -1;
    private int index = -1;
    private String nsName;

    public WmPathItem(String name, int type, int dim, int index, String nsName)
    {
        this.name = name;
        this.type = type;
        this.dim = dim;
        this.index = index;
        this.nsName = nsName;
    }

    /** One step from its text (without the leading slash). */
    public static WmPathItem parse(String s)
    {
        // The limit -1 keeps trailing empty parts, so "a;;" gives three parts.
        String[] parts = s.split(";", -1);
        String n = parts[0];
        int idx = -1;
        int lb = n.lastIndexOf('[');
        // At least one character must come before '[', e.g. "items[2]" gives name "items" and
        // index 2; a non-numeric index leaves the brackets in the name.
        if (lb > 0 && n.endsWith("]")) {
            try {
                idx = Integer.parseInt(n.substring(lb + 1, n.length() - 1).trim());
                n = n.substring(0, lb);
            } catch (NumberFormatException e) {
                idx = -1;
            }
        }
        // A missing or non-numeric type or dimension becomes -1.
        int t = parts.length > 1 ? parseInt(parts[1]) : TYPE_UNKNOWN;
        int d = parts.length > 2 ? parseInt(parts[2]) : -1;
        // An empty fourth part means no document type.
        String ref = parts.length > 3 && parts[3].length() > 0 ? parts[3] : null;
        return new WmPathItem(n, t, d, idx, ref);
    }

    private static int parseInt(String s)
    {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getName()
    {
        return name;
    }

    public void setName(String n)
    {
        name = n;
    }

    public int getType()
    {
        return type;
    }

    public int getDim()
    {
        return dim;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * A negative index means none, so a parsed "[-1]" is dropped from the name and is not written
     * back.
     */
    public boolean hasIndex()
    {
        return index >= 0;
    }

    /** The document type a reference step names; null for other steps. */
    public String getNSName()
    {
        return nsName;
    }

    public void setNSName(String n)
    {
        nsName = n;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("/").append(name);
        if (index >= 0)
            sb.append('[').append(index).append(']');
        if (type != TYPE_UNKNOWN) {
            // Dimension and document type are written only with a known type, and an unknown
            // dimension is written as 0: "a;2" prints "/a;2;0", "name;-1;1" prints "/name".
            sb.append(';').append(type).append(';').append(dim < 0 ? 0 : dim);
            if (nsName != null)
                sb.append(';').append(nsName);
        }
        return sb.toString();
    }
}
