/*
 * Wraps an HTTPS server listener as a monitored port and reports its security settings.
 * Construction mirrors the HTTP port, reading key, package and status from the listener. The
 * certificate getters take the key store and alias from the port's properties or from server-wide
 * configuration, load the private key entry and return one certificate of its chain as text. The
 * encryption getters depend only on the global SSL support level from the client Context, not on
 * this port's properties.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.Config;
import com.wm.util.Values;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Title:        HTTPSPort
 * Description:  This isn't an operation or a service, it's a proxy class for an HTTPS Port
 */
public class HTTPSPort extends ISPort
{

    static HTTPSPort create(ServerListenerIf port, String smVM) 
    {
        String systemName=port.getKey();
        MessageKey displayName=new MessageKey(systemName);
        MessageKey objectDescription=new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IS_HTTPS_LISTENER),ISMExceptionBundle.IS_HTTPS_LISTENER);
        MessageKey contactInfo=new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),ISMExceptionBundle.CONTACT_LOCATION);
        getPortLocation(port);
        MessageKey implementationVendor=new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),ISMExceptionBundle.IMPL_VENDOR);
        MessageKey implementationVersion=new MessageKey(smVM);
        MessageKey objectStatus=getPortStatus(port);
        long lastStatusChange=System.currentTimeMillis();
        String packageName=port.getPackage();
        return new HTTPSPort(systemName, displayName, objectDescription, contactInfo, implementationVendor, implementationVersion, objectStatus, lastStatusChange,packageName );
    }
    
    HTTPSPort(String systemName, MessageKey displayName, 
             MessageKey objectDescription, MessageKey contactInfo, 
             MessageKey implementationVendor, MessageKey implementationVersion, 
             MessageKey objectStatus, long lastStatusChange,
             String packageName)
    {
        super(systemName, displayName, objectDescription, contactInfo, 
              implementationVendor,implementationVersion,objectStatus,lastStatusChange,packageName);
    }
    
    /**
     * The clientAuth values "require" and "request", in any case, map to their own labels; any
     * other value, or no clientAuth key, reports that no client certificate is required.
     */
    public LString getClientAuthentication() throws ISMException
    {
        Values portProps=this.getPort().getProperties();
        
        if(portProps.containsKey("clientAuth"))
        {
            String require=portProps.getString("clientAuth");
            
            if(require.equalsIgnoreCase("require"))
                return new LString(Util.getStringFromBundle(ISMExceptionBundle.HTTPS_LISTENER_REQUIRE_CERT));
            else if(require.equalsIgnoreCase("request"))
                return new LString(Util.getStringFromBundle(ISMExceptionBundle.HTTPS_LISTENER_REQUEST_CERT));
            
        }
        return new LString(Util.getStringFromBundle(ISMExceptionBundle.HTTPS_LISTENER_NOT_REQ_CERT));

    }
    
    public String getServerCertificate() throws ISMException
    {
        Values portProps=this.getPort().getProperties();

        IData idtprops=portProps.getIData();
        IDataCursor idc = idtprops.getCursor();
        String keyStore = "";
        String alias = "";
        if (idc.first("keyStore"))
        {
            keyStore = (String)idc.getValue();
            // The port's own alias is read only alongside its own key store. A port with a key
            // store but no alias keeps the initial alias, and the server-wide alias is not used.
            if (idc.first("alias"))
            {
                alias = (String)idc.getValue();
            }
        } 
        else //default keyStore props key from server config file
        {
        
            // With no key store on the port, both key store and alias come from the server
            // configuration, so every port without its own settings reports the same certificate.
            keyStore = Config.getProperty("watt.security.ssl.keyStoreAlias");
            alias = Config.getProperty("watt.security.ssl.keyAlias");
        }
        try
        {
            KeyStore.PrivateKeyEntry p
                    = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keyStore, alias);

            X509Certificate[] cert = (X509Certificate[])p.getCertificateChain();
            // Index 0 of the chain is the server's own certificate. Any failure, such as an
            // unknown key store or alias or an empty chain, is swallowed and the method returns
            // null.
            return cert[0].toString();
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    public String getAuthorityCertificate() throws ISMException
    {
        Values portProps=this.getPort().getProperties();

        IData idtprops=portProps.getIData();
        IDataCursor idc = idtprops.getCursor();
        String keyStore = "";
        String alias = "";
        if (idc.first("keyStore"))
        {
            keyStore = (String)idc.getValue();
            if (idc.first("alias"))
            {
                alias = (String)idc.getValue();
            }
        } 
        else //default keyStore props key from server config file
        {

            keyStore = Config.getProperty("watt.security.ssl.keyStoreAlias");
            alias = Config.getProperty("watt.security.ssl.keyAlias");
        }
        try
        {
        	KeyStore.PrivateKeyEntry p
        	= ISKeyStoreAccessorUtil.getPrivateKeyEntry(keyStore, alias);

        	X509Certificate[] cert = (X509Certificate[])p.getCertificateChain();
        	// Index 1 is the certificate after the server's own in the chain. A chain holding only
        	// the server certificate raises an index error here, which is caught, so the result is
        	// null.
        	return cert[1].toString();
        } 
        catch (Exception e)
        {
        }
        
        return null;
    }
    public boolean isWeakEncryptionAllowed() throws ISMException
    {
        this.getPort();
        int supportLevel = Context.getSSLSupport();
        // support level 2 means weak SSL support
        if (2 == supportLevel)
        {
            return true;
        }
        return false;
    }
    public int getPublicKeyLength() throws ISMException
    {
        this.getPort();
        int supportLevel = Context.getSSLSupport();
        // The key length follows the same SSL support level: level 2 gives 40, and every other
        // level gives 128.
        int retVal = 128;
        if (2 == supportLevel)
        {
            retVal = 40;
        }
        return retVal;
    }    
}
