/*
 * Base class for alert notifiers. Subclasses implement the list form of sendNotification, and the
 * single-alert form wraps one alert in a list and delegates to it. prepareNotificationMessage
 * builds a text body from the resource bundle: a formatted header, one detail block per alert
 * chosen by its failed filter name, then the footer.
 */
package com.zallador.is.enterprisegateway.alert;

import com.wm.app.b2b.server.resources.EmailMessageBundle;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

public abstract class EnterpriseGatewayAlertsNotifier {
	//Following bundle name is package qualified because it is in another package.
	private static final String EMAIL_BUNDLE_NAME = "com.wm.app.b2b.server.resources.EmailMessageBundle";
	/**
	 * Loaded once at class initialization and shared by all subclasses.
	 */
	protected static final ResourceBundle EMAIL_BUNDLE = ResourceBundle.getBundle(EMAIL_BUNDLE_NAME);
	
	public abstract  void sendNotification(String ruleName, List<EnterpriseGatewayAlert> alertsInfo, EnterpriseGatewayAlertOption alertOption);

	/**
	 * alertsInfo must be non-empty, since get(0) throws on an empty list.
	 */
	protected String prepareNotificationMessage(String ruleName, List<EnterpriseGatewayAlert> alertsInfo) {
		int alertCount = alertsInfo.size();
		// Server, request type and alert action in the header come from the first alert alone.
		EnterpriseGatewayAlert mAlert = alertsInfo.get(0);// get any one alert to use server host details.
		StringBuilder messageBody = new StringBuilder();
		String header = EMAIL_BUNDLE.getString(EmailMessageBundle.ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_HEADER);
		String footer = EMAIL_BUNDLE.getString(EmailMessageBundle.ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_FOOTER);
		// Header placeholders 0 to 4 are rule name, host:port, alert count, request type and alert
		// action.
		header = MessageFormat.format(header, ruleName, mAlert.getLocalServerName(), alertCount, mAlert.getRequestType(), mAlert.getAlertAction());
		messageBody.append(header);
		for (int i = 0; i < alertsInfo.size(); i++) {
			mAlert = alertsInfo.get(i);
			String failedFilter = mAlert.getFailedFilterName();
			// Filter names are compared case-insensitively; "None" or any unmatched name falls
			// back to the no-filter text.
			String alertDetails = EMAIL_BUNDLE.getString(EmailMessageBundle.ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_NO_FILTER);
			if ("OAuthFilter".equalsIgnoreCase(failedFilter)) {
				alertDetails = EMAIL_BUNDLE.getString(EmailMessageBundle.ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_OAUTH);
			} else if ("DoSFilter".equalsIgnoreCase(failedFilter)) {
				alertDetails = EMAIL_BUNDLE.getString(EmailMessageBundle.ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_DOS);
			} else if ("MsgSizeLimitFilter".equalsIgnoreCase(failedFilter)) {
				alertDetails = EMAIL_BUNDLE.getString(EmailMessageBundle.ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_MSGSIZELIMIT);
			} else if ("mobileAppProtectionFilter".equalsIgnoreCase(failedFilter)) {
				alertDetails = EMAIL_BUNDLE.getString(EmailMessageBundle.ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_MOBILE_APP);
			}
			// Entries are numbered from 1: {0} is the position, {1} the IP, {2} the URL and {3}
			// the time; MessageFormat applies locale grouping to the number, so 1000 may print as
			// "1,000".
			alertDetails = MessageFormat.format(alertDetails, (i+1), mAlert.getReqIP(), mAlert.getReqURL(), mAlert.getReqTime());
			messageBody.append(alertDetails);
		}
		messageBody.append(footer);
		return messageBody.toString();
	}

	public void sendNotification(EnterpriseGatewayAlert mAlert, EnterpriseGatewayAlertOption alertOption) {
		// A null alert sends nothing.
		if (mAlert == null) {
			return;
		}
		List<EnterpriseGatewayAlert> alertsInfo = new LinkedList<EnterpriseGatewayAlert>();
		alertsInfo.add(mAlert);
		sendNotification(mAlert.getRuleName(), alertsInfo, alertOption);
	}
}
