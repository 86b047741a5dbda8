package com.wm.app.b2b.server.cds;

import com.webmethods.sc.directory.IDirectoryPrincipal;
import com.webmethods.sc.directory.cert.ICertificate;
import com.webmethods.sc.directory.cert.ICertificateManager;
import com.webmethods.sc.directory.cert.ICertificateMapper;
import com.wm.app.b2b.server.AuthenticationManager;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * This class provides methods to user manager to obtain certificate information
 * from CDS.
 */
public class CDSCertificateManager
{
    // External
    public static CDSUser getMapping(X509Certificate cert)
    {
        // call into CDS to lookup the mapping
        if (!CDSUserManager.isRunning())
        {
            AuthenticationManager.logTrace("CDSCertManager is returning null because CDS is NOT RUNNING");
            return null;
        }
        
        // find matching cds principal
        ICertificateManager manager = CDSUserManager.getSession().getCertificateManager();        
        // The mapper is taken before the certificate lookup, so it is fetched even when the lookup
        // below finds nothing.
        ICertificateMapper mapper = manager.getCertificateMapper();
        //get the CDS Certificate 
        ICertificate cds_cert = manager.getCertificateByX509(cert);
        
        // A certificate unknown to CDS has no mapping to look up, so the caller gets null just as
        // when CDS is down.
        if(cds_cert == null)
        {
            AuthenticationManager.logTrace("CDSCertManager is returning null because cds_cert is NULL");
            return null;
        }
        
        // The lookup is by the CDS certificate ID, not the X509 object, which is why the CDS
        // certificate had to be resolved first.
        IDirectoryPrincipal principal = mapper.getMappingByCertificateID(cds_cert.getID(), null);
        
        if(principal == null)
        {
            AuthenticationManager.logTrace("CDSCertManager is returning null because principal is NULL");
            return null;
        }
        
        // Only reached with a non-null principal, so getName is not called on null here.
        AuthenticationManager.logTrace("CDSCertManager resolved to principal " + principal.getName());
        // build cds user from principal
        return CDSUser.createFromCDSPrincipal(principal);
    }
    
    /**
     * Gets the first certificate mapped to the user for the given usage.
     * If CDS is not running or no certificate is found, null will be returned.
     * @param userName
     * @param usage Integer.MAX_VALUE-ssl, 10-verify, 20-encrypt, 30-verify_encrypt
     * @return the certificate, or null
     * @throws CertificateException
     */
    public static Certificate getCertificateByUser(String userName, int usage) throws CertificateException
    {
        // if cds isn't running, return null
        if (!CDSUserManager.isRunning())
            return null;
        
        // call into CDS to lookup certificate mapped to the user
        return doGetCertificateByUser(userName,normalizeUsage(usage));
    }
    
    /**
     * serialNumber must not be null; toString is called on it after the running check, so a null
     * serial throws only while CDS is running.
     */
    public static Certificate getCertificateByIssuerSerial(String issuer, BigInteger serialNumber) throws CertificateException
    {
        // if cds isn't running, return null
        if (!CDSUserManager.isRunning())
            return null;
        
        // call into CDS to lookup certificate by issuer and serial number
        return doGetCertificateByIssuerSerial(issuer, serialNumber.toString());
    }
    
    /**
     * No lookup is made unless CDS is running, so the result is null whatever the SKI bytes are
     * when it is down.
     */
    public static Certificate getCertificateBySKI(byte[] skiBytes) throws CertificateException
    {
        // if cds isn't running, return null
        if (!CDSUserManager.isRunning())
            return null;
        
        return doGetCertificateBySKI(skiBytes);
    }
    
