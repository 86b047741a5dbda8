package org.opensaml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Stand-in for the OpenSAML 1.x subject of a statement (saml:Subject): its name
 * identifier and the confirmation methods of its saml:SubjectConfirmation.
 */
public class SAMLSubject
{
    private final SAMLNameIdentifier nameIdentifier;
    private final List<String> confirmationMethods = new ArrayList<String>();

    SAMLSubject(Element e)
    {
        Element ni = SAMLResponse.child(e, SAMLResponse.ASSERTION_NS, "NameIdentifier");
        this.nameIdentifier = ni == null ? null : new SAMLNameIdentifier(ni);
        Element sc = SAMLResponse.child(e, SAMLResponse.ASSERTION_NS, "SubjectConfirmation");
        if (sc != null) {
            for (Element m : SAMLResponse.children(sc, SAMLResponse.ASSERTION_NS, "ConfirmationMethod")) {
                confirmationMethods.add(m.getTextContent().trim());
            }
        }
    }

    /** @return the subject's name identifier, or null when it has none */
    public SAMLNameIdentifier getNameIdentifier()
    {
        return nameIdentifier;
    }

    /** The confirmation method URIs (String), in document order. */
    public Iterator getConfirmationMethods()
    {
        return confirmationMethods.iterator();
    }
}
