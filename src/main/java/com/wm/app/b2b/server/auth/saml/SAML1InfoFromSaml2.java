package com.wm.app.b2b.server.auth.saml;

import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.opensaml.saml1.core.Assertion;
import org.opensaml.saml1.core.AuthenticationStatement;
import org.opensaml.saml1.core.ConfirmationMethod;
import org.opensaml.saml1.core.Conditions;
import org.opensaml.saml1.core.NameIdentifier;
import org.opensaml.saml1.core.Subject;
import org.opensaml.saml1.core.SubjectConfirmation;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.X509Data;

/**
 * The content of a SAML 1.1 assertion read with the SAML 2 library: issuer, validity, ID,
 * confirmation method and the subject's name (the default user when the subject has none).
 */
public class SAML1InfoFromSaml2 extends SAMLInfo {

    public static final String CONFIRM_METHOD_HOLDER_OF_KEY = "urn:oasis:names:tc:SAML:1.0:cm:holder-of-key";
    public static final String CONFIRM_METHOD_SENDER_VOUCHES = "urn:oasis:names:tc:SAML:1.0:cm:sender-vouches";
    public static final String CONFIRM_METHOD_BEARER = "urn:oasis:names:tc:SAML:1.0:cm:bearer";

    private Assertion assertion;

    public SAML1InfoFromSaml2(Object samlObject, String defaultUserName) throws LoginException {
        super(samlObject);
        process(defaultUserName);
    }

    /**
     * For an object that is not a SAML 1 Assertion nothing is set and assertion stays null.
     */
    private void process(String defaultUserName) {
        if (!(samlObject instanceof Assertion)) {
            return;
        }
        try {
            assertion = (Assertion) samlObject;
            setIssuerName(assertion.getIssuer());
            Conditions conditions = assertion.getConditions();
            // Without Conditions both validity bounds stay unset.
            if (conditions != null) {
                setNotBefore(conditions.getNotBefore() != null ? conditions.getNotBefore().getMillis() : null);
                setNotOnOrAfter(conditions.getNotOnOrAfter() != null ? conditions.getNotOnOrAfter().getMillis() : null);
            }
            setAssertionID(assertion.getID());
            setSigned(assertion.isSigned());
            if (assertion.getIssueInstant() != null) {
                setIssueInstant(assertion.getIssueInstant().getMillis());
            }
            Subject subject = null;
            List<AuthenticationStatement> statements = assertion.getAuthenticationStatements();
            if (statements != null && !statements.isEmpty()) {
                // The subject comes from the first authentication statement only.
                subject = statements.get(0).getSubject();
            }
            String confMethod = null;
            if (subject != null && subject.getSubjectConfirmation() != null) {
                SubjectConfirmation sc = subject.getSubjectConfirmation();
                List<ConfirmationMethod> methods = sc.getConfirmationMethods();
                if (methods != null && !methods.isEmpty()) {
                    // Only the first confirmation method of the subject counts.
                    confMethod = methods.get(0).getConfirmationMethod();
                }
            }
            setConfirmationMethod(confMethod);
            if (CONFIRM_METHOD_HOLDER_OF_KEY.equals(confMethod)) {
                setMethodType(METHOD.HOK);
            } else if (CONFIRM_METHOD_SENDER_VOUCHES.equals(confMethod)) {
                setMethodType(METHOD.SV);
            } else if (CONFIRM_METHOD_BEARER.equals(confMethod)) {
                setMethodType(METHOD.BEARER);
            } else {
                // Also thrown for a missing method. It is caught below and kept through
                // setException, and no user name is set.
                throw new LoginException("SAML Confirmation method " + confMethod + " is not supported.");
            }
            NameIdentifier nid = subject == null ? null : subject.getNameIdentifier();
            if (nid != null) {
                setNameQualifier(nid.getNameQualifier());
                setNameIdFormat(nid.getFormat());
                setUsername(nid.getNameIdentifier());
            } else {
                // A subject without a name identifier, or an assertion without a subject, gets the
                // default user, which may be null.
                setUsername(defaultUserName);
            }
        } catch (Exception e) {
            setException(e);
        }
    }

    /**
     * Validates the signature with the certificate under that alias; throws when the signature was
     * not made with its key.
     */
    public void verify(String truststoreAlias, String certAlias) throws Exception {
        X509Certificate cert = ISKeyStoreAccessorUtil.getCertifcate(truststoreAlias, certAlias);
        BasicX509Credential cred = new BasicX509Credential();
        cred.setEntityCertificate(cert);
        new SignatureValidator(cred).validate(assertion.getSignature());
    }

    public boolean verifyTrust(String truststoreAlias, String certAlias) throws Exception {
        // An unsigned assertion is never trusted.
        if (truststoreAlias == null || assertion == null || assertion.getSignature() == null) {
            return false;
        }
        Certificate cert = ISKeyStoreManager.getInstance().getCertifcate(truststoreAlias, certAlias);
        KeyInfo keyInfo = assertion.getSignature().getKeyInfo();
        if (keyInfo == null || keyInfo.getX509Datas().isEmpty()) {
            return false;
        }
        // Only the first certificate of the first X509Data in the signature's KeyInfo is compared.
        X509Data x509Data = keyInfo.getX509Datas().get(0);
        if (x509Data.getX509Certificates().isEmpty()) {
            return false;
        }
        // The MIME decoder skips the line breaks that base64 text inside XML often has.
        byte[] signer = java.util.Base64.getMimeDecoder().decode(x509Data.getX509Certificates().get(0).getValue());
        return java.util.Arrays.equals(cert.getEncoded(), signer);
    }
}
