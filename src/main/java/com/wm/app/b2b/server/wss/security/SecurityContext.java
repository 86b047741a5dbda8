package com.wm.app.b2b.server.wss.security;

import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSEndpoint;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Per-invocation holder of WS-Security state that the crypto classes read. Every field starts null
 * and no setter checks its argument, so callers must treat each getter as possibly null until the
 * matching setter has run.
 */
public class SecurityContext
{
	/*
	 * Web service descriptor defining the web service operation being invoked.
	 */
	private NSWSDescriptor _webServiceDescriptor = null;
	
	/*
	 * Web service endpoint or soap port to which the consumer is sending request-
	 * to or from the producer is receiving request from.
	 */
	private WSEndpoint _endpoint = null;

	/*
	 * Data that is passed in for different operations.
	 */
	private PassedinInfo _passedinInfo = null;
	
	/*
	 * X509Certificate certificate chain that was used to sign the SOAP messsage.
	 */
	private X509Certificate[] _signingCertificateChain = null;
	
	/*
	 * X509Certificate certificate that was used to sign the SOAP message.
	 */
	private X509Certificate _signingCertificate = null;
	
	
	/*
	 * Returns the web service descriptor defining the web service operation being
	 * invoked.
	 */
	public NSWSDescriptor getWebServiceDescriptor()
	{
		// Null until setWebServiceDescriptor is called; there is no default descriptor.
		return _webServiceDescriptor;
	}
	
	/*
	 * Sets the web service descriptor defining the web service operation being
	 * invoked.
	 */
	public void setWebServiceDescriptor(NSWSDescriptor webServiceDescriptor)
	{
		_webServiceDescriptor = webServiceDescriptor;
	}
	
	
	/*
	 * Returns the web service endpoint or soap port to which the consumer is
	 * sending request to or from the producer is receiving request from.
	 */
	public WSEndpoint getEndpoint()
	{
		// Null until setEndpoint is called.
		return _endpoint;
	}
	
	/*
	 * Sets the web service endpoint or soap port to which the consumer is sending
	 * request to or from the producer is receiving request from.
	 */
	public void setEndpoint(WSEndpoint endpoint)
	{
		_endpoint = endpoint;
	}
	
	
	/*
	 * Returns the data that is passed in for different operations.
	 */
	public PassedinInfo getPassedinInfo()
	{
		// Null unless set explicitly, so code reading user, key or partner certificate data must
		// check this result first.
		return _passedinInfo;
	}
	
	/*
	 * Sets the data that is passed in for different operations.
	 */
	public void setPassedinInfo(PassedinInfo passedinInfo)
	{
		_passedinInfo = passedinInfo;
	}
	
	/*
	 * Returns the X509Certificate certificate chain that was used to sign the
	 * SOAP messsage.
	 */
	public X509Certificate[] getSigningCertificateChain()
	{
		// The stored array itself is returned, not a copy, so changes made by a caller are seen by
		// every later reader of this context.
		return _signingCertificateChain;
	}
	
	/*
	 * Sets the X509Certificate certificate chain that was used to sign the SOAP
	 * messsage.
	 */
	public void setSigningCertificateChain(X509Certificate[] signingCertificateChain)
	{
		// The reference is kept as given; later changes to the caller's array show through this
		// context. Nothing keeps it consistent with getSigningCertificate, so the two may differ.
		_signingCertificateChain = signingCertificateChain;
	}

	/*
	 * Returns the X509Certificate certificate that was used to sign the SOAP
	 * messsage.
	 */
	public X509Certificate getSigningCertificate()
	{
		return _signingCertificate;
	}
	
	/*
	 * Sets the X509Certificate certificate that was used to sign the SOAP
	 * messsage.
	 */
	public void setSigningCertificate(X509Certificate signingCertificate)
	{
		// Set independently of the chain; it need not equal the first chain element.
		_signingCertificate = signingCertificate;
	}


	/*
	 * PassedinInfo represents data that is passed in for different operations.
	 */
	public static class PassedinInfo
	{
		/*
		 * User name to be passed in outgoing message Username Token.
		 */
		private String _user = null;
		
		/*
		 * Password to be passed in outgoing message Username Token.
		 */
		private String _password = null;
		
		
		/*
		 * Private key of the client.
		 */
		private PrivateKey _privateKey = null;
		
		/*
		 * Private key certificate chain of the client.
		 */
		private Certificate[] _certChain = null;
		
		
		/*
		 * Keystore alias containing the private key used to encrypt and/or sign
		 * the outgoing message.
		 */
		private String _keyStoreAlias = null;	
		

		/*
		 * Alias of the private key.
		 */
		private String _privateKeyAlias = null;
		
		/*
		 * Public key certificate of the service provider.
		 */
		private Certificate _partnerCert = null;

		
		/*
		 * Returns the user name to be passed in outgoing message Username Token.
		 */
		public String getUser()
		{
			// Null means no user name was supplied for the outgoing Username Token.
			return _user;
		}
		
		/*
		 * Sets the user name to be passed in outgoing message Username Token.
		 */
		public void setUser(String user)
		{
			_user = user;
		}
		
		
		/*
		 * Returns the password to be passed in outgoing message Username Token.
		 */
		public String getPassword()
		{
			return _password;
		}
		
		/*
		 * Sets the password to be passed in outgoing message Username Token.
		 */
		public void setPassword(String password)
		{
			// Held as a plain String for the lifetime of this object; it is not cleared after use.
			_password = password;
		}
		
		
		/*
		 * Returns the private key of the client.
		 */
		public PrivateKey getPrivateKey()
		{
			return _privateKey;
		}
		
		/*
		 * Sets the private key of the client.
		 */
		public void setPrivateKey(PrivateKey privateKey)
		{
			_privateKey = privateKey;
		}
		
		
		/*
		 * Returns the private key certificate chain of the client.
		 */
		public Certificate[] getCertChain()
		{
			return _certChain;
		}
		
		/*
		 * Sets the private key certificate chain of the client.
		 */
		public void setCertChain(Certificate[] certChain)
		{
			// Stored by reference without checking that it belongs to the private key set with
			// setPrivateKey.
			_certChain = certChain;
		}
		

		/*
		 * Returns the keystore alias containing the private key used to encrypt
		 * and/or sign the outgoing message.
		 */
		public String getKeyStoreAlias()
		{
			return _keyStoreAlias;
		}
		
		/*
		 * Sets the keystore alias containing the private key used to encrypt
		 * and/or sign the outgoing message.
		 */
		public void setKeyStoreAlias(String keyStoreAlias)
		{
			_keyStoreAlias = keyStoreAlias;
		}

		
		/*
		 * Returns the alias of private key.
		 */
		public String getPrivateKeyAlias()
		{
			return _privateKeyAlias;
		}
		
		/*
		 * Sets the alias of private key.
		 */
		public void setPrivateKeyAlias(String privateKeyAlias)
		{
			// Kept separately from the keystore alias; a private key is addressed by the keystore
			// alias and this alias together.
			_privateKeyAlias = privateKeyAlias;
		}

		
		/*
		 * Returns the public key certificate of the service provider.
		 */
		public Certificate getPartnerCert()
		{
			return _partnerCert;
		}
		
		/*
		 * Sets the public key certificate of the service provider.
		 */
		public void setPartnerCert(Certificate partnerCert)
		{
			// Stored as a generic Certificate; code that needs X509 data must cast it.
			_partnerCert = partnerCert;
		}
	}
}
