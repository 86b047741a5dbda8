/*
 * Checks the Mobile-Application-Name, Mobile-Device-Type and Mobile-Application-Version headers
 * against the filter's version rules. A missing or blank header is reported with message 149.19.
 * An app name or device type not known to the rule set, or a version EnterpriseGatewayUtil
 * rejects, ends the check with no error. Each property that matches the app and device is compared
 * with the version in order, and the first comparison not returning -1 is reported with 149.20 and
 * ends the check.
 */
package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.filters.MobileAppFilter;
import com.zallador.is.enterprisegateway.filters.MobileAppProperties;
import com.zallador.is.enterprisegateway.framework.Condition;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleSet;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.i18n.MessageFormatter;

import java.util.List;

public class MobileAppFilterProcessor implements EnterpriseGatewayFilterProcessor {

	private static MobileAppFilterProcessor instance = new MobileAppFilterProcessor();

	private MobileAppFilterProcessor() {
	}

	public static MobileAppFilterProcessor getInstance() {
		return instance;
	}

	@Override
	public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig, HttpHeader internalRequestHeader)
			throws EnterpriseGatewayException {

		HttpHeader requestHeader = httpState.getReqHdr();

		// check fields existence
		String mAppName = requestHeader.getFieldValue("Mobile-Application-Name");
		String mDeviceType = requestHeader.getFieldValue("Mobile-Device-Type");
		String mAppVersion = requestHeader.getFieldValue("Mobile-Application-Version");
		EnterpriseGatewayRuleSet mSetInstance = EnterpriseGatewayRuleSet.getInstance();

		// The checks run in order: an unknown app name returns before the device-type and version
		// headers are checked, even if those are missing.
		if (mAppName == null) {
			processError(filter, alertConfig, 19, new Object[]{"Mobile-Application-Name"});
			return;
		} else {
			mAppName = mAppName.trim();
			if (mAppName.length() == 0) {
				processError(filter, alertConfig, 19, new Object[]{"Mobile-Application-Name"});
				return;
			}
		}
		// Requests from apps not registered in the rule set pass without error.
		if (!mSetInstance.isMobileAppExists(mAppName)) {
			return;
		}
		if (mDeviceType == null) {
			processError(filter, alertConfig, 19, new Object[]{"Mobile-Device-Type"});
			return;
		} else {
			mDeviceType = mDeviceType.trim();
			if (mDeviceType.length() == 0) {
				processError(filter, alertConfig, 19, new Object[]{"Mobile-Device-Type"});
				return;
			}
		}
		if (!mSetInstance.isDeviceTypeExist(mDeviceType)) {
			return;
		}
		if (mAppVersion == null) {
			processError(filter, alertConfig, 19, new Object[]{"Mobile-Application-Version"});
			return;
		} else {
			mAppVersion = mAppVersion.trim();
			if (mAppVersion.length() == 0) {
				processError(filter, alertConfig, 19, new Object[]{"Mobile-Application-Version"});
				return;
			}
		}

		// A version string that isValidVersion rejects passes silently instead of being reported.
		if (!EnterpriseGatewayUtil.isValidVersion(mAppVersion)) {
			return;
		}

		MobileAppFilter mAppFilter = (MobileAppFilter) filter;
		List<MobileAppProperties> allProperties = mAppFilter.getProperties();
		for (MobileAppProperties prop : allProperties) {
			// Exact, case-sensitive comparison against the trimmed header values.
			if (prop.getAppName().equals(mAppName) && prop.getDeviceType().equals(mDeviceType)) {
				int result = EnterpriseGatewayUtil.compareVersions(prop.getVersion(), mAppVersion, prop.getCondition());
				// -1 means the version passes; any other result is read as a Condition ordinal and
				// turned into text by getConditionString.
				if (-1 != result) {
					processError(filter, alertConfig, 20, new Object[] { mAppVersion, getConditionString(result), prop.getVersion(), mAppName, mDeviceType });
					return;
				}
			}
		}
	}

	/**
	 * Maps a Condition ordinal to bundle keys 149.21 to 149.24; any other value returns null,
	 * which is then passed as a format argument.
	 */
	private Object getConditionString(int resultCode) {
		if (Condition.EQUALS.ordinal() == resultCode) {
			return MessageFormatter.format(BundleUtil.getString(bundle, "149.21"));
		}
		if (Condition.GREATER_THAN.ordinal() == resultCode) {
			return MessageFormatter.format(BundleUtil.getString(bundle, "149.23"));
		}
		if (Condition.LESS_THAN.ordinal() == resultCode) {
			return MessageFormatter.format(BundleUtil.getString(bundle, "149.22"));
		}
		if (Condition.NOT_EQUALS.ordinal() == resultCode) {
			return MessageFormatter.format(BundleUtil.getString(bundle, "149.24"));
		}
		return null;
	}

	/**
	 * Builds the bundle key from the code, so 19 becomes "149.19"; with null args the message is
	 * formatted without arguments.
	 */
	private void processError(EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig, int code, Object[] args) throws EnterpriseGatewayException {
		String failureMessage;
		if (args != null) {
			failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149." + code), args);
		} else {
			failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149." + code));
		}

		EnterpriseGatewayUtil.processError(filter, failureMessage, alertConfig);
	}

}
