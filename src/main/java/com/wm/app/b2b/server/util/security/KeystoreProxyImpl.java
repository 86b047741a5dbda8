/*
 * Adapter that gives the keystore manager access to the server's outbound password storage and
 * invocation context. Password calls go to the outbound password manager and package managers come
 * from the administrator. Tenant and stage ids are read from the current invoke state. The holder
 * class creates a single instance, and init registers it.
 */
package com.wm.app.b2b.server.util.security;

import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.passman.PasswordManagerException;
import com.wm.security.keystore.IKeystoreProxy;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.ServerException;
import com.wm.util.security.WmSecureString;

public class KeystoreProxyImpl implements IKeystoreProxy
{
    public static class Holder {
        /**
         * Created when Holder is first used, which init triggers. Because the constructor is
         * private, no other instance can be made outside this class.
         */
        private static KeystoreProxyImpl instance = new KeystoreProxyImpl();
    }
    
    private KeystoreProxyImpl()
    {
    }
    
    /**
     * Registers this proxy with the keystore manager.
     */
    public static void init()
    {
        try {
            // Hands the one holder instance to the keystore manager.
            ISKeyStoreManager.getInstance().registerKeystoreProxy(Holder.instance);             
        } catch (ServerException e) {
            // A ServerException from registration is logged and swallowed, so init does not report
            // it to its caller.
            Server.logError(e);
        }
    }
    
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void storePassword(String packageName, String handle, String password) throws PasswordManagerException {
        // The plain string is wrapped in a secure string before storage.
        OutboundPasswordManager.storePassword(packageName, handle, new WmSecureString(password));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WmSecureString retrivePassword(String packageName, String handle) throws PasswordManagerException {
        return OutboundPasswordManager.retrievePassword(packageName, handle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removePassword(String packageName, String handle) throws PasswordManagerException {
        OutboundPasswordManager.removePassword(packageName, handle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PasswordManager getPackagePasswordManager(String packageName) throws PasswordManagerException {
        return OutboundPasswordAdministrator.getPkgPassMan(packageName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean inILive() {
        return Server.inILive();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTenantId() {
        return InvokeState.getCurrentState().getTenantID();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStageId() {
        return InvokeState.getCurrentState().getStageID();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTenantPackageName() {
        // Example: in that hosted mode, tenant "t1" and stage "dev" give "pkg_t1_dev". Outside
        // that mode, or when either id is null, the result is null.
        if(inILive() && getTenantId() != null && getStageId() != null)
        {
            return "pkg_" + getTenantId() + "_" + getStageId();
        }
        
        return null;
    }
    
    
}
