package com.zallador.is.enterprisegateway.framework;

import com.wm.app.b2b.server.AccessException;

/**
 * 
 * Exception class used to indicate a general failure in the Enterprise Gateway package. 
 * For example, exceptions thrown by filters or rules are handled by this class. 
 *
 */
public class EnterpriseGatewayException extends AccessException {

	/** Serial version UID */
	private static final long serialVersionUID = 3304920813468381143L;

	/**
	 * Default constructor.
	 */
	public EnterpriseGatewayException() {
		// Every constructor delegates directly to AccessException, so this class adds a type for
		// catching but no state of its own.
		super();
	}
	
	/**
	 * @param msg a String message
	 */
	public EnterpriseGatewayException(String msg) {
		super(msg);
	}
	
	/**
	 * @param bundleClass the resource bundle class for localized messages
	 * @param bundleKey the key in a bundle of localized messages
	 * @param sourceId the source identifier
	 * @param parameter the message parameter
	 */
	public EnterpriseGatewayException(Class bundleClass,String bundleKey,String sourceId,String parameter){
	    super(bundleClass, bundleKey, sourceId, parameter);
	}

	/**
	 * @param bundleClass the resource bundle class for localized messages
	 * @param bundleKey the key in a bundle of localized messages
	 * @param sourceId the source identifier
	 */
	public EnterpriseGatewayException(Class bundleClass,String bundleKey,String sourceId){
	    super(bundleClass, bundleKey, sourceId);
	}
	
	/**
	 * @param bundleClass the resource bundle class for localized messages
	 * @param bundleKey the key in a bundle of localized messages
	 * @param sourceId the source identifier
	 * @param subs the message substitutions
	 */
	public EnterpriseGatewayException(Class bundleClass,String bundleKey,String sourceId,Object[] subs){
	    super(bundleClass, bundleKey, sourceId, subs);
	}
	
	/**
	 * @param e existing Exception object to wrap
	 */
	public EnterpriseGatewayException(Exception e) {
		// Wrapping keeps the original exception as the cause, so filter processors can rethrow
		// lower-level failures under this one type.
		super(e);
	}
}
