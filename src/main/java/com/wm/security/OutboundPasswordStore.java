package com.wm.security;

import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

/**
 * The server's store of outbound passwords: the PasswordManager that the server code uses, kept
 * in the password manager of the platform (the encrypted store under the config directory) that
 * init is given. Handles the server creates for its own settings start with "wm.is.admin".
 */
public class OutboundPasswordStore implements PasswordManager {

	/** Prefix of the handles the server creates for its own configuration. */
	public static final String ADMIN_HANDLE_PREFIX = "wm.is.admin";

	/**
	 * Both are set together in init and read under the class lock; store is null exactly when
	 * scManager is.
	 */
	private static OutboundPasswordStore store;
	private static com.webmethods.sc.security.passman.PasswordManager scManager;

	private final com.webmethods.sc.security.passman.PasswordManager manager;

	/**
	 * Protected so a subclass can supply another manager, such as a package's own.
	 */
	protected OutboundPasswordStore(com.webmethods.sc.security.passman.PasswordManager manager) {
		this.manager = manager;
	}

	/** Makes the given platform password manager the server's outbound password store. */
	public static synchronized void init(com.webmethods.sc.security.passman.PasswordManager inMgr) {
		scManager = inMgr;
		// init(null) clears both, and getStore returns null again.
		store = (inMgr == null) ? null : new OutboundPasswordStore(inMgr);
	}

	/** The server's outbound password store, or null before init. */
	public static synchronized PasswordManager getStore() {
		return store;
	}

	/** The platform password manager behind the store, or null before init. */
	public static synchronized com.webmethods.sc.security.passman.PasswordManager getSCPasswordManager() {
		return scManager;
	}

	public boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException {
		return storePassword(handle, password, null);
	}

	public boolean storePassword(String handle, WmSecureString password, String encryptionCode)
			throws PasswordManagerException {
		// A null or empty handle, or a null password, gives false without an exception and never
		// reaches the manager.
		if (handle == null || handle.length() == 0 || password == null) {
			return false;
		}
		// The characters are copied into the platform's secure string, which is cleared in finally
		// whether storing succeeds or fails.
		com.webmethods.sc.WmSecureString pw = new com.webmethods.sc.WmSecureString(password.getChars());
		try {
			// A null code uses the two-argument call, so the manager picks its default algorithm.
			if (encryptionCode == null) {
				return manager.storePassword(handle, pw);
			}
			return manager.storePassword(handle, pw, encryptionCode);
		} catch (Exception e) {
			throw wrap(e);
		} finally {
			pw.clear();
		}
	}

	public WmSecureString retrievePassword(String handle) throws PasswordManagerException {
		try {
			com.webmethods.sc.WmSecureString pw = manager.retrievePassword(handle);
			// Null from the manager, meaning no such handle, is returned as null.
			return (pw == null) ? null : new WmSecureString(pw.toString());
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public String retrieveEncryptionCode(String handle) throws PasswordManagerException {
		try {
			return manager.retrieveEncryptionCode(handle);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public boolean removePassword(String handle) throws PasswordManagerException {
		// A null handle gives false without asking the manager.
		if (handle == null) {
			return false;
		}
		try {
			return manager.removePassword(handle);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public boolean handleInUse(String handle) throws PasswordManagerException {
		try {
			return manager.handleInUse(handle);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public String adminHandlePrefix() {
		return ADMIN_HANDLE_PREFIX;
	}

	/**
	 * Any failure, checked or runtime, becomes a PasswordManagerException; one already of that
	 * type is returned as it is, not wrapped twice.
	 */
	private static PasswordManagerException wrap(Exception e) {
		if (e instanceof PasswordManagerException) {
			return (PasswordManagerException) e;
		}
		return new PasswordManagerException(e);
	}
}
