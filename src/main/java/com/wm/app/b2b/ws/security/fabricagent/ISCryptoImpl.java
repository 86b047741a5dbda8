/*
 * Adapts WSS4J's Merlin crypto so that certificate lookups for inbound messages consult the
 * Integration Server certificate store and record the partner certificate on the shared
 * ISJAXRPCMessageContext. For provider-side VERIFY and AUTH_IN operations, getX509Certificates
 * first resolves issuer/serial, SHA-1 thumbprint or SKI references through CertificateManager, and
 * falls back to Merlin only when nothing is found. Certificates parsed from bytes or streams are
 * recorded as well. The operation stored on the context decides which slot a certificate lands in,
 * so it must be set before these lookups run.
 */
package com.wm.app.b2b.ws.security.fabricagent;

import com.webmethods.ws.security.helpers.X509TokenHelper;
import com.wm.app.b2b.server.CertificateManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;
import org.apache.ws.security.components.crypto.CryptoType;
import org.apache.ws.security.components.crypto.Merlin;

public class ISCryptoImpl extends Merlin {
	private final static String KEYSTORE = "keystore";
	
	ISJAXRPCMessageContext _fabricContext = null;
	
	public ISCryptoImpl(ISJAXRPCMessageContext fabricContext) throws CredentialException, IOException {
		// Merlin is built through its no-argument constructor, so no keystore properties are
		// passed to it here.
		_fabricContext = fabricContext;
	}

	@Override
	public X509Certificate[] getX509Certificates(CryptoType cryptoType) throws WSSecurityException {
		if (cryptoType == null) {
			return null;
		}
		
		CryptoType.TYPE type = cryptoType.getType();
		// A null operation never matches VERIFY or AUTH_IN, so the IS store lookup is skipped.
		X509TokenHelper.Operation operation = _fabricContext.getOperation();
		
		if (_fabricContext.getWebServiceDescriptor().isInbound() && (operation == X509TokenHelper.VERIFY || 
				operation == X509TokenHelper.AUTH_IN)) {
			Certificate partnerCertFromHeader = null;
			try {
				switch (type) {
					case ISSUER_SERIAL:
						partnerCertFromHeader = CertificateManager.getCertificateByIssuerSerial(cryptoType.getIssuer(), cryptoType.getSerial());
						break;
					case THUMBPRINT_SHA1:
						partnerCertFromHeader = CertificateManager.getCertificateByThumbprint(cryptoType.getBytes());
						break;	
					case SKI_BYTES:
						partnerCertFromHeader = CertificateManager.getCertificateBySKI(cryptoType.getBytes());
						break;
					// Any other reference type leaves the certificate null and falls through to
					// Merlin's lookup.
					default:   
						break;
				}
			} catch (CertificateException ce) {
				// Certificate store failures surface as a WSSecurityException with error code 0
				// and message id "keystore".
				throw new WSSecurityException(0, KEYSTORE, new String[0], ce);
			}
			
			// Use the cert found or continue with regular flow
			if (partnerCertFromHeader != null) {
				addCertificateToContext(partnerCertFromHeader, operation);
				// The certificate found is returned alone, as a one-element array, without
				// consulting Merlin's keystore.
				return new X509Certificate[] { (X509Certificate)partnerCertFromHeader };
			}
		} 

		// Reached for consumer-side descriptors, for other operations, or when no IS certificate
		// matched.
		return super.getX509Certificates(cryptoType);
	}

	@Override
	public X509Certificate[] getCertificatesFromBytes(byte[] data) throws WSSecurityException {
		X509Certificate partnerCertChainFromHeader[] = super.getCertificatesFromBytes(data);
		
		// For provider-side descriptors, the first certificate of a non-empty chain is handed on
		// whatever the operation. addCertificateToContext stores it only for VERIFY or AUTH_IN.
		if (_fabricContext.getWebServiceDescriptor().isInbound() && partnerCertChainFromHeader != null && partnerCertChainFromHeader.length > 0) {
			addCertificateToContext(partnerCertChainFromHeader[0], _fabricContext.getOperation());
		}
		
		return partnerCertChainFromHeader;
	}

	@Override
	public X509Certificate loadCertificate(InputStream in) throws WSSecurityException {
		X509Certificate cert = super.loadCertificate(in);
		
		// Same recording rule as for byte arrays: provider-side descriptors only, and only a
		// non-null certificate.
		if (_fabricContext.getWebServiceDescriptor().isInbound() && cert != null) {
			addCertificateToContext(cert, _fabricContext.getOperation());
		}
		
		return cert;
	}

	private void addCertificateToContext(Certificate partnerCertFromHeader, X509TokenHelper.Operation op) {
		if (partnerCertFromHeader != null) {
			// Any other operation, including null, records nothing.
			if (op == X509TokenHelper.VERIFY) {
				_fabricContext.setPartnerCertFromSignatureToken(partnerCertFromHeader);
			} else if (op == X509TokenHelper.AUTH_IN) {
				_fabricContext.setPartnerCertFromX509AuthToken(partnerCertFromHeader);
			}
		}
	}

	@Deprecated
	public boolean verifyTrust(X509Certificate[] certs) throws WSSecurityException {
		// Doing nothing since we have the ISCertPathValidationHelper to validate the cert chain
		return true;
	}

	public boolean verifyTrust(X509Certificate[] certs, boolean enableRevocation) throws WSSecurityException {
		// Doing nothing since we have the ISCertPathValidationHelper to validate the cert chain
		return true;
	}

	public boolean verifyTrust(PublicKey publicKey) throws WSSecurityException {
		// Doing nothing since we have the ISCertPathValidationHelper to validate the cert chain
		return true;
	}
}
