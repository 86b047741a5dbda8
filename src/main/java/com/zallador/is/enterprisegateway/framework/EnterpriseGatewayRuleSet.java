package com.zallador.is.enterprisegateway.framework;

import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertOption;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The Enterprise Gateway rules in force, in the order they run, with the default alert option and
 * the mobile applications and device types that rules may name. The rule manager builds a new set
 * when it loads the rules and makes it current; until then getInstance gives null.
 */
public class EnterpriseGatewayRuleSet {

	/**
	 * Volatile so a set made current on the loading thread is seen by request threads without
	 * locking.
	 */
	private static volatile EnterpriseGatewayRuleSet instance;
	private static volatile boolean initialized;

	private final List<EnterpriseGatewayRule> rules;
	private final EnterpriseGatewayAlertOption defaultAlertOption;
	private final List<String> mobileApplications;
	private final List<String> mobileDeviceTypes;

	EnterpriseGatewayRuleSet(List<EnterpriseGatewayRule> rules, EnterpriseGatewayAlertOption defaultAlertOption,
			List<String> mobileApplications, List<String> mobileDeviceTypes) {
		// The lists are copied and wrapped, so the set never changes after construction and its
		// getters give read-only lists.
		this.rules = Collections.unmodifiableList(new ArrayList<EnterpriseGatewayRule>(rules));
		// A null default becomes a new EnterpriseGatewayAlertOption, so getDefaultAlertOption
		// never returns null.
		this.defaultAlertOption = defaultAlertOption == null ? new EnterpriseGatewayAlertOption() : defaultAlertOption;
		this.mobileApplications = Collections.unmodifiableList(new ArrayList<String>(mobileApplications));
		this.mobileDeviceTypes = Collections.unmodifiableList(new ArrayList<String>(mobileDeviceTypes));
	}

	/** The current rule set; null before the rules are loaded and after shutdown. */
	public static EnterpriseGatewayRuleSet getInstance() {
		return instance;
	}

	/**
	 * True once the rules are loaded, so settings can be checked against the running server;
	 * while they load, settings naming services are taken as they are.
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	static void setInstance(EnterpriseGatewayRuleSet set) {
		instance = set;
	}

	static void setInitialized(boolean b) {
		initialized = b;
	}

	/** The rule of that name; null when there is none. */
	EnterpriseGatewayRule getRule(String name) {
		for (EnterpriseGatewayRule rule : rules) {
			// Rules without a name are never found. When names repeat, the first rule in order
			// wins.
			if (rule.getName() != null && rule.getName().equals(name)) {
				return rule;
			}
		}
		return null;
	}

	/**
	 * Runs every rule on the request, in order. Each rule gets its own alert data, holding the
	 * request details and the rule's name, action and request type. The first rule that refuses
	 * the request ends the processing with EnterpriseGatewayException.
	 */
	public void process(HTTPState httpState, HttpHeader internalRequestHeader) throws EnterpriseGatewayException {
		// One timestamp serves every rule of the request, so its alerts agree.
		String reqTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date());
		if (JournalLogger.isLogEnabled(149, 5)) {
			JournalLogger.logDebugPlus(2, 149, new Object[] { httpState.getReqUrl(), httpState.getRemoteAddr(), reqTime });
		}
		for (EnterpriseGatewayRule rule : rules) {
			// A fresh alert per rule keeps one rule's data out of the next.
			EnterpriseGatewayAlert alert = new EnterpriseGatewayAlert(httpState);
			alert.setReqTime(reqTime);
			alert.setRuleName(rule.getName());
			alert.setAlertAction(rule.getAction());
			alert.setRequestType(rule.getRequestType());
			// An exception here ends the loop, and later rules do not run.
			rule.processRule(httpState, alert, internalRequestHeader);
		}
	}

	/** The alert option of rules that have none of their own. */
	public EnterpriseGatewayAlertOption getDefaultAlertOption() {
		return defaultAlertOption;
	}

	public List<String> getMobileAppications() {
		return mobileApplications;
	}

	public List<String> getMobileDeviceTypes() {
		return mobileDeviceTypes;
	}

	public boolean isMobileAppExists(String appName) {
		return mobileApplications.contains(appName);
	}

	public boolean isDeviceTypeExist(String deviceType) {
		return mobileDeviceTypes.contains(deviceType);
	}
}
