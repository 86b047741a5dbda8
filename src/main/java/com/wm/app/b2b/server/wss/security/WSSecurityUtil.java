package com.wm.app.b2b.server.wss.security;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpoint.TransportInfo.TransportType;
import com.wm.lang.websvc.WSEndpoint.WSEndpointAliasType;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.passman.PasswordManagerException;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;
import com.zallador.wsstack.commons.handler.security.WSRampartConfigLoader;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.MessageContext;
import org.apache.rampart.RampartException;
import org.apache.rampart.RampartMessageData;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSSecurityEngineResult;

/**
 * Message-level security (WS-Security through Rampart) of the server's web services: the security
 * context of a message (its web service descriptor, endpoint alias and the credentials passed in
 * by the caller), the keys, certificates and passwords it resolves from them, the trust check of
 * signing certificates and the configuration handed to Rampart.
 */
public class WSSecurityUtil {

    /**
     * Property under which the SecurityContext is kept on the message context or options.
     */
    public static final String SECURITY_CONTEXT = "$IS.SECURITY.CONTEXT";
    private static final String B2B_CORE_BUNDLE = "com.wm.app.b2b.server.resources.B2BCoreMsgBundle";

    private WSSecurityUtil() {
    }

    // ------------------------------------------------------------------ configuration

    /**
     * Puts the security context of an outbound request (or asynchronous response) on the
     * options: the descriptor, the endpoint alias and what the pipeline's auth/message document
     * passes in (user, pass, keyStoreAlias, keyAlias, serverCerts), and the Rampart configuration
     * that the Rampart config loader hands to Rampart.
     */
    public static void applySecurityConfiguration(WSStackUtils.PropertyAccessor accessor, IData pipeline, NSWSDescriptor wsd,
                                                  WSEndpoint endpoint, boolean isAsyncResponse) {
        SecurityContext ctx = new SecurityContext();
        ctx.setWebServiceDescriptor(wsd);
        ctx.setEndpoint(endpoint);
        SecurityContext.PassedinInfo info = new SecurityContext.PassedinInfo();
        // Only pipeline/auth/message is read; a missing level leaves the passed-in info empty, but
        // it is still set on the context.
        IData message = null;
        if (pipeline != null) {
            IDataCursor c = pipeline.getCursor();
            IData auth = IDataUtil.getIData(c, "auth");
            c.destroy();
            if (auth != null) {
                IDataCursor ac = auth.getCursor();
                message = IDataUtil.getIData(ac, "message");
                ac.destroy();
            }
        }
        if (message != null) {
            IDataCursor mc = message.getCursor();
            info.setUser(IDataUtil.getString(mc, "user"));
            info.setPassword(IDataUtil.getString(mc, "pass"));
            info.setKeyStoreAlias(IDataUtil.getString(mc, "keyStoreAlias"));
            info.setPrivateKeyAlias(IDataUtil.getString(mc, "keyAlias"));
            // serverCerts may be a Certificate, encoded bytes or an array whose first element is
            // one; anything else is dropped.
            Object partner = IDataUtil.get(mc, "serverCerts");
            mc.destroy();
            Certificate cert = toCertificate(partner);
            // An unreadable certificate is left unset, so the alias's partner certificate can be
            // used instead.
            if (cert != null) {
                info.setPartnerCert(cert);
            }
        }
        ctx.setPassedinInfo(info);
        accessor.setProperty(SECURITY_CONTEXT, ctx);
        // the consumer's Rampart configuration: its user, whose password the callback gives
        accessor.setProperty(WSRampartConfigLoader.RAMPART_CONFIG_PROPERTIES,
                rampartConfigProperties(ISClientSidePolicyBasedResultsValidator.class, resolveUsernamePassword(ctx)[0]));
    }

    /**
     * The Rampart configuration of a provider request: the password callback, the crypto classes,
     * the results validator and the user name token validator of the server.
     */
    public static Map<String, Object> getServerSideRampartConfigProperties(MessageContext msgContext) throws LocalizedWSSecurityException {
        WSEndpoint endpoint = fetchEndpointAlias(msgContext);
        Map<String, Object> props = rampartConfigProperties(ISServerSidePolicyBasedResultsValidator.class,
                endpoint != null && endpoint.getMessageInfo() != null ? endpoint.getMessageInfo().getUser() : null);
        // Only the provider side swaps in this validator, so clear text tokens are checked against
        // the server's users.
        props.put("USERNAME_TOKEN_VALIDATOR", ISUsernameTokenValidator.class.getName());
        return props;
    }

