/*
 * Defines an AccessException subtype for CSRF-related security failures; each constructor passes
 * its arguments unchanged to the matching AccessException constructor, taking either a plain
 * message or a bundle class and key with a source id and optional substitutions.
 */
package com.wm.app.b2b.server.csrfguard;

import com.wm.app.b2b.server.AccessException;

/**
 * The <code>CSRFGuardException</code> is an access exception for CSRF related
 * security errors.
 */
public class CSRFGuardException extends AccessException {

	/**
	 * Fixed at 1, so Java serialization treats saved instances as compatible until this value is
	 * changed.
	 */
	private static final long serialVersionUID = 1L;

	public CSRFGuardException() {
		super();
	}

	public CSRFGuardException(String message) {
		super(message);
	}

	public CSRFGuardException(Class bundleClass, String bundleKey,
			String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public CSRFGuardException(Class bundleClass, String bundleKey,
			String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	public CSRFGuardException(Class bundleClass, String bundleKey,
			String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}

}
