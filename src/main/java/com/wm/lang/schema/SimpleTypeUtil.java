package com.wm.lang.schema;

import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.util.QName;

/**
 * Makes simple types for fields: by name (a built-in, or a proxy for any other type), or as a
 * copy of another field's type.
 */
public class SimpleTypeUtil
{
    /** The built-in type of this name, or a proxy that names the type. */
    public static SimpleType create(Namespace ns, QName name)
    {
        SimpleType b = BuiltIns.current().get(name);
        // The built-in is copied, so an owner or facet set on the result leaves the shared
        // built-in unchanged.
        if (b != null)
            return b.copy();
        // Any other name becomes a proxy, whose definition is looked up by name when a value is
        // checked.
        return SimpleType.createProxy(name);
    }

    /**
     * A copy of a type for use in another document type: built-ins and proxies are copied as
     * they are, derived types with their facets.
     */
    public static SimpleType cloneSmartly(Namespace ns, SimpleType st, String domain)
    {
        // Null gives null.
        if (st == null)
            return null;
        return st.copy();
    }
}
