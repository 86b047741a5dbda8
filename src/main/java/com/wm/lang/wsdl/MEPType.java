package com.wm.lang.wsdl;

/**
 * The message exchange pattern of a web service operation.
 */
public enum MEPType
{
    MEP_URI_IN_ONLY("http://www.w3.org/ns/wsdl/in-only"),
    MEP_URI_ROBUST_IN_ONLY("http://www.w3.org/ns/wsdl/robust-in-only"),
    MEP_URI_IN_OUT("http://www.w3.org/ns/wsdl/in-out");

    private final String uri;

    MEPType(String uri)
    {
        this.uri = uri;
    }

    public String getURI()
    {
        return uri;
    }

    /** The pattern of this URI (or of this name); in-out for anything else. */
    public static MEPType fromString(String s)
    {
        // Matches the full URI exactly, or the constant's name in any case, e.g.
        // "mep_uri_in_only". Null and unknown strings give in-out.
        if (s != null)
            for (MEPType t : values())
                if (t.uri.equals(s) || t.name().equalsIgnoreCase(s))
                    return t;
        return MEP_URI_IN_OUT;
    }
}
