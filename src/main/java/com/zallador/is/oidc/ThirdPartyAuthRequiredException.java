package com.zallador.is.oidc;

import com.wm.app.b2b.server.AccessException;

/**
 * Access exception for a caller that must first authenticate with a third-party identity provider.
 * validateIDToken declares it, but none of the checks shown throw it.
 */
public class ThirdPartyAuthRequiredException extends AccessException {
	private static final long serialVersionUID = 1L;

	public ThirdPartyAuthRequiredException() {
		super();
	}
	
	/**
	 * Construct a ThirdPartyAuthRequiredException with given Exception.
	 * @param t	A Throwable generally provided by the caught Exception.
	 */
	public ThirdPartyAuthRequiredException(Throwable t) {
		super(t);
	}
	
	/**
	 * Construct a ThirdPartyAuthRequiredException with given String.
	 * @param msg	A String that generally provided by the thrower.
	 */
	public ThirdPartyAuthRequiredException(String msg) {
		super(msg);
	}

	// The following constructors are for "BundleUtil" based access exception messages.
	/**
	 * @param bundleClass	A resource bundle class.
	 * @param bundleKey     A resource bundle key string.
	 * @param sourceId      A resource bundle source text.
	 * @param parameter     A resource bundle parameter string.
	*/
	public ThirdPartyAuthRequiredException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}
	
	/**
	 * @param bundleClass	A resource bundle class.
	 * @param bundleKey     A resource bundle key string.
	 * @param sourceId      A resource bundle source text.
	*/
	public ThirdPartyAuthRequiredException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}
	
	/**
	 * @param bundleClass	A resource bundle class.
	 * @param bundleKey     A resource bundle key string.
	 * @param sourceId      A resource bundle source text.
	 * @param subs          A resource bundle object array.
	*/
	public ThirdPartyAuthRequiredException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}  
}
