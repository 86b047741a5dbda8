package iaik.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Date;
import java.util.Set;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.SubjectAltName;

/**
 * Stand-in for the crypto toolkit's X.509 certificate: parses the encoding with
 * the JDK's certificate factory and answers from it; the subject and issuer are
 * toolkit Names, and extensions can be read as toolkit V3Extensions.
 */
public class X509Certificate extends java.security.cert.X509Certificate
{
    private static final long serialVersionUID = 1L;

    private final java.security.cert.X509Certificate cert;

    public X509Certificate(byte[] encoded) throws CertificateException
    {
        this(new ByteArrayInputStream(encoded));
    }

    /** Reads one DER or PEM encoded certificate from the stream. */
    public X509Certificate(InputStream in) throws CertificateException
    {
        cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    /** @return the subject, or null when the certificate has an empty subject */
    public Principal getSubjectDN()
    {
        return cert.getSubjectX500Principal().getEncoded().length <= 2 ? null : new Name(cert.getSubjectX500Principal());
    }

    /** @return the issuer, or null when the certificate has an empty issuer */
    public Principal getIssuerDN()
    {
        return cert.getIssuerX500Principal().getEncoded().length <= 2 ? null : new Name(cert.getIssuerX500Principal());
    }

    /**
     * @return the extension of that type, or null when the certificate has none
     * @throws X509ExtensionInitException when the extension can't be read
     */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException
    {
        byte[] wrapped = cert.getExtensionValue(oid.getID());
        if (wrapped == null) {
            return null;
        }
        byte[] value = unwrapOctetString(wrapped);
        Set<String> crit = cert.getCriticalExtensionOIDs();
        boolean critical = crit != null && crit.contains(oid.getID());
        // Only the subject alternative name gets its own class here; every other extension comes
        // back as a plain V3Extension, unlike IAIK, which gives the registered class of each
        // extension it knows.
        if (SubjectAltName.oid.equals(oid)) {
            try {
                return new SubjectAltName(critical, value, cert.getSubjectAlternativeNames());
            } catch (CertificateParsingException e) {
                throw new X509ExtensionInitException("Cannot read the subject alternative names: " + e.getMessage(), e);
            }
        }
        return new V3Extension(oid, critical, value);
    }

    private static byte[] unwrapOctetString(byte[] der) throws X509ExtensionInitException
    {
        if (der.length < 2 || der[0] != 0x04) {
            throw new X509ExtensionInitException("Extension value is not an OCTET STRING");
        }
        int len = der[1] & 0xff;
        int off = 2;
        if ((len & 0x80) != 0) {
            int n = len & 0x7f;
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (der[off++] & 0xff);
            }
        }
        if (off + len > der.length) {
            throw new X509ExtensionInitException("Extension value is truncated");
        }
        byte[] out = new byte[len];
        System.arraycopy(der, off, out, 0, len);
        return out;
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
    {
        cert.checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
    {
        cert.checkValidity(date);
    }

    public int getVersion()
    {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber()
    {
        return cert.getSerialNumber();
    }

    public javax.security.auth.x500.X500Principal getSubjectX500Principal()
    {
        return cert.getSubjectX500Principal();
    }

    public javax.security.auth.x500.X500Principal getIssuerX500Principal()
    {
        return cert.getIssuerX500Principal();
    }

    public Date getNotBefore()
    {
        return cert.getNotBefore();
    }

    public Date getNotAfter()
    {
        return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException
    {
        return cert.getTBSCertificate();
    }

    public byte[] getSignature()
    {
        return cert.getSignature();
    }

    public String getSigAlgName()
    {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID()
    {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams()
    {
        return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID()
    {
        return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID()
    {
        return cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage()
    {
        return cert.getKeyUsage();
    }

    public int getBasicConstraints()
    {
        return cert.getBasicConstraints();
    }

    public byte[] getEncoded() throws CertificateEncodingException
    {
        return cert.getEncoded();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException
    {
        cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException
    {
        cert.verify(key, sigProvider);
    }

    public String toString()
    {
        return cert.toString();
    }

    public PublicKey getPublicKey()
    {
        return cert.getPublicKey();
    }

    public boolean hasUnsupportedCriticalExtension()
    {
        return cert.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs()
    {
        return cert.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs()
    {
        return cert.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid)
    {
        return cert.getExtensionValue(oid);
    }
}
