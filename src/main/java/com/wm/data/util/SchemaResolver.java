package com.wm.data.util;

import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.util.QName;

/**
 * Answers questions about the XML schema types of a schema domain while XML data is checked:
 * the simple type of a name, and whether one type derives from another.
 */
public class SchemaResolver
{
    private final Namespace ns;
    private final String domain;

    public SchemaResolver(Namespace ns, String domain)
    {
        this.ns = ns;
        this.domain = domain;
    }

    public String getDomain()
    {
        return domain;
    }

    /** The built-in simple type of that name, or null. */
    public SimpleType findSimpleType(QName name)
    {
        if (name == null)
            return null;
        return BuiltIns.current().get(name);
    }

    /** True when the type is the base type or derives from it. */
    public boolean isDerivedFrom(QName type, QName base)
    {
        if (type == null || base == null)
            return false;
        // Equal names count as derived, even for a type unknown to BuiltIns.
        if (type.equals(base))
            return true;
        SimpleType st = findSimpleType(type);
        // Only built-in types are looked up, so a type BuiltIns does not know derives from nothing
        // but itself.
        return st != null && st.getTypeHeirarchy().contains(base);
    }
}
