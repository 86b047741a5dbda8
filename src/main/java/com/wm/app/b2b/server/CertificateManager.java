package com.wm.app.b2b.server;

import com.wm.app.b2b.server.cds.CDSCertificateManager;
import com.wm.app.b2b.server.certificate.CertificateMapper;
import com.wm.util.JournalLogger;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Gatekeeper for everything relating to certificates in sc, including mapping.
 **/
public class CertificateManager
{
  /**
   * Verification Usage
   */
  public static final int CERT_USAGE_VERIFY = 0x0a;

  /**
   * Encryption Usage
   */
  public static final int CERT_USAGE_ENCRYPT = 0x14;

  /**
   * Both Verification and Encryption Usage
   */
  public static final int CERT_USAGE_VERIFYENCRYPT = 0x1e;

  /**
   * Message Authentication Certificate Usage
   */
  public static final int CERT_USAGE_MESSAGEAUTH = 	0x28;
  
  /**
   * SSL use.
   */
  public static final int CERT_USAGE_SSL = 0x7fffffff;
  
  /**
   * Find the user associated with an X.509 certificate.
   **/
  public static User getMapping(X509Certificate cert)
  {
    if (cert == null)
      return null;
    
    //1. look for mapping in file based certificate mapping

    User user = null;
    // The local file mapping is checked first; CDS is consulted only when it has no entry.
    user = CertificateMapper.current().getMapping(cert);

    if (user == null)
    {
        AuthenticationManager.logTrace("Certificate mapping is not found locally so attempting to check CDS");
        //2. look for mapping in CDS based certificate mapping
        try
        {
          user = CDSCertificateManager.getMapping(cert);
        } 
        catch (Throwable t)
        {
          // CDS failures are swallowed so lookup just yields no user; details are logged only when
          // that log facility is enabled.
          if (JournalLogger.isLogEnabled(12, 8))
          {
            AuthenticationManager.logTrace("CDSCertMapper failed with exception: " + ((t instanceof NullPointerException) ? "NullPointerException" : t.getMessage()));
            Server.logError(t);
          }
        }
       if (user != null)
          AuthenticationManager.logTrace("Certificate mapping is found in CDS and the user is " + user.getName());
        else
          AuthenticationManager.logTrace("Certificate mapping is not found in CDS as well");
      }
      else
      {
        AuthenticationManager.logTrace("Certificate mapping found locally and the user is " + user.getName());
        // verify the mapped user still exists before returning it
        if (UserManager.getUser(user.getName()) == null)
          user = null;
      }

    return user;
  }

  /**
   * Gets a certificate (if available) for the specified user and usage.
   **/
  public static Certificate getCertificateByUser(User user, int usage)
    throws CertificateException
  {
    if (user == null)
      return null;
      
    // 1. Look for certificate in file based certificate manager
    Certificate cert = null;
    cert = CertificateMapper.current().getMapping(user, usage);
    if (cert != null)
      return cert;
      
    // 2. Look for certificate in CDS based certificate manager
    if (user.getSource() == 4)
      return CDSCertificateManager.getCertificateByUser(user.getName(),usage);
        
    // 3. Certificate not found
    return null;
  }
  
  /**
   * Get a certificate with the specified issuer and serial number.
   **/
  public static Certificate getCertificateByIssuerSerial (String issuer, BigInteger serialNumber)
    throws CertificateException
  {
    // 1. Look for certificate in file based certificate manager
    Certificate cert = null;
    // The local mapper wins; CDS is asked only when it finds nothing.
    cert = CertificateMapper.current().getX509CertByIssuer(issuer, serialNumber);
    if (cert != null)
      return cert;
      
    // 2. Look for certificate in CDS based certificate manager 
    return CDSCertificateManager.getCertificateByIssuerSerial(issuer, serialNumber);
  }
  
  /**
   * Get a certificate with the specified subject key identifier.
   **/
  public static Certificate getCertificateBySKI (byte[] skiBytes)
    throws CertificateException
  {
    // 1. Look for certificate in file based certificate manager
    Certificate cert = null;
    cert = CertificateMapper.current().getX509CertBySKI(skiBytes);
    if (cert != null)
      return cert;
      
    // 2. Look for certificate in CDS based certificate manager 
    return CDSCertificateManager.getCertificateBySKI(skiBytes);
  } 
  
  /**
   * Get a certificate with the specified thumbprint.
   **/
  public static Certificate getCertificateByThumbprint (byte[] thumbprint)
    throws CertificateException
  {
    // 1. Look for certificate in file based certificate manager
    Certificate cert = null;
    cert = CertificateMapper.current().getX509CertByThumbprint(thumbprint);
    if (cert != null)
      return cert;
      
    // 2. Look for certificate in CDS based certificate manager 
    return CDSCertificateManager.getCertificateByThumbprint(thumbprint);
  }

}
