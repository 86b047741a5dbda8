/*
 * Stores, looks up and removes passwords in the server's outbound password manager under handles
 * built from the manager's admin prefix, a fixed infix and a caller-supplied alias. Every method
 * shares the one manager fetched when the class loads, and all of them throw IllegalStateException
 * if that manager was null. isHandle checks for the same prefix and infix that createHandle
 * writes, so it recognizes handles made here.
 */
package com.zallador.is.oidc;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

public class OpenIDPasswordHelper {
	private static PasswordManager _pwMgr = OutboundPasswordManager.getPasswordManager();
	/**
	 * Placed between the admin prefix and the alias, so isHandle can tell these handles apart from
	 * other entries.
	 */
	static String HANDLE_INFIX = "_OpenIDProvider_";

	public static void savePassword(String inAlias, String inPw) throws PasswordManagerException {
		if (inPw == null || inAlias == null) { throw new IllegalArgumentException("inAlias and inPw are required"); }
		if (_pwMgr == null) { throw new IllegalStateException("No OutboundPasswordManager!"); }
		WmSecureString secPw = new WmSecureString(inPw);
		String handle = createHandle(inAlias);
		_pwMgr.storePassword(handle, secPw);
	}
	
	public static String getPassword(String inAlias) throws PasswordManagerException {
		if (inAlias == null) { throw new IllegalArgumentException("inAlias is required"); }
		if (_pwMgr == null) { throw new IllegalStateException("No OutboundPasswordManager!"); }
		String pw = null;
		String handle = createHandle(inAlias);
		WmSecureString secPw = _pwMgr.retrievePassword(handle);
		// A missing entry comes back as null, and the method then returns null instead of
		// throwing.
		if (secPw != null) {
			pw = secPw.toString();
		}
		return pw;
	}
	
	public static boolean removePassword(String inAlias) throws PasswordManagerException {
		if (_pwMgr == null) { throw new IllegalStateException("No OutboundPasswordManager!"); }
		String handle = createHandle(inAlias);
		return _pwMgr.removePassword(handle);
	}
	
	public static boolean isHandle(String value) {
		if (_pwMgr == null) { throw new IllegalStateException("No OutboundPasswordManager!"); }
		boolean handle = false;
		if (value != null) {
			handle = value.startsWith(_pwMgr.adminHandlePrefix() + HANDLE_INFIX);
		}
		return handle;
	}
	
	/**
	 * For alias "google" the handle is the admin prefix followed by "_OpenIDProvider_google".
	 */
	private static String createHandle(String inAlias) {
		StringBuilder handle = new StringBuilder();
		handle.append(_pwMgr.adminHandlePrefix());
		handle.append(HANDLE_INFIX);
		handle.append(inAlias);
		return handle.toString();
	}
}
