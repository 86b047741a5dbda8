/*
 * Authenticates a JAAS login from a SAML assertion carried in the caller's SagCredentials,
 * accepting OpenSAML 1 and 2 assertion objects. initConfiguration reads the module options and
 * message bundle that authenticate later relies on. authenticate wraps the assertion in a SAMLInfo
 * variant, checks that its issuer is configured, checks its validity window against that issuer's
 * clock skew, and optionally checks its signature. It then either installs the assertion's
 * certificates or resolves a user name into userId. commit copies that userId into the shared
 * credentials.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.saml.SAML1Info;
import com.wm.app.b2b.server.auth.saml.SAML1InfoFromSaml2;
import com.wm.app.b2b.server.auth.saml.SAML2Info;
import com.wm.app.b2b.server.auth.saml.SAMLInfo;
import com.wm.app.b2b.server.auth.saml.SAMLIssuer;
import com.wm.app.b2b.server.auth.saml.SAMLIssuerUtil;
import com.wm.app.b2b.server.auth.saml.SamlUtils;
import com.wm.util.FacilityInfo;
import com.wm.util.JournalLogger;
import com.wm.util.text.Strings;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.ResourceBundle;

import javax.security.auth.login.LoginException;

import org.opensaml.SAMLAssertion;
import org.opensaml.saml2.core.Assertion;

public class SamlAssertLoginModule
extends AbstractLoginModule {
    /**
     * Option keys looked up in the JAAS options map by initConfiguration.
     */
    private static final String VERIFY_SIGNATURE = "verifySignature";
    private static final String DEFAULT_USER_NAME = "defaultUserName";
    private static final String SAML_ATTRIB_NAME = "samlAttributeName";
    private static final String PARSE_SAML_ATTRIBUTE = "parse_samlAttribute";
    private boolean verifySignature = true;
    private String defaultUserName = null;
    private String samlAttributeName = null;
    private ResourceBundle bundle = null;
    /**
     * Stays false unless the parse_samlAttribute option is "true"; when set, authenticate splits
     * attribute values into user and realm parts.
     */
    boolean parseSamlAttribute = false;
    private static String BUNDLE_NAME;

    static {
        BUNDLE_NAME = null;
        FacilityInfo f = FacilityInfo.lookup((short)12);
        BUNDLE_NAME = f.getBundleName();
    }

    /**
     * Publishes the identity found by authenticate under the shared-state credentials key before
     * delegating to the base commit, so later modules see the resolved name. Without a userId the
     * login is not committed and false is returned.
     */
    public boolean commit() throws LoginException {
        if (this.userId != null) {
            SagCredentials sagCreds = (SagCredentials)this.sharedState.get("com.zallador.security.jaas.sagcredentials");
            sagCreds.setUserName(this.userId);
            return super.commit();
        }
        return false;
    }

    protected void initConfiguration() {
        String verifyOption = (String)this.options.get(VERIFY_SIGNATURE);
        // Only a case-insensitive "false" turns signature checking off; a missing or misspelt
        // option keeps it on.
        if (!"false".equalsIgnoreCase(verifyOption)) {
            this.verifySignature = true;
        } else {
            this.verifySignature = false;
        }
        this.defaultUserName = (String)this.options.get(DEFAULT_USER_NAME);
        // With no configured name, falls back to the server's default user, or the literal
        // "Default" when none exists, for use as the last identity choice in authenticate.
        if (Strings.isEmpty(this.defaultUserName)) {
            User user = UserManager.getDefaultUser();
            this.defaultUserName = user == null ? "Default" : user.getName();
        }
        String parseFlag = (String)this.options.get(PARSE_SAML_ATTRIBUTE);
        // A value other than "true" or "false" leaves the flag unchanged.
        if ("false".equalsIgnoreCase(parseFlag)) { // parseFlag can be null or invalid
            this.parseSamlAttribute = false;
        } else if ("true".equalsIgnoreCase(parseFlag)) {
            this.parseSamlAttribute = true;
        }
        this.samlAttributeName = (String)this.options.get(SAML_ATTRIB_NAME);
        this.bundle = BundleUtil.getBundle(BUNDLE_NAME);
    }

    public boolean authenticate(SagCredentials userCreds) throws LoginException {
        X509Certificate[] certs;
        SAMLIssuer issuerConfig;
        SAMLInfo samlInfo;
        // Returns false rather than failing when no assertion is present or its type is
        // unsupported, so other modules in the stack can still try.
        Object samlObj = userCreds.getSamlAssertion();
        if (samlObj == null) {
            return false;
        }
        if (!(samlObj instanceof SAMLAssertion || samlObj instanceof Assertion || samlObj instanceof org.opensaml.saml1.core.Assertion)) {
            return false;
        }
        try {
            samlInfo = null;
            boolean saml2 = false;
            if (samlObj instanceof SAMLAssertion) {
                samlInfo = new SAML1Info(samlObj);
            } else if (samlObj instanceof Assertion) {
                // SAML2 assertions need the attribute name before process() runs, so that
                // getAttribValue can later return the configured attribute's value.
                samlInfo = new SAML2Info(samlObj);
                samlInfo.setAttribName(this.samlAttributeName);
                ((SAML2Info)samlInfo).process();
                saml2 = true;
            } else if (samlObj instanceof org.opensaml.saml1.core.Assertion) {
                samlInfo = new SAML1InfoFromSaml2(samlObj, this.defaultUserName);
            } else {
                return false;
            }
            // Parsing errors recorded by the SAMLInfo constructors are raised here, before any
            // logging or validation uses the parsed fields.
            if (samlInfo.getException() != null) {
                throw samlInfo.getException();
            }
            String samlTxt = saml2 ? "SAML2" : "SAML";
            if (samlInfo.getNotBefore() != null) {
                JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion] NotBefore is " + new Date(samlInfo.getNotBefore()));
            }
            if (samlInfo.getNotOnOrAfter() != null) {
                JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion] NotOnOrAfter is " + new Date(samlInfo.getNotOnOrAfter()));
            }
            JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion] Issuer is " + samlInfo.getIssuerName());
            JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion] ID is " + samlInfo.getAssertionID());
            if (samlInfo.getIssueInstant() != null) {
                JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion]] Issue Instance is " + new Date(samlInfo.getIssueInstant()));
            }
            JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion] Confirmation method is " + samlInfo.getConfirmationMethod());
            String issuer = samlInfo.getIssuerName();
            // Assertions from issuers without a SAMLIssuer entry are rejected, and any certificate
            // chain on the credentials is cleared so it cannot be used later.
            if ((issuerConfig = SAMLIssuerUtil.getSAMLIssuer(issuer)) == null) {
                JournalLogger.logError(25, 12, issuer);
                userCreds.setX509CertChain(null);
                throw new LoginException(BundleUtil.getString(this.bundle, "12.25", new Object[]{issuer}));
            }
            Long notbefore = samlInfo.getNotBefore();
            if (notbefore != null) {
                Date current = new Date();
                // The skew widens the window on both sides, in the millisecond units of
                // Date.getTime. Example: notBefore 10,000 and skew 3,000 accept a current time of
                // 8,000 but reject 6,000.
                if (current.getTime() < notbefore - issuerConfig.getClockSkew()) {
                    JournalLogger.logError(23, 12, current, new Date(notbefore));
                    throw new LoginException(BundleUtil.getString(this.bundle, "12.23", new Object[]{current, new Date(notbefore)}));
                }
                JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion] NotBefore validation suceeded.");
            }
            Long notafter = samlInfo.getNotOnOrAfter();
            if (notafter != null) {
                Date current = new Date();
                // Example: NotOnOrAfter 10,000 with skew 3,000 accepts a current time of 12,999
                // and rejects 13,000.
                if (current.getTime() - issuerConfig.getClockSkew() >= notafter) {
                    JournalLogger.logError(24, 12, current, new Date(notafter));
                    throw new LoginException(BundleUtil.getString(this.bundle, "12.24", new Object[]{current, new Date(notafter)}));
                }
                JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion] NotOnOrAfter validation suceeded.");
            }
            if (this.verifySignature) {
                // With verification on, an unsigned assertion fails outright. The signature is
                // verified against the issuer's truststore alias and certificate alias, and any
                // error becomes a LoginException.
                if (!samlInfo.isSigned()) {
                    JournalLogger.logWarning(32, 12);
                    userCreds.setX509CertChain(null);
                    throw new LoginException(BundleUtil.getString(this.bundle, "12.32"));
                } else {
                    try {
                        samlInfo.verify(issuerConfig.getTruststoreAlias(), issuerConfig.getCertAlias());
                        JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion] Signature verification succeeded for URI: " + samlInfo.getAssertionID());
                    }
                    catch (Exception e) {
                        JournalLogger.logError(31, 12, e.getLocalizedMessage());
                        userCreds.setX509CertChain(null);
                        throw new LoginException(BundleUtil.getString(this.bundle, "12.31", e.getMessage()));
                    }
                }
            }
            // When the assertion carries certificates, they replace the credentials' chain and
            // authenticate returns true without setting userId here. For holder-of-key, the first
            // assertion certificate must match the first certificate already on the credentials, a
            // check that is skipped when the credentials have no chain.
            if ((certs = samlInfo.getCerts()) != null) {
                if (samlInfo.getMethodType() == SAMLInfo.METHOD.HOK) {
                    X509Certificate[] signCerts = userCreds.getX509CertChain();
                    if (signCerts != null && !SamlUtils.compareCerts(certs[0], signCerts[0])) {
                        JournalLogger.logError(30, 12);
                        throw new LoginException(BundleUtil.getString(this.bundle, "12.30"));
                    }
                }
                JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion] Subject-KeyInfo Certificate DN is: " + certs[0].getSubjectDN().toString());
                userCreds.setX509CertChain(certs);
                return true;
            }
            // Sender-vouches and bearer assertions resolve the NameID to a known user. A transient
            // NameID, or a name no user matches, maps to the server's default user.
            if (samlInfo.getMethodType() == SAMLInfo.METHOD.SV || samlInfo.getMethodType() == SAMLInfo.METHOD.BEARER) {
                JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion] NameID is : " + samlInfo.getUsername());
                if ("urn:oasis:names:tc:SAML:2.0:nameid-format:transient".equals(samlInfo.getNameIdFormat())) {
                    JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion] NameID uses transient format; skipping name resolution and, assuming Default user.");
                    this.userId = UserManager.getDefaultUser().getName();
                    return true;
                }
                User user = UserManager.getUser(samlInfo.getUsername());
                if (user != null) {
                    this.userId = user.getName();
                    JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion] NameID (" + samlInfo.getUsername() + ") resolved to user: " + this.userId);
                    return true;
                }
                JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion] NameID (" + samlInfo.getUsername() + ") did not resolve to any user; assuming Default user.");
                this.userId = UserManager.getDefaultUser().getName();
                return true;
            }
            // Reached only for other confirmation methods, and only when an attribute name is
            // configured and the assertion holds a value for it.
            if (!Strings.isEmpty(this.samlAttributeName) && !Strings.isEmpty(samlInfo.getAttribValue())) {
                String username = samlInfo.getAttribValue();
                String realmName = null;
                String userStr = null;
                if (this.parseSamlAttribute) {
                    userStr = username;
                    // 64 is '@' and is checked first: "jdoe@corp" gives user "jdoe" and realm
                    // "corp", while "corp\jdoe" gives realm "corp" and user "jdoe". A separator at
                    // index 0 is ignored. The realm is only logged; lookup uses the user part
                    // alone.
                    int index = username.indexOf(64);
                    if (index > 0) {
                        username = userStr.substring(0, index);
                        realmName = userStr.substring(index + 1);
                    } else if ((index = username.indexOf("\\")) > 0) {
                        realmName = userStr.substring(0, index);
                        username = userStr.substring(index + 1);
                    }
                    JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion] Attribute value (" + samlInfo.getAttribValue() + ") parsed to username= " + username + "; realmName=" + realmName);
                }
                User user = UserManager.getUser(username);
                if (user != null) {
                    this.userId = user.getName();
                    JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion] Attribute value (" + samlInfo.getAttribValue() + ") resolved to user: " + this.userId);
                    return true;
                }
                JournalLogger.log(9999, 12, 7, "[" + samlTxt + " Assertion] Attribute value (" + samlInfo.getAttribValue() + ") did not resolve to any user; assuming Default user.");
                this.userId = UserManager.getDefaultUser().getName();
                return true;
            }
            // Last fallbacks: the assertion's subject name is used as is, without a user lookup,
            // and after it the configured default name. When both are absent, userId is cleared
            // and false is returned.
            if (samlInfo.getUsername() != null) {
                this.userId = samlInfo.getUsername();
                return true;
            }
            if (!Strings.isEmpty(this.defaultUserName)) {
                this.userId = this.defaultUserName;
                return true;
            }
            this.userId = null;
        }
        catch (Exception e) {
            System.out.println("");
            e.printStackTrace();
            if (JournalLogger.isLogEnabled(12, 7)) {
                Server.logError(e);
            }
            LoginException le = new LoginException(e.getLocalizedMessage());
            le.setStackTrace(e.getStackTrace());
            throw le;
        }
        return false;
    }

    /**
     * Returns the text between the fourth character and the first comma, for example "cn=jdoe,o=x"
     * gives "jdoe". A name without a comma makes substring throw StringIndexOutOfBoundsException.
     */
    private static String getUid(String loginName) {
        if (loginName == null || loginName.length() == 0) {
            return null;
        }
        int index = loginName.indexOf(44);
        return loginName.substring(3, index);
    }
}
