package com.wm.security.keystore;

import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

/**
 * What the keystore manager needs from the server: the passwords of keystores and keys, kept by
 * handle in the outbound password store of a package, and the tenant the current request runs
 * for. The server registers its implementation with ISKeyStoreManager.registerKeystoreProxy.
 */
public interface IKeystoreProxy {

	/**
	 * Stores the password under the handle in the package's outbound password store.
	 */
	void storePassword(String packageName, String handle, String password) throws PasswordManagerException;

	/**
	 * ISKeyStoreManager reads the passwords of package-defined stores through this method, by
	 * package and handle.
	 */
	WmSecureString retrivePassword(String packageName, String handle) throws PasswordManagerException;

	void removePassword(String packageName, String handle) throws PasswordManagerException;

	/** The password manager of the package. */
	PasswordManager getPackagePasswordManager(String packageName) throws PasswordManagerException;

	/** True when the server runs as a multi-tenant cloud server. */
	boolean inILive();

	String getTenantId();

	String getStageId();

	/** The package that holds the stores of the current tenant, or null. */
	String getTenantPackageName();
}
