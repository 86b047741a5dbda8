/*
 * Supplies the keys and certificates used to sign and verify WS-Security signatures for one
 * message, choosing where to look from the message context's flow number and from whether it runs
 * on the server side. Certificate loading, alias lookups and private key lookups first call
 * initializeCrypto, which resolves keystores once and records the resolved aliases. Signature
 * flows (2 and 4) map the placeholder alias "$is.sign" onto the resolved private key alias. On the
 * server side, symmetric binding flows (1 and 3) keep the resolved keystore in a nested
 * PrivateKeyCrypto, leave this instance's own keystore empty, and check each certificate they find
 * against the resolved private key alias.
 */
package com.wm.app.b2b.server.wss.security;

import com.wm.app.b2b.server.CertificateManager;
import com.wm.resources.B2BCoreMsgBundle;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.security.auth.callback.CallbackHandler;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;
import org.apache.ws.security.components.crypto.CryptoType;
import org.apache.ws.security.components.crypto.Merlin;
import org.apache.ws.security.util.Loader;

public class SignatureCrypto extends AbstractCrypto
{
	
	/**
	 * Holds the resolved keystore and aliases for server-side symmetric binding flows. It stays
	 * null in every other case and when no keystore was resolved, and the lookups below then skip
	 * their symmetric binding checks.
	 */
	private PrivateKeyCrypto _privateKeyCrypto = null;
	
	/*
	 * Constructor for SignatureCrypto.
	 */
	public SignatureCrypto(Properties properties, ClassLoader classLoader) throws CredentialException, IOException
	{
		super(classLoader);
	}
	
