package com.wm.app.b2b.server.auth.saml;

import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;

import javax.security.auth.login.LoginException;

import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLSubject;

/**
 * The content of a SAML 1.x assertion given as a legacy assertion object: issuer, validity, ID,
 * signature, confirmation method and the subject's name from its authentication statement.
 */
public class SAML1Info extends SAMLInfo {

    public static final String CONFIRM_METHOD_HOLDER_OF_KEY = "urn:oasis:names:tc:SAML:1.0:cm:holder-of-key";
    public static final String CONFIRM_METHOD_SENDER_VOUCHES = "urn:oasis:names:tc:SAML:1.0:cm:sender-vouches";
    public static final String CONFIRM_METHOD_BEARER = "urn:oasis:names:tc:SAML:1.0:cm:bearer";

    private SAMLAssertion assertion;

    public SAML1Info(Object samlObject) throws LoginException {
        super(samlObject);
        process();
    }

    /**
     * For an object that is not a SAMLAssertion nothing is set and assertion stays null, so
     * verifyTrust returns false.
     */
    private void process() {
        if (!(samlObject instanceof SAMLAssertion)) {
            return;
        }
        try {
            assertion = (SAMLAssertion) samlObject;
            setIssuerName(assertion.getIssuer());
            setAssertionID(assertion.getId());
            setSigned(assertion.isSigned());
            Date nb = assertion.getNotBefore();
            Date na = assertion.getNotOnOrAfter();
            Date ii = assertion.getIssueInstant();
            // Dates become epoch milliseconds; absent dates stay null.
            setNotBefore(nb == null ? null : Long.valueOf(nb.getTime()));
            setNotOnOrAfter(na == null ? null : Long.valueOf(na.getTime()));
            setIssueInstant(ii == null ? null : Long.valueOf(ii.getTime()));
            SAMLSubject subject = null;
            // The subject comes from the first authentication statement only; other kinds of
            // statements are skipped.
            for (Iterator it = assertion.getStatements(); it.hasNext();) {
                Object st = it.next();
                if (st instanceof SAMLAuthenticationStatement) {
                    subject = ((SAMLAuthenticationStatement) st).getSubject();
                    break;
                }
            }
            String confMethod = null;
            if (subject != null) {
                Iterator methods = subject.getConfirmationMethods();
                if (methods != null && methods.hasNext()) {
                    // Only the first confirmation method counts.
                    confMethod = String.valueOf(methods.next());
                }
            }
            setConfirmationMethod(confMethod);
            if (CONFIRM_METHOD_SENDER_VOUCHES.equals(confMethod)) {
                setMethodType(METHOD.SV);
            } else if (CONFIRM_METHOD_BEARER.equals(confMethod)) {
                setMethodType(METHOD.BEARER);
            } else if (CONFIRM_METHOD_HOLDER_OF_KEY.equals(confMethod)) {
                setMethodType(METHOD.HOK);
            } else {
                // Also thrown for a missing method. It is caught below and kept through
                // setException, so the constructor does not throw it, and the name fields stay
                // unset.
                throw new LoginException("SAML Confirmation method " + confMethod + " is not supported.");
            }
            // Without a name identifier the user name stays unset.
            SAMLNameIdentifier nid = subject == null ? null : subject.getNameIdentifier();
            if (nid != null) {
                setNameQualifier(nid.getNameQualifier());
                setNameIdFormat(nid.getFormat());
                setUsername(nid.getName());
            }
        } catch (Exception e) {
            // Every failure is kept on the object, not thrown; callers have to check for it.
            setException(e);
        }
    }

    /**
     * Checks the assertion's signature with the certificate under that alias; throws when it does
     * not match.
     */
    public void verify(String truststoreAlias, String certAlias) throws Exception {
        X509Certificate cert = ISKeyStoreAccessorUtil.getCertifcate(truststoreAlias, certAlias);
        assertion.verify(cert);
    }

    /**
     * True only when a certificate carried in the signature equals the truststore certificate byte
     * for byte in its encoded form.
     */
    public boolean verifyTrust(String truststoreAlias, String certAlias) throws Exception {
        if (truststoreAlias == null || assertion == null) {
            return false;
        }
        Certificate cert = ISKeyStoreManager.getInstance().getCertifcate(truststoreAlias, certAlias);
        Iterator signers = assertion.getX509Certificates();
        while (signers != null && signers.hasNext()) {
            Object c = signers.next();
            if (c instanceof Certificate && java.util.Arrays.equals(((Certificate) c).getEncoded(), cert.getEncoded())) {
                return true;
            }
        }
        return false;
    }
}
