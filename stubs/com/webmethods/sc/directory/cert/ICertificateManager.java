package com.webmethods.sc.directory.cert;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Stand-in for the central directory's certificate store. A null usage matches
 * certificates of any usage.
 */
public interface ICertificateManager
{
    ICertificateMapper getCertificateMapper();

    /** @return the stored certificate equal to this one, or null */
    ICertificate getCertificateByX509(X509Certificate cert);

    /** @param serialNumber the serial number in decimal */
    List<ICertificate> getCertificatesByIssuerSerial(String issuerDN, String serialNumber, String usage);

    List<ICertificate> getCertificatesBySKI(byte[] subjectKeyIdentifier, String usage);

    /** @param thumbprint the SHA-1 digest of the encoded certificate */
    List<ICertificate> getCertificatesByThumbprint(byte[] thumbprint, String usage);
}
