package org.opensaml;

import org.w3c.dom.Element;

/**
 * Stand-in for the OpenSAML 1.x subject of a statement (saml:Subject).
 */
public class SAMLSubject
{
    private final SAMLNameIdentifier nameIdentifier;

    SAMLSubject(Element e)
    {
        Element ni = SAMLResponse.child(e, SAMLResponse.ASSERTION_NS, "NameIdentifier");
        this.nameIdentifier = ni == null ? null : new SAMLNameIdentifier(ni);
    }

    /** @return the subject's name identifier, or null when it has none */
    public SAMLNameIdentifier getNameIdentifier()
    {
        return nameIdentifier;
    }
}
