package org.opensaml;

import org.w3c.dom.Element;

/**
 * Stand-in for the OpenSAML 1.x name identifier of a subject
 * (saml:NameIdentifier).
 */
public class SAMLNameIdentifier
{
    private final String name;

    SAMLNameIdentifier(Element e)
    {
        this.name = e.getTextContent().trim();
    }

    public String getName()
    {
        return name;
    }
}
