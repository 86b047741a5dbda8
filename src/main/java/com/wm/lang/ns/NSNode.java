package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

/**
 * A node of the service namespace: a folder, service, document type, specification, trigger,
 * web service or REST descriptor. It has a name, a type, the package it came from and the
 * namespace it lives in, and it is written to and read from node.ndf as Values.
 */
public abstract class NSNode
{
    /** The type of a node whose node.ndf names no known type. */
    public static final NSType NODE_UNKNOWN_TYPE = NSType.create("unknown");

    public static final String KEY_NODE_TYPE = "node_type";
    public static final String KEY_NODE_NSNAME = "node_nsName";
    public static final String KEY_NODE_PKG = "node_pkg";
    public static final String KEY_NODE_COMMENT = "node_comment";

    protected Namespace ns;
    protected NSName nsName;
    protected NSType nodeType;
    protected NSPackage pkg;
    protected String comment;

    protected NSNode()
    {
        // Starts as the unknown type, which setNodeValues treats as not yet set and replaces with
        // the type read from node.ndf.
        nodeType = NODE_UNKNOWN_TYPE;
    }

    protected NSNode(Namespace ns, NSName name, NSType type)
    {
        this.ns = ns;
        this.nsName = name;
        // A null type is stored as the unknown type, so setNodeValues can still fill it in.
        this.nodeType = type == null ? NODE_UNKNOWN_TYPE : type;
    }

    public NSName getNSName()
    {
        return nsName;
    }

    public void setNSName(NSName name)
    {
        nsName = name;
    }

    public NSType getNodeTypeObj()
    {
        return nodeType;
    }

    /**
     * The kind of node as a code: 1 folder, 2 service, 4 document type, 8 field, 16 schema,
     * 32 trigger, 64 web service descriptor; 0 for any other kind.
     */
    public int getNodeType()
    {
        if (nodeType == null)
            return 0;
        // The code is 1 shifted left by the index, so the order fixes the codes: "record" at index
        // 2 gives 4 and "webServiceDescriptor" at index 6 gives 64. Reordering the array changes
        // every code after the move.
        String[] kinds = { "interface", "service", "record", "field", "schema", "webMethods/trigger", "webServiceDescriptor" };
        for (int i = 0; i < kinds.length; i++)
            if (kinds[i].equals(nodeType.getValue()))
                return 1 << i;
        return 0;
    }

    protected void setNodeTypeObj(NSType type)
    {
        nodeType = type;
    }

    public NSPackage getPackage()
    {
        return pkg;
    }

    public void setPackage(NSPackage pkg)
    {
        this.pkg = pkg;
    }

    public Namespace getNamespace()
    {
        return ns;
    }

    public void setNamespace(Namespace ns)
    {
        this.ns = ns;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    /**
     * Reads the keys every node.ndf has (type, name, comment) from the node's definition.
     */
    public void setNodeValues(Values v)
    {
        if (v == null)
            return;
        String t = v.getString(KEY_NODE_TYPE);
        // The type and the name are filled in only when not yet set, so a node built with its own
        // type keeps that type whatever node.ndf says. The comment is replaced whenever the key is
        // present.
        if (t != null && (nodeType == null || nodeType == NODE_UNKNOWN_TYPE))
            nodeType = NSType.create(t);
        String n = v.getString(KEY_NODE_NSNAME);
        if (n != null && nsName == null)
            nsName = NSName.create(n);
        String c = v.getString(KEY_NODE_COMMENT);
        if (c != null)
            comment = c;
    }

    /**
     * The node's definition as written to node.ndf.
     */
    public Values getValues()
    {
        Values v = new Values();
        // node_type is always written, with a null value when there is no type. The package is
        // written here but setNodeValues does not read it back.
        v.put(KEY_NODE_TYPE, nodeType == null ? null : nodeType.getValue());
        if (nsName != null)
            v.put(KEY_NODE_NSNAME, nsName.getFullName());
        if (pkg != null)
            v.put(KEY_NODE_PKG, pkg.getName());
        if (comment != null)
            v.put(KEY_NODE_COMMENT, comment);
        return v;
    }

    /**
     * The node's definition as an IData.
     */
    public IData getAsData()
    {
        return getValues();
    }

    /**
     * The names of the nodes this node uses; none by default.
     */
    public NSReference[] getDependencies()
    {
        return NSReference.REFERENCE_NONE;
    }

    /**
     * Called when a node that this node may use was renamed; returns true when this node
     * changed.
     */
    public boolean nodeChanged(NSName oldName, NSName newName)
    {
        return false;
    }

    /**
     * The field path part of a dependency path into this node: the sub path of its last step;
     * null when the path cannot be read.
     */
    public String createSubPath(String absolutePath)
    {
        try {
            ServicePathInfo.ServicePathItem[] items = ServicePathInfo.current().parsePath(absolutePath);
            // An empty path gives null, the same as one that cannot be parsed.
            return items.length == 0 ? null : items[items.length - 1].getSubPath();
        } catch (NSException e) {
            return null;
        }
    }

    /**
     * Removes the node from any registry that holds it besides the namespace; true when it
     * was removed from one.
     */
    public boolean unregister()
    {
        return false;
    }

    protected static String getString(IData d, String key)
    {
        if (d == null)
            return null;
        // The cursor is destroyed in the finally block, on the return paths as well.
        IDataCursor c = d.getCursor();
        try {
            if (c.first(key)) {
                Object o = c.getValue();
                return o == null ? null : o.toString();
            }
            return null;
        } finally {
            c.destroy();
        }
    }

    protected static boolean getBool(IData d, String key, boolean def)
    {
        String s = getString(d, key);
        if (s == null || s.length() == 0)
            return def;
        // Any other non-empty value counts as false, even when the default is true. For example,
        // "on" or "TRUE " with a trailing blank gives false.
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
    }

    protected static int getInt(IData d, String key, int def)
    {
        String s = getString(d, key);
        if (s == null || s.length() == 0)
            return def;
        try {
            // Blanks around the number are trimmed, so " 3 " gives 3. "3.0" and out-of-range
            // values give the default.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String toString()
    {
        return nsName == null ? super.toString() : nsName.getFullName();
    }
}
