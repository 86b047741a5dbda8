package com.webmethods.sc.security.passman;

import com.webmethods.sc.WmSecureString;

/**
 * Stand-in for the password manager's administration: the master password under
 * which the store is encrypted and how long it stays valid.
 */
public interface PasswordAdministrator
{
    /**
     * Re-encrypts the store under the new master password.
     * @return the number of passwords re-encrypted, or -1 when the old password is wrong
     */
    int updateMasterPassword(WmSecureString oldPassword, WmSecureString newPassword);

    /** Days the master password stays valid after a change; 0: it never expires. */
    void setMasterExpirationInterval(int days);

    int getMasterExpirationInterval();

    boolean verifyMasterPassword(WmSecureString password);
}