    /**
     * The Rampart configuration both sides share: the password callback, the crypto classes, the
     * side's results validator and the user, when there is one.
     */
    private static Map<String, Object> rampartConfigProperties(Class<?> policyValidator, String user) {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("passwordCallbackClass", PasswordCallbackHandler.class.getName());
        props.put("signatureCrypto", SignatureCrypto.class.getName());
        props.put("encryptionCrypto", EncryptionCrypto.class.getName());
        props.put("policyValidatorCbClass", policyValidator.getName());
        // An empty user is left out rather than set as an empty name.
        if (user != null && user.length() > 0) {
            props.put("user", user);
        }
        return props;
    }

    /**
     * The endpoint alias of the message: the response alias of a message addressing reply, or the
     * alias named on the context or its options.
     */
    public static WSEndpoint fetchEndpointAlias(MessageContext msgContext) {
        if (msgContext == null) {
            return null;
        }
        // A response alias takes precedence over any alias named by property.
        Object resp = msgContext.getProperty("$IS.RESPONSE.ENDPOINT.ALIAS");
        if (resp instanceof WSEndpoint) {
            return (WSEndpoint) resp;
        }
        Object name = msgContext.getProperty("$IS.ENDPOINT.ALIAS.NAME");
        Options opts = msgContext.getOptions();
        // A name on the context wins over one on the options.
        if (name == null && opts != null) {
            name = opts.getProperty("$IS.ENDPOINT.ALIAS.NAME");
        }
        // A missing name, or one of any other type, means no alias.
        if (!(name instanceof String)) {
            return null;
        }
        // The message's side decides whether provider or consumer aliases are searched.
        WSEndpointAliasType type = msgContext.isServerSide() ? WSEndpointAliasType.PROVIDER : WSEndpointAliasType.CONSUMER;
        // Transports are tried in this order and the first match wins, so a name defined for both
        // HTTPS and HTTP resolves to the HTTPS alias.
        TransportType[] transports = { TransportType.HTTPS, TransportType.HTTP, TransportType.JMS };
        for (TransportType t : transports) {
            try {
                WSEndpoint ep = WSEndpointManagerFacade.getEndpoint((String) name, type, t);
                if (ep != null) {
                    return ep;
                }
            } catch (Exception e) {
                // not an alias of this transport
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ credentials

    private static String messageInfo(WSEndpoint ep, String key) {
        if (ep == null || ep.getMessageInfo() == null) {
            return null;
        }
        // The message settings are read as seen by the alias's own type.
        IData d = ep.getMessageInfo().getAsData(ep.getAliasType());
        if (d == null) {
            return null;
        }
        IDataCursor c = d.getCursor();
        String v = IDataUtil.getString(c, key);
        c.destroy();
        // Empty values count as unset, so callers fall back exactly as for null.
        return v == null || v.length() == 0 ? null : v;
    }

    /**
     * The keystore and key to sign or decrypt with: those passed in, otherwise those of the
     * endpoint alias. Returns {KeyStore, keystore alias, key alias}; the keystore is null when
     * none is configured.
     */
    public static Object[] resolveKeystoreAndKeyAliases(MessageContext msgContext, SecurityContext ctx, boolean forSignature)
            throws LocalizedWSSecurityException {
        String ksAlias = null;
        String keyAlias = null;
        if (ctx != null && ctx.getPassedinInfo() != null) {
            ksAlias = ctx.getPassedinInfo().getKeyStoreAlias();
            keyAlias = ctx.getPassedinInfo().getPrivateKeyAlias();
        }
        // The alias is used only when no keystore alias was passed in; its key alias then replaces
        // any passed-in key alias too.
        if (ksAlias == null && ctx != null) {
            ksAlias = messageInfo(ctx.getEndpoint(), "keyStoreAlias");
            keyAlias = messageInfo(ctx.getEndpoint(), "keyAlias");
        }
        if (ksAlias == null) {
            // No keystore is not an error here; callers get three nulls.
            return new Object[] { null, null, null };
        }
        try {
            KeyStore ks = ISKeyStoreManager.getInstance().getKeyStore(ksAlias);
            return new Object[] { ks, ksAlias, keyAlias };
        } catch (Exception e) {
            JournalLogger.logError(9998, 88, e);
            throw new LocalizedWSSecurityException(B2B_CORE_BUNDLE, "88.203", null, e);
        }
    }

    /** The certificate of the provider to encrypt for: the one passed in, else the alias's partner certificate. */
    public static Certificate resolvePartnerCertificateOnConsumerSide(MessageContext msgContext, SecurityContext ctx)
            throws LocalizedWSSecurityException {
        // A certificate passed in by the caller wins over the alias's file.
        if (ctx != null && ctx.getPassedinInfo() != null && ctx.getPassedinInfo().getPartnerCert() != null) {
            return ctx.getPassedinInfo().getPartnerCert();
        }
        return partnerCertOfAlias(ctx);
    }

    /** The certificate of the consumer to encrypt the response for: its signing certificate, else the alias's. */
    public static Certificate resolvePartnerCertificateForEncryptionOnProviderSide(MessageContext msgContext, SecurityContext ctx)
            throws LocalizedWSSecurityException {
        // The certificate that signed the request, kept by extractSignatureCertificateFromResults,
        // is preferred, so the response is encrypted for its signer.
        if (ctx != null && ctx.getSigningCertificate() != null) {
            return ctx.getSigningCertificate();
        }
        return partnerCertOfAlias(ctx);
    }

    private static Certificate partnerCertOfAlias(SecurityContext ctx) throws LocalizedWSSecurityException {
        // partnerCertificate holds a file path; an unset value means no certificate rather than an
        // error.
        String file = ctx == null ? null : messageInfo(ctx.getEndpoint(), "partnerCertificate");
        if (file == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Only the first certificate in the file is read.
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (Exception e) {
            // Any open or parse failure becomes message 88.112.
            throw new LocalizedWSSecurityException(B2B_CORE_BUNDLE, "88.112", null, e);
        } finally {
            if (in != null) {
                // A close failure is ignored so it neither hides the result nor replaces the first
                // error.
                try { in.close(); } catch (Exception e) { }
            }
        }
    }

    private static Certificate toCertificate(Object o) {
        try {
            if (o instanceof Certificate) {
                return (Certificate) o;
            }
            if (o instanceof byte[]) {
                return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream((byte[]) o));
            }
            // Only the first element of a non-empty array is used, recursively, so nested arrays
            // are unwrapped.
            if (o instanceof Object[] && ((Object[]) o).length > 0) {
                return toCertificate(((Object[]) o)[0]);
            }
        } catch (Exception e) {
            // Parse failures are logged at debug level and give null instead of an exception.
            JournalLogger.logDebug(998, 88, "Unable to read the partner certificate: " + e);
        }
        return null;
    }

    /** An empty keystore of the default type. */
    public static KeyStore createEmptyKeyStore() throws LocalizedWSSecurityException {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream initialises an empty keystore; an unloaded keystore
            // cannot be used.
            ks.load(null, null);
            return ks;
        } catch (Exception e) {
            JournalLogger.logError(9998, 88, e);
            throw new LocalizedWSSecurityException(B2B_CORE_BUNDLE, "88.112", null, e);
        }
    }

    /** The user and password of an outbound user name token: those passed in, else the alias's. */
    public static String[] resolveUsernamePassword(SecurityContext ctx) {
        String user = null;
        String pass = null;
        if (ctx != null && ctx.getPassedinInfo() != null) {
            user = ctx.getPassedinInfo().getUser();
            pass = ctx.getPassedinInfo().getPassword();
        }
        // The alias's user and password are taken only when no user was passed in, and then both
        // replace the passed-in values, so a passed-in password without a user is ignored.
        if (user == null && ctx != null && ctx.getEndpoint() != null && ctx.getEndpoint().getMessageInfo() != null) {
            user = ctx.getEndpoint().getMessageInfo().getUser();
            pass = ctx.getEndpoint().getMessageInfo().getPassword();
        }
        return new String[] { user, pass };
    }

    /**
     * The clear text password of a server user, needed to check digest user name tokens; it is
     * the user's digest password (wm.is.digest.USER) in the password store, or null.
     */
    public static String getClearTextPassword(String userName) throws PasswordManagerException {
        // The entry name is the prefix followed by the user name; for example, user admin gives
        // wm.is.digest.admin.
        WmSecureString pw = OutboundPasswordManager.retrievePassword("wm.is.digest." + userName);
        return pw == null ? null : pw.toString();
    }

    // ------------------------------------------------------------------ results

    /** Keeps the certificate that signed the incoming message in the message's security context. */
    public static void extractSignatureCertificateFromResults(List<WSSecurityEngineResult> results) {
        MessageContext mc = MessageContext.getCurrentMessageContext();
        // Without a current message or results there is nothing to keep.
        if (mc == null || results == null) {
            return;
        }
        for (WSSecurityEngineResult r : results) {
            Object action = r.get(WSSecurityEngineResult.TAG_ACTION);
            // The action is a bit mask; only results with the SIGN bit count.
            if (!(action instanceof Integer) || (((Integer) action).intValue() & WSConstants.SIGN) == 0) {
                continue;
            }
            // A message that has no context yet gets one here, built from its own descriptor and
            // alias.
            SecurityContext ctx = (SecurityContext) mc.getProperty(SECURITY_CONTEXT);
            if (ctx == null) {
                ctx = new SecurityContext();
                ctx.setWebServiceDescriptor(WSStackUtils.getNSWSDescriptor(new WSStackUtils.PropertyAccessor(mc)));
                ctx.setEndpoint(fetchEndpointAlias(mc));
                mc.setProperty(SECURITY_CONTEXT, ctx);
            }
            Object chain = r.get(WSSecurityEngineResult.TAG_X509_CERTIFICATES);
            // The chain and the single certificate are set independently; either may be absent
            // from the result.
            if (chain instanceof X509Certificate[]) {
                ctx.setSigningCertificateChain((X509Certificate[]) chain);
            }
            Object cert = r.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);
            if (cert instanceof X509Certificate) {
                ctx.setSigningCertificate((X509Certificate) cert);
            }
            // Only the first signature result is kept.
            return;
        }
    }

    /**
     * Trusts a signing certificate that is valid now and is, or is issued by, a certificate of the
     * endpoint alias's truststore.
     */
    public static boolean verifyTrust(X509Certificate cert, RampartMessageData rmd) throws RampartException {
        if (cert == null) {
            return false;
        }
        try {
            // A certificate outside its validity period is never trusted, even when it is in the
            // truststore.
            cert.checkValidity();
        } catch (Exception e) {
            return false;
        }
        MessageContext mc = rmd == null ? null : rmd.getMsgContext();
        SecurityContext ctx = mc == null ? null : (SecurityContext) mc.getProperty(SECURITY_CONTEXT);
        // The alias in the context wins; otherwise it is looked up from the message.
        WSEndpoint ep = ctx != null && ctx.getEndpoint() != null ? ctx.getEndpoint() : fetchEndpointAlias(mc);
        String trustStore = messageInfo(ep, "trustStoreAlias");
        // Without a truststore alias nothing is trusted.
        if (trustStore == null) {
            return false;
        }
        try {
            Certificate[] trusted = ISKeyStoreManager.getInstance().getTrustedCertificates(trustStore);
            for (int i = 0; trusted != null && i < trusted.length; i++) {
                if (trusted[i].equals(cert)) {
                    return true;
                }
                // Otherwise a truststore entry whose subject is the certificate's issuer must
                // verify its signature; only one level is checked, so a certificate from an issuer
                // missing from the truststore is rejected.
                if (trusted[i] instanceof X509Certificate
                        && ((X509Certificate) trusted[i]).getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    try {
                        cert.verify(trusted[i].getPublicKey());
                        return true;
                    } catch (Exception e) {
                        // not signed by this one
                    }
                }
            }
        } catch (Exception e) {
            // Errors reading the truststore surface as a RampartException, not as false.
            throw new RampartException("trustVerificationError", e);
        }
        return false;
    }

    /** A fault for a failed WS-Security check, with the sender fault code and the cause's message. */
    public static AxisFault createAxisFaultForRampartException(AxisFault fault, QName senderFaultCode) {
        // A fault without a cause is its own cause; the cause's message is preferred, with the
        // fault's message used when the cause has none.
        Throwable cause = fault.getCause() != null ? fault.getCause() : fault;
        String msg = cause.getLocalizedMessage() != null ? cause.getLocalizedMessage() : fault.getMessage();
        return new AxisFault(senderFaultCode, msg, cause);
    }
}
