package com.wm.lang.schema;

import com.wm.util.Name;

/**
 * The namespaces of the W3C XML Schema drafts and recommendation, and of schema instances.
 */
public interface W3CKeys
{
    /**
     * XSD_NS is the recommendation's namespace and the next two are drafts. BuiltIns.get accepts
     * all three.
     */
    public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
    public static final String XSD_NS_2000 = "http://www.w3.org/2000/10/XMLSchema";
    public static final String XSD_NS_1999 = "http://www.w3.org/1999/XMLSchema";
    public static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

    public static final Name NAME_XSD_NS = Name.create(XSD_NS);
    public static final Name NAME_XSI_NS = Name.create(XSI_NS);
}
