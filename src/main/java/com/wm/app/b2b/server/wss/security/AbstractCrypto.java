package com.wm.app.b2b.server.wss.security;

import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.lang.websvc.WSEndpoint;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.CallbackHandler;

import org.apache.axis2.context.MessageContext;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;
import org.apache.ws.security.components.crypto.CryptoType;
import org.apache.ws.security.components.crypto.Merlin;

/**
 *
 * Merlin based crypto that initializes its data on demand from the current message context.
 */
public abstract class AbstractCrypto extends Merlin {

	public static final String SIGN = "$is.sign";
	/**
	 * Alias under which EncryptionCrypto stores the partner certificate in its one-entry keystore.
	 */
	public static final String ENCRYPT = "$is.encrypt";

	/**
	 * Only subclasses set this, once their keystore data is resolved; this class never sets it.
	 */
	protected boolean isInitialized = false;

	protected MessageContext _currentMessageContext = null;
	protected SecurityContext _securityContext = null;
	protected String _resolvedKeystoreAlias = null;
	protected String _resolvedPrivateKeyAlias = null;

	/**
	 * Instantiates a new abstract crypto.
	 *
	 * @param classLoader the class loader
	 * @throws CredentialException the credential exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public AbstractCrypto(ClassLoader classLoader) throws CredentialException, IOException {
		// No properties are passed, so no keystore is loaded here; subclasses fill it per message
		// in initializeCrypto.
		super(null, classLoader);
	}
	
	/**
	 * Initializes the information like the security context, key stores and keys
	 * for the keystore, from the current message context.
	 */
	protected void initializeCrypto() throws WSSecurityException {
		if (isInitialized) return;
		_currentMessageContext = MessageContext.getCurrentMessageContext();
		// Without a current message context every field stays null and nothing is resolved.
		if (_currentMessageContext != null) {
			// Reuse the security context if one is already set on the message context.
			_securityContext = (SecurityContext) _currentMessageContext.getProperty("$IS.SECURITY.CONTEXT");
			if(_securityContext == null) {
				createSecurityContext();
			}
			else {
				// Use the response endpoint alias when it is a message addressing alias
                                WSEndpoint responseEndpoint = (WSEndpoint)_currentMessageContext.getProperty("$IS.RESPONSE.ENDPOINT.ALIAS");
                                // A reused context keeps its endpoint unless the response endpoint
                                // is a message addressing alias.
                                if (responseEndpoint != null && responseEndpoint.isMessageAddressingAlias())
                                    _securityContext.setEndpoint(responseEndpoint);
			}
		}
	}

	private void createSecurityContext() throws WSSecurityException {
		_securityContext = new SecurityContext();
		_securityContext.setWebServiceDescriptor( WSStackUtils.getNSWSDescriptor(new WSStackUtils.PropertyAccessor(_currentMessageContext)));
		_securityContext.setEndpoint( WSSecurityUtil.fetchEndpointAlias(_currentMessageContext));
		// Storing it lets later crypto calls and PasswordCallbackHandler reuse the same context
		// for this message.
		_currentMessageContext.setProperty("$IS.SECURITY.CONTEXT", _securityContext);
	}

	/**
	 * @return the CertificateFactory
	 * @throws WSSecurityException
	 */
	public CertificateFactory getCertificateFactory() throws WSSecurityException {
		// Each delegating method resolves this message's data first, so Merlin works on the
		// keystore chosen for it.
		initializeCrypto();
		return super.getCertificateFactory();
	}

	/**
	 * @return the default alias
	 * @throws WSSecurityException
	 */
	public String getDefaultX509Identifier() throws WSSecurityException {
		initializeCrypto();
		return super.getDefaultX509Identifier();
	}

	/**
	 * @return an array of X509Certificate's for the given CryptoType
	 * @throws WSSecurityException
	 */
	public X509Certificate[] getX509Certificates(CryptoType cryptoType) throws WSSecurityException {
		initializeCrypto();
		return super.getX509Certificates(cryptoType);
	}

	/**
	 * @return the key alias for the given certificate
	 * @throws WSSecurityException
	 */
	public String getX509Identifier(X509Certificate cert) throws WSSecurityException {
		initializeCrypto();
		return super.getX509Identifier(cert);
	}

	/**
	 * @return a private key
	 * @throws WSSecurityException
	 */
	public PrivateKey getPrivateKey(X509Certificate certificate, CallbackHandler callbackHandler) throws WSSecurityException {
		initializeCrypto();
		return super.getPrivateKey(certificate, callbackHandler);
	}

	/**
	 * @return a private key
	 * @throws WSSecurityException
	 */
	public PrivateKey getPrivateKey(String identifier, String password) throws WSSecurityException {
		initializeCrypto();
		return super.getPrivateKey(identifier, password);
	}

	/**
	 * @deprecated
	 */
	public boolean verifyTrust(X509Certificate[] certs) throws WSSecurityException {
		// Always true; trust is decided by WSSecurityUtil.verifyTrust in the results validators.
		return true;
	}

	/**
	 * No revocation check here; trust is verified at IS level.
	 */
	public boolean verifyTrust(X509Certificate[] certs, boolean enableRevocation)
			throws WSSecurityException {
		// Trust verification is handled through IS APIs, so always returning true here.
		return true;
	}

	public boolean verifyTrust(PublicKey publicKey) throws WSSecurityException {
		// Trust verification is handled through IS APIs, so always returning true here.
		return true;
	}
}
