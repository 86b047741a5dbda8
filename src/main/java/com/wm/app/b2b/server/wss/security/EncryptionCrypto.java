package com.wm.app.b2b.server.wss.security;

import com.wm.resources.B2BCoreMsgBundle;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.security.auth.callback.CallbackHandler;

import org.apache.axis2.context.MessageContext;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;
import org.apache.ws.security.components.crypto.CryptoType;
import org.apache.ws.security.util.Loader;

/**
 * Crypto whose keystore depends on side and flow. Inbound it uses the resolved own keystore to
 * decrypt. Outbound it uses a keystore holding only the partner certificate, to encrypt.
 */
public class EncryptionCrypto extends AbstractCrypto {
	
	/**
	 * Instantiates a new encryption crypto.
	 *
	 * @param properties the properties
	 * @param classLoader the class loader
	 * @throws CredentialException the credential exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public EncryptionCrypto(Properties properties, ClassLoader classLoader) throws CredentialException, IOException {
		// The properties are ignored; all data comes from the current message context.
		super(classLoader);
	}
	
	/**
	 * Instantiates a new encryption crypto.
	 *
	 * @param properties the properties
	 * @throws CredentialException the credential exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public EncryptionCrypto(Properties properties) throws CredentialException, IOException {
		super(Loader.getClassLoader(AbstractCrypto.class));
	}

	/**
	 * Initializes the information like the security context, key stores and keys 
	 * for the keystore, from the current message context.
	 */
	protected void initializeCrypto() throws WSSecurityException {
		// Checked again before super, so a resolved instance also skips the parent lookup.
		if (isInitialized) return;
		super.initializeCrypto();
		// Requires a current message context, since super leaves it null otherwise.
		int flow = _currentMessageContext.getFLOW();
		if (_currentMessageContext.isServerSide()) {  
			// server-side
			switch (flow) {
			case MessageContext.IN_FLOW:
			case MessageContext.IN_FAULT_FLOW:
				// The result holds keystore, keystore alias and private key alias, in that order;
				// the aliases later drive the password lookup in getPrivateKey.
				Object[] result = WSSecurityUtil.resolveKeystoreAndKeyAliases(_currentMessageContext, _securityContext, false);
				keystore = (KeyStore) result[0];
				_resolvedKeystoreAlias = (String)result[1];
				_resolvedPrivateKeyAlias = (String)result[2];
				if(keystore == null) {
					JournalLogger.logError(206, 88);
					throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.206", null);
				}			
				break;
			case MessageContext.OUT_FLOW:
			case MessageContext.OUT_FAULT_FLOW:
				// Outbound, the partner certificate alone is enough, since encryption needs only
				// its public key.
				Certificate partnerCertificate = WSSecurityUtil.resolvePartnerCertificateForEncryptionOnProviderSide(_currentMessageContext, _securityContext);


				if (partnerCertificate != null) {
					keystore = createKeystoreAndAddPartnerCertificate(partnerCertificate);
				}
				
				// Throw error if the partner certificate could not be resolved.
				if(partnerCertificate == null) {
					JournalLogger.logError(113, 88);
					throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.113", null);
				}
				break;		
			}
		} else {
			// client-side
			switch (flow) {
			case MessageContext.IN_FLOW:
			case MessageContext.IN_FAULT_FLOW:
				Object[] result = WSSecurityUtil.resolveKeystoreAndKeyAliases(_currentMessageContext, _securityContext, false);
				keystore = (KeyStore) result[0];
				_resolvedKeystoreAlias = (String)result[1];
				_resolvedPrivateKeyAlias = (String)result[2];
				if(keystore == null) {
					JournalLogger.logError(207, 88);
					throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.207", null);
				}			
				break;
			case MessageContext.OUT_FLOW:
				Certificate partnerCertificate = WSSecurityUtil.resolvePartnerCertificateOnConsumerSide(_currentMessageContext, _securityContext);
				if (partnerCertificate != null) {
					keystore = createKeystoreAndAddPartnerCertificate(partnerCertificate);
				}
				
				if(partnerCertificate == null) {
					JournalLogger.logError(120, 88);
					throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.120", null);
				}
				break;
			}
		}
		// Reached only when resolution succeeded; after a thrown error the next call tries again.
		isInitialized = true;
	}
	
