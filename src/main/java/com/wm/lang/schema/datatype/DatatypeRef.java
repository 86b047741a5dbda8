package com.wm.lang.schema.datatype;

import com.wm.lang.schema.SimpleType;
import com.wm.util.QName;

/**
 * A reference from a field to a simple type declared in a schema of a schema domain: a proxy
 * whose definition is looked up by its qualified name in that domain.
 */
public class DatatypeRef extends SimpleType
{
    private static final long serialVersionUID = 1L;

    private final String schemaDomain;

    public DatatypeRef(QName qname, String schemaDomain)
    {
        // The type has no base of its own. Marking it as a proxy shows its definition is looked up
        // by name in the schema domain.
        super(qname, (SimpleType) null);
        this.proxy = true;
        this.schemaDomain = schemaDomain;
    }

    /** The schema domain the referenced type is declared in; null for the default domain. */
    public String getSchemaDomain()
    {
        return schemaDomain;
    }

    /**
     * The copy keeps the owner and the target owner name, and goes through newRef so that
     * subclasses copy as their own class.
     */
    public SimpleType copy()
    {
        DatatypeRef r = newRef(qname, schemaDomain);
        r.setOwner(getOwner());
        r.setTargetOwnerName(getTargetOwnerName());
        return r;
    }

    /** A new reference of this class, for copy. */
    protected DatatypeRef newRef(QName qname, String schemaDomain)
    {
        return new DatatypeRef(qname, schemaDomain);
    }
}
