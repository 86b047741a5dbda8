package com.zallador.is.enterprisegateway.framework;

/**
 * 
 * Exception class for custom filter. It is used for custom filter failure.
 *
 */
public class EnterpriseGatewayCustomFilterException extends EnterpriseGatewayException {
	
	
	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor
	 */
	public EnterpriseGatewayCustomFilterException() {
		// The no-argument form carries neither message nor cause; the other constructors pass
		// their arguments straight to the same-shaped constructors of EnterpriseGatewayException.
		super();
	}
	
	/**
	 * @param msg a String message
	 */
	public EnterpriseGatewayCustomFilterException(String msg) {
		super(msg);
	}
	
	/**
	 * @param bundleClass the resource bundle class for localized messages
	 * @param bundleKey the key in a bundle of localized messages
	 * @param sourceId the source identifier
	 * @param parameter the message parameter
	 */
	public EnterpriseGatewayCustomFilterException(Class bundleClass,String bundleKey,String sourceId,String parameter){
	    super(bundleClass, bundleKey, sourceId, parameter);
	}

	/**
	 * @param bundleClass the resource bundle class for localized messages
	 * @param bundleKey the key in a bundle of localized messages
	 * @param sourceId the source identifier
	 */
	public EnterpriseGatewayCustomFilterException(Class bundleClass,String bundleKey,String sourceId){
	    super(bundleClass, bundleKey, sourceId);
	}
	
	/**
	 * @param bundleClass the resource bundle class for localized messages
	 * @param bundleKey the key in a bundle of localized messages
	 * @param sourceId the source identifier
	 * @param subs the message substitutions
	 */
	public EnterpriseGatewayCustomFilterException(Class bundleClass,String bundleKey,String sourceId,Object[] subs){
	    super(bundleClass, bundleKey, sourceId, subs);
	}
	
	/**
	 * @param e the wrapped exception
	 */
	public EnterpriseGatewayCustomFilterException(Exception e) {
		// The wrapped exception is handed up unchanged, so callers catching
		// EnterpriseGatewayException also catch custom filter failures.
		super(e);
	}

}
