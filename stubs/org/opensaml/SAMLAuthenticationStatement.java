package org.opensaml;

import org.w3c.dom.Element;

/**
 * Stand-in for the OpenSAML 1.x authentication statement
 * (saml:AuthenticationStatement): who was authenticated, and how.
 */
public class SAMLAuthenticationStatement
{
    private final SAMLSubject subject;
    private final String authMethod;

    SAMLAuthenticationStatement(Element e)
    {
        Element s = SAMLResponse.child(e, SAMLResponse.ASSERTION_NS, "Subject");
        this.subject = s == null ? null : new SAMLSubject(s);
        // The AuthenticationInstant is not read, unlike OpenSAML's getAuthInstant.
        this.authMethod = SAMLResponse.attr(e, "AuthenticationMethod");
    }

    public SAMLSubject getSubject()
    {
        return subject;
    }

    public String getAuthMethod()
    {
        return authMethod;
    }
}
