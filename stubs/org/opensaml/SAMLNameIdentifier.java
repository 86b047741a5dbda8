package org.opensaml;

import org.w3c.dom.Element;

/**
 * Stand-in for the OpenSAML 1.x name identifier of a subject
 * (saml:NameIdentifier): the name with its qualifier and format.
 */
public class SAMLNameIdentifier
{
    private final String name;
    private final String nameQualifier;
    private final String format;

    SAMLNameIdentifier(Element e)
    {
        this.name = e.getTextContent().trim();
        this.nameQualifier = SAMLResponse.attr(e, "NameQualifier");
        this.format = SAMLResponse.attr(e, "Format");
    }

    public String getName()
    {
        return name;
    }

    public String getNameQualifier()
    {
        return nameQualifier;
    }

    public String getFormat()
    {
        return format;
    }
}
