package com.wm.security;

import com.webmethods.sc.security.passman.impl.PassMan;

/**
 * The outbound password store of one package, kept in that package's own password manager
 * (under the package's config directory) instead of the server's.
 */
public class PackageOutboundPasswordStore extends OutboundPasswordStore {

	/**
	 * Constructing one leaves getStore unchanged, still returning the server's store.
	 */
	public PackageOutboundPasswordStore(PassMan packagePassMan) {
		super(packagePassMan);
	}
}
