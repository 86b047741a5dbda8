package com.wm.app.b2b.server.certificate;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectAltName;

import java.security.cert.X509Certificate;

/**
 * Helpers that read common names through the IAIK certificate classes, converting other
 * X509Certificate implementations first.
 */
public class CertificateUtil {
	
	/**
	 * Given a well-formed X509Certificate, get the CN of the subject.
	 * The CN comes from the subject dn; or, in the absence of a subject dn,
	 * the CN comes from the Subject Alt Name;
	 * if there is neither one, return null.
	 *
	 * @param cert The well formed X509Certificate from which the SubjectCN is tokenized.
	 * @return The value of the common name from the certificate, or null if there is no common name.
	 */
	public static String getSubjectCN(X509Certificate cert) {
		if (cert == null) return null;

		iaik.x509.X509Certificate iaikCert = null;
		if (!(cert instanceof iaik.x509.X509Certificate)) {
			try {
				// Any failure to re-parse the encoding, including errors, makes the method return
				// null instead of throwing.
				iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
			} catch (Throwable t) {
				return null;
			}
		} else {
			iaikCert = (iaik.x509.X509Certificate)cert;
		}
		
		iaik.asn1.structures.Name name = (iaik.asn1.structures.Name)iaikCert.getSubjectDN();
		// The subject alternative name is used only when there is no subject DN at all, not when a
		// DN lacks a CN; its whole string form is returned, not just a CN.
		if (name == null) {
			try {
				V3Extension san = iaikCert.getExtension(SubjectAltName.oid);
				if (san == null) return null;
				return san.toString();
			} catch (X509ExtensionInitException eie) {
				return null;
			}
		}
		else {
			// May return null when the subject DN has no CN attribute.
			return name.getRDN(ObjectID.commonName);
		}
	}
	
	/**
	 * Given a well-formed X509Certificate, get the CN of the issuer.
	 * Returns null if the issuer dn is not obtainable.
	 *
	 * @param cert The well formed X509Certificate from which the IssuerCN is tokenized.
	 * @return The value of the issuer common name from the certificate, or null if there is no common name.
	 */
	public static String getIssuerCN(X509Certificate cert) {
		if (cert == null) return null;
		
		iaik.x509.X509Certificate iaikCert = null;
		if (!(cert instanceof iaik.x509.X509Certificate)) {
			try {
				iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
			} catch (Throwable t) {
				return null;
			}
		} else {
			iaikCert = (iaik.x509.X509Certificate)cert;
		}
		
		iaik.asn1.structures.Name name = (iaik.asn1.structures.Name)iaikCert.getIssuerDN();
		
		if (name == null) return null;
		
		// Returns null if the issuer DN has no CN attribute.
		return name.getRDN(iaik.asn1.ObjectID.commonName); 
	}
}
