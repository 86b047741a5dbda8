package com.wm.security.auth;

/**
 * Supplies the Module of one authentication mechanism; registered with the server under the
 * mechanism name.
 */
public interface ModuleFactory {

	/**
	 * The Module that checks tokens of the mechanism this factory is registered under.
	 */
	Module getInstance();
}
