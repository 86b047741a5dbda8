package com.wm.app.b2b.server.migrate.passman;

import com.webmethods.sc.security.passman.PasswordWrapper;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.util.Map;

/**
 * Class for storing migrated passwords in 
 * the destination password manager. 
 *
 */
public class DestinationPassManDriver {

    private static PasswordManager passStore;
    private static String ISConfigDir;

    /**
     * Initialize the outbound password store of the destination instance.
     *
     * @param destConfigDir - config directory of the destination instance
     *
     * @throws PasswordManagerException -
     */
    public static void init(File destConfigDir) throws PasswordManagerException {
        // Kept for updateMasterPassword, which must run after init.
        ISConfigDir = destConfigDir.getAbsolutePath();

        // Must come before getStore so the store is opened from the destination config directory.
        OutboundPasswordAdministrator.initWithAbsolutePathnames(destConfigDir);
        passStore = OutboundPasswordStore.getStore();
    }

    /**
     * Store OutboundPasswords from map into OutboundPassword store.
     *
     * @param passMap passwords keyed by handle
     *
     * @throws PasswordManagerException -
     */
    public static void storeOutboundPasswords(
        Map<String, PasswordWrapper> passMap) throws PasswordManagerException {
        String alias;
        PasswordWrapper wrapper;

        // Handles are copied to an array before the loop, so the store calls never iterate the
        // live key set.
        String handles[] = passMap.keySet().toArray(new String[0]);
        for (int i = 0; i < handles.length; i++) {
            alias = handles[i];
            wrapper = passMap.get(alias);
            // Each password keeps its own encryption code; keystore passwords below are stored
            // without one.
            passStore.storePassword(alias, new WmSecureString(wrapper
                    .getPassword()), wrapper.getEncryptionCode());
        }
    }

    /**
     * Store keystore passwords from map into OutboundPassword store,
     * without an encryption code.
     *
     * @param passMap passwords keyed by handle
     *
     * @throws PasswordManagerException -
     */
    public static void storeKeyStorePasswords(
        Map<String, PasswordWrapper> passMap) throws PasswordManagerException {
        String alias;
        PasswordWrapper wrapper;

        String handles[] = passMap.keySet().toArray(new String[0]);
        for (int i = 0; i < handles.length; i++) {
            alias = handles[i];
            wrapper = passMap.get(alias);
            passStore.storePassword(alias, new WmSecureString(wrapper
                    .getPassword()));
        }
    }

    // migrates from the default master password unless the new one equals it
    protected static void updateMasterPassword(WmSecureString newPass,
        boolean isOverInstall) throws PasswordManagerException {
        // The new password is compared against the literal "manage"; migration runs only when they
        // differ.
        WmSecureString oldPass = new WmSecureString("manage");
        if (!newPass.equals(oldPass)) {
            // Passes the directory saved by init, so init must be called first or ISConfigDir is
            // null.
            OutboundPasswordAdministrator.migrateMasterPassword(oldPass,
                newPass, ISConfigDir, isOverInstall);
        }
    }

    protected static void setMasterExpirationInterval(int interval)
        throws PasswordManagerException {
        OutboundPasswordAdministrator.setMasterExpirationInterval(interval);
    }
}
