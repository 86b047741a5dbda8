package org.opensaml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for an OpenSAML 1.x response (samlp:Response), read from the SOAP
 * answer of a responder; only a response with a Success status is accepted.
 */
public class SAMLResponse
{
    static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:1.0:assertion";
    static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:1.0:protocol";

    private final List<SAMLAssertion> assertions = new ArrayList<SAMLAssertion>();

    SAMLResponse(Element e) throws SAMLException
    {
        Element status = child(e, PROTOCOL_NS, "Status");
        Element code = status == null ? null : child(status, PROTOCOL_NS, "StatusCode");
        String value = code == null ? null : code.getAttribute("Value");
        if (value == null || !(value.equals("Success") || value.endsWith(":Success"))) {
            Element msg = status == null ? null : child(status, PROTOCOL_NS, "StatusMessage");
            throw new SAMLException("SAML responder answered with status " + value
                    + (msg == null ? "" : ": " + msg.getTextContent().trim()));
        }
        for (Element a : children(e, ASSERTION_NS, "Assertion")) {
            assertions.add(new SAMLAssertion(a));
        }
    }

    /** Reads the samlp:Response out of a SOAP envelope (or a bare response). */
    static SAMLResponse read(InputStream in) throws SAMLException
    {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = f.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new SAMLException("Cannot read the SAML response: " + e.getMessage(), e);
        }
        NodeList nl = doc.getElementsByTagNameNS(PROTOCOL_NS, "Response");
        if (nl.getLength() == 0) {
            NodeList fault = doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Fault");
            throw new SAMLException(fault.getLength() > 0 ? "SOAP fault: " + fault.item(0).getTextContent().trim()
                    : "The answer holds no SAML response");
        }
        return new SAMLResponse((Element) nl.item(0));
    }

    /** The response's assertions (SAMLAssertion), in document order. */
    public Iterator getAssertions()
    {
        return assertions.iterator();
    }

    // ---- DOM helpers for the SAML classes ----

    static String attr(Element e, String name)
    {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    static Element child(Element parent, String ns, String local)
    {
        List<Element> l = children(parent, ns, local);
        return l.isEmpty() ? null : l.get(0);
    }

    static List<Element> children(Element parent, String ns, String local)
    {
        List<Element> out = new ArrayList<Element>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && ns.equals(n.getNamespaceURI()) && local.equals(n.getLocalName())) {
                out.add((Element) n);
            }
        }
        return out;
    }
}
