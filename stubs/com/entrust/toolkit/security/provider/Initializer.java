package com.entrust.toolkit.security.provider;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.ServiceLoader;

import javax.crypto.Cipher;

/**
 * Stand-in for the security toolkit's provider installer. The toolkit's own
 * providers are not available, so setProviders makes sure the JDK's standard JCA,
 * JCE and JSSE providers are installed (putting back any that were removed), then
 * adds the stand-in "IAIK" provider (iaik.security.provider.IAIK); and it checks for
 * unlimited-strength cryptography.
 */
public final class Initializer
{
    private static final Initializer INSTANCE = new Initializer();
    private static final String[] STANDARD = { "SUN", "SunRsaSign", "SunEC", "SunJSSE", "SunJCE" };

    private Initializer()
    {
    }

    public static Initializer getInstance()
    {
        return INSTANCE;
    }

    /**
     * Checks that the JRE allows unlimited-strength cryptography.
     * @throws GeneralSecurityException when key lengths are restricted
     */
    public static void assertVeryStrongCryptoAllowed() throws GeneralSecurityException
    {
        if (Cipher.getMaxAllowedKeyLength("AES") < Integer.MAX_VALUE) {
            throw new GeneralSecurityException("The JRE restricts cryptographic key lengths (AES at most "
                    + Cipher.getMaxAllowedKeyLength("AES") + " bits)");
        }
    }

    /** @param mode the toolkit's provider mode (e.g. 4: the toolkit's providers after the JDK's) */
    public synchronized void setProviders(int mode)
    {
        for (String name : STANDARD) {
            if (Security.getProvider(name) == null) {
                for (Provider p : ServiceLoader.load(Provider.class, ClassLoader.getSystemClassLoader())) {
                    if (name.equals(p.getName())) {
                        Security.addProvider(p);
                        break;
                    }
                }
            }
        }
        if (Security.getProvider("IAIK") == null) {
            Security.addProvider(new iaik.security.provider.IAIK());
        }
    }
}
