package com.wm.app.passman;

import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.util.Date;

/**
 * An outbound password manager: passwords by handle in an encrypted store unlocked by the
 * master password. It hands the work to the shared password manager component, converting the
 * server's secure strings and exceptions.
 */
public class PassMan implements PasswordManager {

    public static final String ADMIN_HANDLE_PREFIX = "wm.is.admin";

    private final com.webmethods.sc.security.passman.impl.PassMan impl;

    /**
     * Instances are made by PasswordManagerFactory.
     */
    PassMan(com.webmethods.sc.security.passman.impl.PassMan impl) {
        this.impl = impl;
    }

    /**
     * Null passes through as null, so the component sees the same absence of a password the caller
     * gave.
     */
    private static com.webmethods.sc.WmSecureString sc(WmSecureString s) {
        return s == null ? null : new com.webmethods.sc.WmSecureString(s.getChars());
    }

    /**
     * Null stays null; otherwise the component's characters become a server secure string by way
     * of a String.
     */
    private static WmSecureString wm(com.webmethods.sc.WmSecureString s) {
        return s == null ? null : new WmSecureString(new String(s.getChars()));
    }

    public boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException {
        try {
            return impl.storePassword(handle, sc(password));
        } catch (Exception e) {
            // Any exception, runtime ones included, reaches the caller as the server's
            // PasswordManagerException with the original as cause; the other wrapping methods do
            // the same.
            throw new PasswordManagerException(e);
        }
    }

    public boolean storePassword(String handle, WmSecureString password, String encryptionCode) throws PasswordManagerException {
        try {
            return impl.storePassword(handle, sc(password), encryptionCode);
        } catch (Exception e) {
            throw new PasswordManagerException(e);
        }
    }

    public WmSecureString retrievePassword(String handle) throws PasswordManagerException {
        try {
            return wm(impl.retrievePassword(handle));
        } catch (Exception e) {
            throw new PasswordManagerException(e);
        }
    }

    public String retrieveEncryptionCode(String handle) throws PasswordManagerException {
        try {
            return impl.retrieveEncryptionCode(handle);
        } catch (Exception e) {
            throw new PasswordManagerException(e);
        }
    }

    public boolean removePassword(String handle) throws PasswordManagerException {
        try {
            return impl.removePassword(handle);
        } catch (Exception e) {
            throw new PasswordManagerException(e);
        }
    }

    public boolean handleInUse(String handle) throws PasswordManagerException {
        try {
            return impl.handleInUse(handle);
        } catch (Exception e) {
            throw new PasswordManagerException(e);
        }
    }

    /**
     * A fixed prefix, not one read from the component.
     */
    public String adminHandlePrefix() {
        return ADMIN_HANDLE_PREFIX;
    }

    public String[] listHandles(String prefix) throws PasswordManagerException {
        try {
            return impl.listHandles(prefix);
        } catch (Exception e) {
            throw new PasswordManagerException(e);
        }
    }

    public String[] listInternalHandles() throws PasswordManagerException {
        try {
            return impl.listInternalHandles();
        } catch (Exception e) {
            throw new PasswordManagerException(e);
        }
    }

    /**
     * Not wrapped: whatever the component throws here, and in the getters below, reaches the
     * caller as is.
     */
    public String[] listEncryptors() {
        return impl.listEncryptors();
    }

    public int resetAllPasswords() throws PasswordManagerException {
        try {
            return impl.resetAllPasswords();
        } catch (Exception e) {
            throw new PasswordManagerException(e);
        }
    }

    public boolean verifyMasterPassword(WmSecureString password) throws PasswordManagerException {
        try {
            return impl.verifyMasterPassword(sc(password));
        } catch (Exception e) {
            throw new PasswordManagerException(e);
        }
    }

    /**
     * Both passwords are converted the same way, null staying null, before the component sees
     * them.
     */
    public int updateMasterPassword(WmSecureString oldPassword, WmSecureString newPassword) throws PasswordManagerException {
        try {
            return impl.updateMasterPassword(sc(oldPassword), sc(newPassword));
        } catch (Exception e) {
            throw new PasswordManagerException(e);
        }
    }

    public int getMasterExpirationInterval() {
        return impl.getMasterExpirationInterval();
    }

    public void setMasterExpirationInterval(int days) throws PasswordManagerException {
        try {
            impl.setMasterExpirationInterval(days);
        } catch (Exception e) {
            throw new PasswordManagerException(e);
        }
    }

    public Date getMasterLastChangedDate() {
        return impl.getMasterLastChangedDate();
    }

    public Date getMasterExpirationDate() {
        return impl.getMasterExpirationDate();
    }

    public int daysToMasterExpiration() {
        return impl.daysToMasterExpiration();
    }

    public int getMasterPasswordState() {
        return impl.getMasterPasswordState();
    }

    public boolean sanityCheck() {
        return impl.sanityCheck();
    }
}
