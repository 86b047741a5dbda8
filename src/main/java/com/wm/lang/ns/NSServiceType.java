package com.wm.lang.ns;

/**
 * The implementation type of a service (<code>java</code>, <code>flow</code>,
 * <code>spec</code>, or an adapter's own type) and its subtype, written <code>type/subtype</code>.
 */
public class NSServiceType extends NSType
{
    private static final long serialVersionUID = 1L;

    public static final String SVC_JAVA = "java";
    public static final String SVC_FLOW = "flow";
    public static final String SVC_SPEC = "spec";
    public static final String SVCSUB_UNKNOWN = "unknown";
    public static final String SVCSUB_DEFAULT = "default";

    private final String type;
    private final String subtype;

    protected NSServiceType(String type, String subtype)
    {
        // The NSType value is "type/subtype": create("java", null) gives "java/unknown". The
        // instance is built directly, not through NSType.create.
        super(type + "/" + subtype);
        this.type = type;
        this.subtype = subtype;
    }

    public static NSServiceType create(String type, String subtype)
    {
        return new NSServiceType(type, subtype == null ? SVCSUB_UNKNOWN : subtype);
    }

    /** Parses <code>type/subtype</code> (or just <code>type</code>). */
    public static NSServiceType create(String value)
    {
        if (value == null)
            return null;
        // Split at the first slash only. "flow/a/b" gives type "flow" and subtype "a/b"; "java"
        // gives "java/unknown".
        int slash = value.indexOf('/');
        if (slash < 0)
            return create(value, SVCSUB_UNKNOWN);
        return create(value.substring(0, slash), value.substring(slash + 1));
    }

    public String getType()
    {
        return type;
    }

    public String getSubtype()
    {
        return subtype;
    }


    public boolean isJavaService()
    {
        return SVC_JAVA.equals(type);
    }

    public boolean isFlowService()
    {
        return SVC_FLOW.equals(type);
    }

    public boolean isSpecService()
    {
        return SVC_SPEC.equals(type);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof NSServiceType))
            return false;
        NSServiceType t = (NSServiceType) o;
        // Equal when type and subtype are equal. hashCode uses "type/subtype", built from the same
        // two, so the two agree.
        return t.type.equals(type) && t.subtype.equals(subtype);
    }

    public int hashCode()
    {
        return getValue().hashCode();
    }

    public String toString()
    {
        return getValue();
    }
}