	/*
	 * Constructor for SignatureCrypto.
	 */
	public SignatureCrypto(Properties properties) throws CredentialException, IOException
	{
		// Uses the class loader that loaded AbstractCrypto.
		super(Loader.getClassLoader(AbstractCrypto.class));
	}
	
	
	/*
	 * Initializes the keystore.
	 */
	@Override
	protected void initializeCrypto() throws WSSecurityException
	{
		// Resolution runs once per instance. isInitialized is set only at the end, so a call that
		// throws part way leaves it false and the next lookup retries, superclass initialization
		// included.
		if(isInitialized)
			return;
		else
			super.initializeCrypto();
		
		int flow = _currentMessageContext.getFLOW();
		
		if(_currentMessageContext.isServerSide())
		{
			switch(flow)
			{
				//Symmetric binding
				case 1:
				case 3:
					// The resolved array holds the keystore at index 0, its keystore alias at 1
					// and the private key alias at 2. A null keystore is tolerated here and just
					// leaves _privateKeyCrypto null.
					Object[] resolvedKeystoreInfo = WSSecurityUtil.resolveKeystoreAndKeyAliases(_currentMessageContext, _securityContext, false);
					KeyStore resolvedKeystore = (KeyStore)resolvedKeystoreInfo[0];
					if(resolvedKeystore != null)
						_privateKeyCrypto = new PrivateKeyCrypto(resolvedKeystore, (String)resolvedKeystoreInfo[1], (String)resolvedKeystoreInfo[2]);
					
					// The outer keystore is emptied, so superclass lookups find nothing and
					// symmetric key material is reached only through _privateKeyCrypto.
					keystore = WSSecurityUtil.createEmptyKeyStore();
					break;
					
				//Signature
				case 2:
				case 4:
					resolvedKeystoreInfo = WSSecurityUtil.resolveKeystoreAndKeyAliases(_currentMessageContext, _securityContext, true);
					keystore = (KeyStore)resolvedKeystoreInfo[0];
					_resolvedKeystoreAlias = (String)resolvedKeystoreInfo[1];
					_resolvedPrivateKeyAlias = (String)resolvedKeystoreInfo[2];
					// Signature flows cannot go on without a keystore, so a missing one is logged
					// and raised as 88.203 here and as 88.202 on the consumer side.
					if(keystore == null)
					{
						JournalLogger.logError(203, 88);
						throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.203", null);
					}
					break;
					
			}
		}
		else
		{
			switch(flow)
			{
				//Symmetric binding
				case 1:
				case 3:
					keystore = WSSecurityUtil.createEmptyKeyStore();
					
					// The partner certificate is stored under "$is.sign", so an alias lookup for
					// "$is.sign" in getX509Certificates reaches it through the superclass call.
					// With no partner certificate the keystore stays empty.
					Certificate partnerCert = WSSecurityUtil.resolvePartnerCertificateOnConsumerSide(_currentMessageContext, _securityContext);
					if(partnerCert != null)
					{
						try
						{
							keystore.setCertificateEntry("$is.sign", partnerCert);
						}
						catch(KeyStoreException ke)
						{
							JournalLogger.logError(9998, 88, ke);
							JournalLogger.logError(112, 88);
							throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.112", null, ke);
						}
					}
					break;
					
				//Signature
				case 2:
					Object[] resolvedKeystoreInfo = WSSecurityUtil.resolveKeystoreAndKeyAliases(_currentMessageContext, _securityContext, true);
					keystore = (KeyStore)resolvedKeystoreInfo[0];
					_resolvedKeystoreAlias = (String)resolvedKeystoreInfo[1];
					_resolvedPrivateKeyAlias = (String)resolvedKeystoreInfo[2];
					if(keystore == null)
					{
						JournalLogger.logError(202, 88);
						throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.202", null);
					}
					break;
			}
		}
		
		isInitialized = true;
	}
	
	
	/*
	 * Loads an X509Certificate.
	 */
	@Override
    public X509Certificate loadCertificate(InputStream in) throws WSSecurityException
	{
		initializeCrypto();
		
		// Only server-side symmetric flows with a resolved private keystore check the parsed
		// certificate. Every other case returns it unchanged.
		X509Certificate cert = super.loadCertificate(in);
		
		//Server side, symmetric binding flows.
		if(_currentMessageContext.isServerSide() && (_currentMessageContext.getFLOW() == 1 || _currentMessageContext.getFLOW() == 3))
		{            
			//In case of symmetric binding validate that the certificate alias is the private key alias.
			if(_privateKeyCrypto != null)
				validateAliasForSymmetricBindingKey(cert);
		}
		
		return cert;
	}
	
	
	/*
	 * Gets the certificates used to sign the message.
	 */
	@Override
	public X509Certificate[] getCertificatesFromBytes(byte[] data) throws WSSecurityException
	{
		// A null or empty chain is returned as it is. Otherwise only the first certificate of the
		// chain is checked.
		X509Certificate[] partnerCertChainFromHeader = super.getCertificatesFromBytes(data);
		
		if(partnerCertChainFromHeader != null && partnerCertChainFromHeader.length > 0)
		{
			//Server side, symmetric binding flows.
			if(_currentMessageContext.isServerSide() && (_currentMessageContext.getFLOW() == 1 || _currentMessageContext.getFLOW() == 3))
			{
				//In case of symmetric binding validate that the certificate alias is the private key alias.
				if(_privateKeyCrypto != null)
					validateAliasForSymmetricBindingKey(partnerCertChainFromHeader[0]);
			}
		}
		
		return partnerCertChainFromHeader;
	}

	
	/*
	 * Returns the X509Certificate chain corresponding to the identifying information
	 * in the cryptoType argument.
	 */
	@Override
    public X509Certificate[] getX509Certificates(CryptoType cryptoType) throws WSSecurityException
	{
		initializeCrypto();
		
		if(cryptoType == null)
			return null;
		
		// Alias lookups return whatever the store gives, even null or empty. The non-alias path
		// below throws instead.
		if(cryptoType.getType() == CryptoType.TYPE.ALIAS && cryptoType.getAlias() != null)
		{
			int flow = _currentMessageContext.getFLOW();
			
			switch(flow)
			{
				//Symmetric binding
				case 1:
				case 3:
					if(_currentMessageContext.isServerSide())
					{
						// Returns only when the alias matches the resolved private key alias,
						// ignoring case. Otherwise it falls through to the superclass, which
						// searches the empty outer keystore.
						if(_privateKeyCrypto != null && _privateKeyCrypto._resolvedPrivateKeyAlias.equalsIgnoreCase(cryptoType.getAlias()))
							return _privateKeyCrypto.getX509Certificates(cryptoType);
					}
					break;
					
				//Signature
				case 2:
				case 4:
					// For example, with a resolved private key alias "signer", a request for
					// "$is.sign" becomes a lookup for "signer" in the resolved keystore. Any other
					// alias is looked up as given.
					if("$is.sign".equals(cryptoType.getAlias()))
					{
						CryptoType cryptoTypeAlias = new CryptoType(CryptoType.TYPE.ALIAS);
						cryptoTypeAlias.setAlias(_resolvedPrivateKeyAlias);
						return super.getX509Certificates(cryptoTypeAlias);
					}
					break;
			}
						
			return super.getX509Certificates(cryptoType);
		}
		
		X509Certificate[] certificates = null;
		
		CryptoType.TYPE type = cryptoType.getType();
		
		//Server side, symmetric binding flows.
		if(_currentMessageContext.isServerSide() && (_currentMessageContext.getFLOW() == 1 || _currentMessageContext.getFLOW() == 3))
		{
			//Search the resolved private key keystore in case of symmetric binding.
			if(_privateKeyCrypto != null)
			{
				// A match in the private keystore, for instance by issuer and serial, is returned
				// only if it also passes the alias check.
				certificates = _privateKeyCrypto.getX509Certificates(cryptoType);
				
				if(certificates != null && certificates.length > 0)
				{
	                validateAliasForSymmetricBindingKey(certificates[0]);
					return certificates;
				}
			}
			
			//Look up the certificate referenced in the header through the certificate manager.
			Certificate partnerCertFromHeader = null;
			
			try
			{
				// Reference types other than these three leave the certificate null, which ends in
				// error 88.209.
				switch(type)
				{
					case ISSUER_SERIAL:
						partnerCertFromHeader = CertificateManager.getCertificateByIssuerSerial(cryptoType.getIssuer(), cryptoType.getSerial());
						break;
						
					case THUMBPRINT_SHA1:
						partnerCertFromHeader = CertificateManager.getCertificateByThumbprint(cryptoType.getBytes());
						break;
						
					case SKI_BYTES:
						partnerCertFromHeader = CertificateManager.getCertificateBySKI(cryptoType.getBytes());
						break;
				}
				
				//no validation done for the certificate.
				if(partnerCertFromHeader != null)
					return new X509Certificate[]{(X509Certificate)partnerCertFromHeader};
				else
				{
					JournalLogger.logError(209, 88);
					throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.209", null);
				}
			}
			catch(CertificateException ce)
			{
				JournalLogger.logError(9998, 88, ce);
				JournalLogger.logError(210, 88);
				throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.210", null, ce);
			}
		}
		
		// Outside server-side symmetric flows, a null or empty result is raised as an error rather
		// than returned.
		certificates = super.getX509Certificates(cryptoType);
		if(certificates != null && certificates.length != 0)
			return certificates;
		
		JournalLogger.logError(209, 88);
		throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.209", null);
	}
	
	
	/*
	 * Gets the private key matching the given certificate.
	 */
	@Override
    public PrivateKey getPrivateKey(X509Certificate certificate, CallbackHandler callbackHandler) throws WSSecurityException
    {
    	initializeCrypto();

    	int flow = _currentMessageContext.getFLOW();
    	
    	switch(flow)
		{
			case 2:
			case 4:
				break;
			
    		//Symmetric binding
    		case 1:
    		case 3:
    			if(_currentMessageContext.isServerSide())
	    		{
	    			if(_privateKeyCrypto != null)
	    			{
						try
						{
							// The certificate's alias is passed as both identifier and password.
							// This is the form the two-argument getPrivateKey matches to return
							// the symmetric binding key.
							String certificateIdentifier = _privateKeyCrypto.getKeyStore().getCertificateAlias(certificate);
							return getPrivateKey(certificateIdentifier, certificateIdentifier);
						}
						catch(KeyStoreException e)
						{
							JournalLogger.logError(9998, 88, e);
							throw new WSSecurityException(e.getLocalizedMessage(), e);
						}
	    			}
	    		}
    			// Client-side symmetric flows, and server-side ones without a private keystore,
    			// break here and fall back to the "$is.sign" lookup, as flows 2 and 4 do.
    			break;
				
			// Flows other than 1 to 4 use the superclass lookup directly.
			default:
				return super.getPrivateKey(certificate, callbackHandler);
    	}
    	
    	//Fall back to the resolved signing key.
		return getPrivateKey("$is.sign", "$is.sign");
    }
	
	
	/*
	 * Gets the private key for the given identifier and password. The "$is.sign" identifier
	 * resolves to the signing private key.
	 */
	@Override
    public PrivateKey getPrivateKey(String identifier, String password) throws WSSecurityException
    {
    	initializeCrypto();
    	
    	int flow = _currentMessageContext.getFLOW();
    	
    	switch(flow)
		{
    		case 2:
    		case 4:
    			// "$is.sign" as both identifier and password marks a request for the signing key.
    			// The real password is fetched for the resolved keystore and private key aliases,
    			// and a keystore alias must have been resolved.
    			if(identifier != null && "$is.sign".equals(identifier) && "$is.sign".equals(password) && _resolvedKeystoreAlias != null)
    			{
					try
					{
						return super.getPrivateKey(_resolvedPrivateKeyAlias, new String(ISKeyStoreAccessorUtil.getAliasPassword(_resolvedKeystoreAlias, _resolvedPrivateKeyAlias)));
					}
					catch(ServerException se)
					{
						JournalLogger.logError(9998, 88, se);
						throw new WSSecurityException(se.getLocalizedMessage(), se);
					}
    			}
    			break;
				
    		//Symmetric binding
			case 1:
			case 3:
				if(_currentMessageContext.isServerSide())
	    		{
	    			// Both identifier and password must equal the resolved private key alias,
	    			// ignoring case.
	    			if(_privateKeyCrypto != null && identifier != null && _privateKeyCrypto._resolvedPrivateKeyAlias.equalsIgnoreCase(identifier))
	    			{
	        			if(_privateKeyCrypto._resolvedPrivateKeyAlias.equalsIgnoreCase(password))
	        				return _privateKeyCrypto.getPrivateKey();
	    			}
	    		}
				break;
    	}
    	
    	// Any request not matched above is served from the outer keystore by the superclass.
    	return super.getPrivateKey(identifier, password);
    }
	
	
	/**
	 * Looks up the alias under which the certificate is stored in the private keystore. A
	 * certificate not stored there yields null and passes unchecked. For example, one stored as
	 * "partner" when the resolved alias is "serverkey" is rejected with 88.201.
	 */
	private void validateAliasForSymmetricBindingKey(X509Certificate cert) throws WSSecurityException
	{
		String alias = _privateKeyCrypto.getX509Identifier(cert);
		if(alias != null)
		{
			if(!_privateKeyCrypto._resolvedPrivateKeyAlias.equalsIgnoreCase(alias))
			{
				JournalLogger.logError(201, 88);
                throw new LocalizedWSSecurityException(B2BCoreMsgBundle.class.getName(), "88.201", null);
			}
		}
	}
	
	
	/*
	 * Crypto provider used only for symmetric binding scenario on server side.
	 */
	private final class PrivateKeyCrypto extends Merlin
	{
		/**
		 * These shadow the outer class's alias fields, and the outer class reads
		 * _resolvedPrivateKeyAlias directly.
		 */
		private String _resolvedKeystoreAlias = null;
		private String _resolvedPrivateKeyAlias = null;
		
		PrivateKeyCrypto(KeyStore keystore, String resolvedKeystoreAlias, String resolvedPrivateKeyAlias)
		{
			super();
			// The resolved keystore is assigned straight to Merlin's keystore field instead of
			// being loaded from properties.
			this.keystore = keystore;
			_resolvedKeystoreAlias = resolvedKeystoreAlias;
			_resolvedPrivateKeyAlias = resolvedPrivateKeyAlias;
		}
		
		
		private PrivateKey getPrivateKey() throws WSSecurityException
		{
			try
			{
				// The key password is fetched for this keystore and alias pair, and a
				// ServerException is wrapped as a WSSecurityException.
				return super.getPrivateKey(_resolvedPrivateKeyAlias, new String(ISKeyStoreAccessorUtil.getAliasPassword(_resolvedKeystoreAlias, _resolvedPrivateKeyAlias)));
			}
			catch(ServerException se)
			{
				JournalLogger.logError(9998, 88, se);
				throw new WSSecurityException(se.getLocalizedMessage(), se);
			}
		}
	}
}
