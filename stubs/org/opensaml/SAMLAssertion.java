package org.opensaml;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Element;

/**
 * Stand-in for an OpenSAML 1.x assertion (saml:Assertion): its id, issuer, issue
 * instant, validity (saml:Conditions), authentication statements, and its enveloped
 * XML signature, checked with the JDK's XML digital signature API. Other kinds of
 * statement are not read.
 */
public class SAMLAssertion
{
    static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

    private final Element element;
    private final String id;
    private final List<SAMLAuthenticationStatement> statements = new ArrayList<SAMLAuthenticationStatement>();

    /** Reads the assertion from its DOM element (namespace-aware). */
    public SAMLAssertion(Element e)
    {
        this.element = e;
        this.id = SAMLResponse.attr(e, "AssertionID");
        for (Element s : SAMLResponse.children(e, SAMLResponse.ASSERTION_NS, "AuthenticationStatement")) {
            statements.add(new SAMLAuthenticationStatement(s));
        }
    }

    public String getId()
    {
        return id;
    }

    public String getIssuer()
    {
        return SAMLResponse.attr(element, "Issuer");
    }

    /** @return the IssueInstant, or null when absent */
    public Date getIssueInstant() throws SAMLException
    {
        return date(SAMLResponse.attr(element, "IssueInstant"));
    }

    /** @return the NotBefore of the conditions, or null when there is none */
    public Date getNotBefore() throws SAMLException
    {
        Element c = SAMLResponse.child(element, SAMLResponse.ASSERTION_NS, "Conditions");
        return c == null ? null : date(SAMLResponse.attr(c, "NotBefore"));
    }

    /** @return the NotOnOrAfter of the conditions, or null when there is none */
    public Date getNotOnOrAfter() throws SAMLException
    {
        Element c = SAMLResponse.child(element, SAMLResponse.ASSERTION_NS, "Conditions");
        return c == null ? null : date(SAMLResponse.attr(c, "NotOnOrAfter"));
    }

    private static Date date(String xsdDateTime) throws SAMLException
    {
        if (xsdDateTime == null) {
            return null;
        }
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(xsdDateTime.trim()).toGregorianCalendar().getTime();
        } catch (DatatypeConfigurationException | IllegalArgumentException e) {
            throw new SAMLException("Not a dateTime: " + xsdDateTime, e);
        }
    }

    /** The assertion's authentication statements, in document order. */
    public Iterator getStatements()
    {
        return statements.iterator();
    }

    private Element signature()
    {
        return SAMLResponse.child(element, DSIG_NS, "Signature");
    }

    /** Whether the assertion carries an enveloped XML signature. */
    public boolean isSigned()
    {
        return signature() != null;
    }

    /** The certificates (X509Certificate) in the signature's KeyInfo, in document order. */
    public Iterator getX509Certificates() throws SAMLException
    {
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        Element sig = signature();
        Element ki = sig == null ? null : SAMLResponse.child(sig, DSIG_NS, "KeyInfo");
        if (ki != null) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                for (Element xd : SAMLResponse.children(ki, DSIG_NS, "X509Data")) {
                    for (Element xc : SAMLResponse.children(xd, DSIG_NS, "X509Certificate")) {
                        byte[] der = Base64.getMimeDecoder().decode(xc.getTextContent().trim());
                        certs.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
                    }
                }
            } catch (CertificateException | IllegalArgumentException e) {
                throw new SAMLException("Cannot read the signature's certificates: " + e.getMessage(), e);
            }
        }
        return certs.iterator();
    }

    /**
     * Checks the assertion's signature with the certificate's public key.
     * @throws SAMLException when the assertion is not signed or the signature does not hold
     */
    public void verify(X509Certificate cert) throws SAMLException
    {
        Element sig = signature();
        if (sig == null) {
            throw new SAMLException("The assertion is not signed");
        }
        if (cert == null) {
            throw new SAMLException("No certificate to verify the assertion's signature with");
        }
        try {
            if (element.hasAttribute("AssertionID")) {
                element.setIdAttribute("AssertionID", true);
            }
            DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), sig);
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
            XMLSignature xs = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
            if (!xs.validate(ctx)) {
                throw new SAMLException("The assertion's signature does not verify");
            }
        } catch (SAMLException e) {
            throw e;
        } catch (Exception e) {
            throw new SAMLException("Cannot verify the assertion's signature: " + e.getMessage(), e);
        }
    }
}
