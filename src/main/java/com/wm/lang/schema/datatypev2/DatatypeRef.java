package com.wm.lang.schema.datatypev2;

import com.wm.util.QName;

/**
 * The reference to a simple type of a schema domain (com.wm.lang.schema.datatype.DatatypeRef)
 * under the name of this package.
 */
public class DatatypeRef extends com.wm.lang.schema.datatype.DatatypeRef
{
    private static final long serialVersionUID = 1L;

    public DatatypeRef(QName qname, String schemaDomain)
    {
        super(qname, schemaDomain);
    }

    /**
     * Overridden so that copy of this class gives this class, not the parent.
     */
    protected com.wm.lang.schema.datatype.DatatypeRef newRef(QName qname, String schemaDomain)
    {
        return new DatatypeRef(qname, schemaDomain);
    }
}
