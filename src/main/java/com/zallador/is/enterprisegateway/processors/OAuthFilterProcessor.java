/*
 * Accepts a request as carrying OAuth access when the Authorization header is exactly two
 * space-separated parts starting with "Bearer" in any case, or else when the query string contains
 * "access_token" in any case. On success it adds $$$WebmallowOAuthAccess=true to the internal
 * header. Otherwise it reports message 149.16, and marks the header false when the parent rule's
 * action is "ALERT".
 */
package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.i18n.MessageFormatter;

public class OAuthFilterProcessor implements EnterpriseGatewayFilterProcessor {

	private static OAuthFilterProcessor instance = new OAuthFilterProcessor();

	private OAuthFilterProcessor() {
	}

	public static OAuthFilterProcessor getInstance() {
		return instance;
	}

	/*
	 * Throws an exception when the filter associated with this rule fails.
	 */
	@Override
	public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig, HttpHeader internalRequestHeader)
			throws EnterpriseGatewayException {
		HttpHeader requestHeader = httpState.getReqHdr();
		String authorization = requestHeader.getFieldValue("Authorization");

		boolean isFilterFailed = true;
		if (null != authorization) {
			// "Bearer abc" splits into two parts and passes; "Bearer  abc" with two spaces splits
			// into three and fails.
			String[] tokenArray = authorization.split(" "); // Generally Authorization header will have 'Bearer sometoken' value
			if (tokenArray != null && tokenArray.length == 2 && "Bearer".equalsIgnoreCase(tokenArray[0])) {
				internalRequestHeader.addField("$$$WebmallowOAuthAccess", "true");
				isFilterFailed = false;
			}
		}

		if (isFilterFailed) {
			// fall back to an access token passed in the query string
			String urlQuery = httpState.getHttpRequestUrlQuery();
			// A plain substring check, so any parameter name or value containing the text matches.
			if (null != urlQuery && urlQuery.toLowerCase().contains("access_token")) {
				internalRequestHeader.addField("$$$WebmallowOAuthAccess", "true");
				isFilterFailed = false;
			}
		}

		if (isFilterFailed) {
			String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.16"));
			EnterpriseGatewayUtil.processError(filter, failureMessage, alertConfig);
			// The false marker is added only for an action of exactly "ALERT", after the error has
			// been reported.
			if ("ALERT".equals(filter.getParentRule().getAction())) {
				internalRequestHeader.addField("$$$WebmallowOAuthAccess", "false");
			}
		}
	}

}