	/**
	 * @return an array of X509Certificate's for the given CryptoType
	 * @throws WSSecurityException
	 */
	public X509Certificate[] getX509Certificates(CryptoType cryptoType) throws WSSecurityException {
		initializeCrypto();
		X509Certificate[] certificates = super.getX509Certificates(cryptoType); 
		// An empty result is treated like a missing certificate, error 88.208.
		if(certificates == null  || certificates.length == 0) {
			JournalLogger.logError(208, 88);
			throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.208", null);
		}
		return certificates;
	}
	
	/**
	 * @return a private key
	 * @throws WSSecurityException
	 */
	public PrivateKey getPrivateKey(X509Certificate certificate, CallbackHandler callbackHandler) throws WSSecurityException {
		initializeCrypto();		
		int flow = _currentMessageContext.getFLOW();
		switch (flow) {
		case MessageContext.IN_FLOW:
		case MessageContext.IN_FAULT_FLOW:
			try {
				// Derive the alias from encrypted key (by looking up its certificate) provided in the secure headers.
				String reqAlias = keystore.getCertificateAlias(certificate);
				// The alias is passed as both identifier and password, the form the String
				// overload needs before it fetches the real password from the password manager.
				return getPrivateKey(reqAlias, reqAlias);
			} catch (KeyStoreException e) {
				JournalLogger.logError(9998, 88, e);
				throw new WSSecurityException(e.getLocalizedMessage(), e);
			}
		default:
			return super.getPrivateKey(certificate, callbackHandler); 
		}
	}
		
	/**
	 * @return a private key
	 * @throws WSSecurityException
	 */
	public PrivateKey getPrivateKey(String identifier, String password) throws WSSecurityException {
		initializeCrypto();
		
		int flow = _currentMessageContext.getFLOW();
		switch (flow) {
		case MessageContext.IN_FLOW:
		case MessageContext.IN_FAULT_FLOW:		
			// Private key password resolution based on password manager
			if (identifier != null && _resolvedPrivateKeyAlias.equalsIgnoreCase(identifier) && _resolvedPrivateKeyAlias.equalsIgnoreCase(password)) {
				// Without a keystore alias the call falls through to Merlin with the alias as
				// password.
				if (_resolvedKeystoreAlias != null) {
					try {
						return super.getPrivateKey(_resolvedPrivateKeyAlias, new String(ISKeyStoreAccessorUtil.getAliasPassword(_resolvedKeystoreAlias, _resolvedPrivateKeyAlias)));
					} catch (ServerException e) {
						JournalLogger.logError(9998, 88, e);
						throw new WSSecurityException(e.getLocalizedMessage(), e);
					}
				}
			} else {
				// The requested alias must match the resolved private key alias
				// to decrypt the secure request message.
				JournalLogger.logError(208, 88);
				throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.208", null);
			}
		}
		// Outbound flows delegate unchanged.
		return super.getPrivateKey(identifier, password);
	}
	
	/**
	 * Gets the empty keystore instance and sets the certificate as entry with alias "$is.encrypt" the keystore.
	 *
	 * @param partnerCertificate the partner certificate
	 * 
	 * @return the keystore holding the partner certificate
	 */
	private KeyStore createKeystoreAndAddPartnerCertificate(Certificate partnerCertificate) throws LocalizedWSSecurityException {
		// Each initialization builds a new keystore holding just this partner's certificate under
		// ENCRYPT.
		KeyStore keystore = WSSecurityUtil.createEmptyKeyStore();
		try {
			keystore.setCertificateEntry(ENCRYPT, partnerCertificate);
		} catch (KeyStoreException ke) {
			JournalLogger.logError(9998, 88, ke);
			JournalLogger.logError(112, 88);
			throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.112", null, ke);
		}
		return keystore;
	}
}
