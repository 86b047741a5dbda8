package com.zallador.is.enterprisegateway.framework;

import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;

import java.util.ResourceBundle;

/**
 * 
 * This is a base interface for EnterpriseGateway filter processor.
 * All the classes which process EnterpriseGateway filters implement this interface.
 *
 */
public interface EnterpriseGatewayFilterProcessor {
	
	/**  Resource bundle to populate log messages */
	public static ResourceBundle bundle = BundleUtil.getBundle("com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");
	
	/**
	 * Processes the filter given in the respective implementation.
	 * @param httpState HTTPState object. The instance with which the current request gets processed
	 * @param filter the filter object to be processed
	 * @param configAlert the alert data of the current request
	 * @param internalRequestHeader the internal request header
	 * @throws EnterpriseGatewayException in case of any filter failure
	 */
	public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert configAlert, HttpHeader internalRequestHeader) throws EnterpriseGatewayException;

}
