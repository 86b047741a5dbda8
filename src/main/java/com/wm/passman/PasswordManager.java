package com.wm.passman;

import com.wm.util.security.WmSecureString;

/**
 * A store of secrets kept by handle: the passwords that the server and its packages use to log
 * in elsewhere (outbound passwords), so configuration files hold only the handle.
 */
public interface PasswordManager {

	/**
	 * Stores the password under the handle, replacing any earlier one.
	 *
	 * @return false when it could not be stored, e.g. for an invalid handle
	 */
	boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException;

	/**
	 * Stores the password under the handle, encrypted with the algorithm of the given
	 * 2-character code (null for the store's default).
	 */
	boolean storePassword(String handle, WmSecureString password, String encryptionCode) throws PasswordManagerException;

	/** Returns the password of the handle, or null when the handle is not in the store. */
	WmSecureString retrievePassword(String handle) throws PasswordManagerException;

	/** Returns the code of the algorithm that encrypts the handle's password. */
	String retrieveEncryptionCode(String handle) throws PasswordManagerException;

	/** @return true when a password was removed */
	boolean removePassword(String handle) throws PasswordManagerException;

	/** True when the entry is used by the server itself for host authentication. */
	boolean handleInUse(String handle) throws PasswordManagerException;

	/** The prefix of the handles that the server's own configuration creates. */
	String adminHandlePrefix();
}
