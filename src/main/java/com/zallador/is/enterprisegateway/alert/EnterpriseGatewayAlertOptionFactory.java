package com.zallador.is.enterprisegateway.alert;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

/**
 * This class is the factory class based on alert type for creating the alert option.
 * Supported alert types in webMethods Enterprise Gateway are described in "EnterpriseGatewayAlertOption"
 */
public final class EnterpriseGatewayAlertOptionFactory {

	/**
	 * This method returns the alert option object based on the alert type specified in IData.
	 * For validation fail case it throws ValidationException. Also returns null in case of
	 * invalid alert type specified in the data.
	 * @param iData The input is IData object containing information to create an object of
	 * specific alert option 
	 * @return returns alert option instance
	 * @throws ValidationException Validation exception is thrown on invalid data
	 * passed in the IData object 
	 */
	public static EnterpriseGatewayAlertOption createAlertOption(IData iData) throws ValidationException {
		IDataMap map = new IDataMap(iData);
		// The type match is case-sensitive; any other value, or a missing key, leaves the option
		// null.
		String alertType = map.getAsString("alertType");
		EnterpriseGatewayAlertOption alertOption = null;
		if ("Email".equals(alertType)) {
			 alertOption = new EnterpriseGatewayEmailAlertOption();
		} else if ("flowService".equals(alertType)) {
			alertOption = new EnterpriseGatewayFlowServiceAlertOption();
		} else if ("None".equals(alertType)) {
			alertOption = new EnterpriseGatewayAlertOption();
		}
		// A null result is returned without validation, so callers must treat null as an unknown
		// type.
		if (null != alertOption) {
			// setIData may throw ValidationException, in which case no option is returned.
			alertOption.setIData(iData);
		}
		return alertOption;
	}
}