    public static Certificate getCertificateByThumbprint(byte[] thumbprint) throws CertificateException
    {
        // if cds isn't running, return null
        if (!CDSUserManager.isRunning())
            return null;
        
        return doGetCertificateByThumbprint(thumbprint);
    }
    
    
    // Internal
    private static Certificate doGetCertificateByUser(String username, String usage)
    {
        // get the certificate manager from the cds session
        ICertificateManager manager = CDSUserManager.getSession().getCertificateManager();

        // find mapped certs by the requested use
        ICertificateMapper mapper = manager.getCertificateMapper();
        // An unknown usage code reaches here as a null usage from normalizeUsage and is passed to
        // the mapper as is.
        List<ICertificate> list = mapper.getMappingsByPrincipalID(username, usage);   
        
        // Only verify and encrypt fall back, first to verify_encrypt and then to ssl; ssl and
        // verify_encrypt requests return only exact matches.
        if(("verify".equals(usage) ||
            "encrypt".equals(usage)) && (list==null || list.isEmpty()))  
        {
            // get the smime and deciphering cert of a user or one that is
            // acceptable
            list = mapper.getMappingsByPrincipalID(username, "verify_encrypt");
            
            // The ssl fallback is tried only when verify_encrypt also yields nothing, so a
            // combined certificate wins over an ssl one.
            if(list==null || list.size()==0)
            {
                // get the ssl cert of a user
                list = mapper.getMappingsByPrincipalID(username, "ssl");
            }
            
           
        }
        
        // When several certificates are mapped, only the first in the list returned by CDS is
        // used, so list order decides the result.
        if ( (list != null) && !list.isEmpty() )
        {
            // use the first one
            ICertificate cert = list.get(0);
            // A null first entry gives null even if later entries hold certificates.
            if(cert!=null)
                return cert.getX509Certificate();
            else
                return null;
        }
        
        // couldn't find a cert mapped to the user 
        return null;	     
    }
    
    private static Certificate doGetCertificateByIssuerSerial(String issuer, String serialNumber)
    {
        // get the certificate manager from the cds session
        ICertificateManager manager = CDSUserManager.getSession().getCertificateManager();

        // find certs by issuer and serial number
        List<ICertificate> list = manager.getCertificatesByIssuerSerial(issuer, serialNumber, null);   
        
        // As with user lookups, only the first match is used and a null first entry yields null.
        if ( (list != null) && !list.isEmpty() )
        {
            // use the first one
            ICertificate cert = list.get(0);
            if(cert!=null)
                return cert.getX509Certificate();
            else
                return null;
        }
        
        // couldn't find a cert 
        return null;	     
    }
    
    private static Certificate doGetCertificateBySKI(byte[] skiBytes)
    {
        // get the certificate manager from the cds session
        ICertificateManager manager = CDSUserManager.getSession().getCertificateManager();

        // find certs by subject key identifier
        List<ICertificate> list = manager.getCertificatesBySKI(skiBytes, null);   
        
        // Only the first certificate with this SKI is returned; a null first entry yields null.
        if ( (list != null) && !list.isEmpty() )
        {
            // use the first one
            ICertificate cert = list.get(0);
            if(cert!=null)
                return cert.getX509Certificate();
            else
                return null;
        }
        
        // couldn't find a cert 
        return null;	     
    }
    
    private static Certificate doGetCertificateByThumbprint(byte[] thumbprint)
    {
        // get the certificate manager from the cds session
        ICertificateManager manager = CDSUserManager.getSession().getCertificateManager();

        // find certs by thumbprint
        List<ICertificate> list = manager.getCertificatesByThumbprint(thumbprint, null);   
        
        // Only the first certificate with this thumbprint is returned; a null first entry yields
        // null.
        if ( (list != null) && !list.isEmpty() )
        {
            // use the first one
            ICertificate cert = list.get(0);
            if(cert!=null)
                return cert.getX509Certificate();
            else
                return null;
        }
        
        // couldn't find a cert 
        return null;	     
    }

    
    // maps the numeric usage code to the CDS usage name
    private static String normalizeUsage(int usage)
    {
        // Any code other than these four maps to null, for example 15 gives null and no fallback
        // applies.
        if(usage==Integer.MAX_VALUE)
            return "ssl";
        else if(usage==10)
            return "verify";
        else if(usage==20)
            return "encrypt";
        else if(usage==30)
            return "verify_encrypt";
        else
            return null;        
    }
	

}
