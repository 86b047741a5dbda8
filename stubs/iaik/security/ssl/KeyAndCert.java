package iaik.security.ssl;

import java.security.PrivateKey;
import java.security.cert.CertificateException;

/**
 * Stand-in for the SSL toolkit's client credentials: a private key and its
 * certificate chain (own certificate first), kept as toolkit certificates.
 */
public class KeyAndCert
{
    private final iaik.x509.X509Certificate[] chain;
    private final PrivateKey privateKey;

    /**
     * @throws IllegalArgumentException when a certificate can't be re-read
     */
    public KeyAndCert(java.security.cert.X509Certificate[] chain, PrivateKey privateKey)
    {
        this.privateKey = privateKey;
        if (chain == null) {
            this.chain = null;
            return;
        }
        this.chain = new iaik.x509.X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            if (chain[i] instanceof iaik.x509.X509Certificate) {
                this.chain[i] = (iaik.x509.X509Certificate) chain[i];
            } else {
                try {
                    this.chain[i] = new iaik.x509.X509Certificate(chain[i].getEncoded());
                } catch (CertificateException e) {
                    throw new IllegalArgumentException("Cannot read certificate " + i + ": " + e.getMessage(), e);
                }
            }
        }
    }

    public iaik.x509.X509Certificate[] getCertificateChain()
    {
        return chain == null ? null : chain.clone();
    }

    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }
}
