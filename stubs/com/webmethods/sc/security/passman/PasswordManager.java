package com.webmethods.sc.security.passman;

import com.webmethods.sc.WmSecureString;

/**
 * Stand-in for the password manager: stores, retrieves and removes secrets by
 * handle. A store that fails to reach its file answers false.
 */
public interface PasswordManager
{
    /** Stores the password under the handle with the default encryptor. */
    boolean storePassword(String handle, WmSecureString password);

    /** Stores the password under the handle with the named encryptor (null: the default). */
    boolean storePassword(String handle, WmSecureString password, String encryptionCode);

    /** @return the password, or null when the handle has none */
    WmSecureString retrievePassword(String handle);

    /** @return the code of the encryptor the handle's password was stored with, or null */
    String retrieveEncryptionCode(String handle);

    /** @return true when the handle was there and is removed */
    boolean removePassword(String handle);

    boolean handleInUse(String handle);

    String[] listHandles();
}
