package com.webmethods.sc.directory.cert;

import java.security.cert.X509Certificate;

/**
 * Stand-in for a certificate kept in the central directory.
 */
public interface ICertificate
{
    String getID();

    /** The usage it is mapped for ("ssl", "verify", "encrypt", "verify_encrypt"), or null. */
    String getUsage();

    X509Certificate getX509Certificate();
}
