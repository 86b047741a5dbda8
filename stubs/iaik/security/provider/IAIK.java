package iaik.security.provider;

import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the crypto toolkit's security provider "IAIK", which the certificate map asks
 * for by name: its X.509 certificate factory reads certificates with the JDK's factory and
 * gives them as the toolkit's certificates (iaik.x509.X509Certificate).
 */
public class IAIK extends Provider
{
    private static final long serialVersionUID = 1L;

    public IAIK()
    {
        super("IAIK", "1.0", "Stand-in for the crypto toolkit's X.509 certificate factory");
        // Only the X.509 certificate factory is registered, unlike the toolkit's provider, which
        // also offers digests, signatures, ciphers and other services.
        put("CertificateFactory.X.509", X509Factory.class.getName());
    }

    /** The X.509 certificate factory of the provider. */
    public static final class X509Factory extends CertificateFactorySpi
    {
        private static CertificateFactory jdk() throws CertificateException
        {
            try {
                return CertificateFactory.getInstance("X.509", "SUN");
            } catch (NoSuchProviderException e) {
                throw new CertificateException(e.getMessage(), e);
            }
        }

        private static Certificate toolkit(Certificate c) throws CertificateException
        {
            return c == null ? null : new iaik.x509.X509Certificate(c.getEncoded());
        }

        public Certificate engineGenerateCertificate(InputStream in) throws CertificateException
        {
            return toolkit(jdk().generateCertificate(in));
        }

        public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException
        {
            List<Certificate> out = new ArrayList<Certificate>();
            for (Certificate c : jdk().generateCertificates(in))
                out.add(toolkit(c));
            return out;
        }

        public CRL engineGenerateCRL(InputStream in) throws CRLException
        {
            try {
                return jdk().generateCRL(in);
            } catch (CertificateException e) {
                throw new CRLException(e.getMessage(), e);
            }
        }

        public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException
        {
            try {
                return jdk().generateCRLs(in);
            } catch (CertificateException e) {
                throw new CRLException(e.getMessage(), e);
            }
        }
    }
}
