/*
 * Exposes license key details to monitoring clients through a lazily created singleton. Creation
 * and each getter check permission to invoke wm.server.query:getKeyInfo and audit the access, so
 * holding the instance does not skip the check. Values are read from configuration and KeyInfo on
 * every call, not cached.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;

import java.util.Date;

/**
 * Key information
 */
public class StructKeyInfo
{
    final static NSName svc_KeyInfo = NSName.create("wm.server.query:getKeyInfo");
    static StructKeyInfo gInstance;

    /**
     * Synchronized so concurrent first calls create a single instance; the permission check runs
     * even when the instance already exists.
     */
    static synchronized StructKeyInfo create() throws ISMException
    {
        if( !Util.permitInvoke(svc_KeyInfo) )
            throw new ResourceAccessException(svc_KeyInfo.toString());
        Util.auditLog(svc_KeyInfo);
        if(gInstance == null)
        {
            gInstance = new StructKeyInfo();
        }
        return gInstance;
    }

    /**
     * @return  The License Key
     */
    public String getKey() throws ISMException
    {
        if( !Util.permitInvoke(svc_KeyInfo) )
            throw new ResourceAccessException(svc_KeyInfo.toString());
        Util.auditLog(svc_KeyInfo);
        return Config.getProperty("watt.server.key");
    }

    /**
     * @return The Expiration date
     */
    public Date getExpiration() throws ISMException
    {
        if( !Util.permitInvoke(svc_KeyInfo) )
            throw new ResourceAccessException(svc_KeyInfo.toString());
        Util.auditLog(svc_KeyInfo);
        return KeyInfo.getExpires();
    }

    /**
     * @return The Max Licensed Session
     */
    public int getMaxLicensedSessions() throws ISMException
    {
        if( !Util.permitInvoke(svc_KeyInfo) )
            throw new ResourceAccessException(svc_KeyInfo.toString());
        Util.auditLog(svc_KeyInfo);
        return KeyInfo.getLicenses();
    }
}
