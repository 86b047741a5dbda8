package org.opensaml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Stand-in for an OpenSAML 1.x assertion (saml:Assertion) read from a response:
 * its id and authentication statements. Other kinds of statement are not
 * read.
 */
public class SAMLAssertion
{
    private final String id;
    private final List<SAMLAuthenticationStatement> statements = new ArrayList<SAMLAuthenticationStatement>();

    SAMLAssertion(Element e)
    {
        this.id = SAMLResponse.attr(e, "AssertionID");
        for (Element s : SAMLResponse.children(e, SAMLResponse.ASSERTION_NS, "AuthenticationStatement")) {
            statements.add(new SAMLAuthenticationStatement(s));
        }
    }

    public String getId()
    {
        return id;
    }

    /** The assertion's authentication statements, in document order. */
    public Iterator getStatements()
    {
        return statements.iterator();
    }
}
