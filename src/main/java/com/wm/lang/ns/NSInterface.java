package com.wm.lang.ns;

/**
 * A folder of the namespace: a node that holds other nodes. It is a REST resource when one of
 * its services is a REST handler (<code>_get</code>, <code>_post</code>...).
 */
public abstract class NSInterface extends NSNode
{
    public static final NSType TYPE = NSType.create("interface");

    /** The node types by number, as the older list calls give them. */
    static final NSType[] TYPES_BY_INT = {
        NSNode.NODE_UNKNOWN_TYPE, TYPE, NSService.TYPE, NSRecord.TYPE, NSField.TYPE,
        NSTrigger.TYPE_2, NSSchema.TYPE, NSWSDescriptor.TYPE, NSRESTDescriptor.TYPE
    };

    /**
     * These are matched exactly and case-sensitively against the node name, so "_GET" is not a
     * REST handler.
     */
    static final String[] REST_SERVICE_NAMES = { "_get", "_post", "_put", "_delete", "_patch", "_head", "_options", "_default" };

    protected boolean isRESTResource;

    protected NSInterface(Namespace ns, NSName name)
    {
        super(ns, name, TYPE);
    }

    protected NSInterface(Namespace ns, NSName name, NSType type)
    {
        // A null type falls back to the folder type.
        super(ns, name, type == null ? TYPE : type);
    }

    /** The nodes directly in this folder. */
    public abstract NSNode[] getNodes();

    /** The nodes directly in this folder of one of the types given (all for none). */
    public abstract NSNode[] getNodesByType(NSType[] types);

    public boolean isRESTResource()
    {
        return isRESTResource;
    }

    public void setRESTResource(boolean b)
    {
        // The flag is stored as given and is not checked against isRESTService.
        isRESTResource = b;
    }

    /** True for a service that handles one HTTP method of a REST resource. */
    protected static boolean isRESTService(NSNode node)
    {
        if (!(node instanceof NSService) || node.getNSName() == null || node.getNSName().getNodeName() == null)
            return false;
        String n = node.getNSName().getNodeName().toString();
        for (int i = 0; i < REST_SERVICE_NAMES.length; i++)
            if (REST_SERVICE_NAMES[i].equals(n))
                return true;
        return false;
    }

    /** True for a service that implements an OData entity set (its subtype names it). */
    protected static boolean isODataService(NSNode node)
    {
        if (!(node instanceof NSService))
            return false;
        NSServiceType t = ((NSService) node).getServiceType();
        // The subtype is matched by case-insensitive prefix, so "ODataEntity" qualifies.
        return t != null && t.getSubtype() != null && t.getSubtype().toLowerCase().startsWith("odata");
    }

    protected static NSType intToNSType(int t)
    {
        // The number is an index into TYPES_BY_INT, so the array order must not change. For
        // example, 2 gives NSService.TYPE, while -1 or 9 gives the unknown type.
        if (t < 0 || t >= TYPES_BY_INT.length)
            return NSNode.NODE_UNKNOWN_TYPE;
        return TYPES_BY_INT[t];
    }
}
