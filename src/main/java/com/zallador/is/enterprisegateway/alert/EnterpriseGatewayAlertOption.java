package com.zallador.is.enterprisegateway.alert;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

/**
 * This class represents the Alert option for generating alerts.
 * The default option is "None".
 */
public class EnterpriseGatewayAlertOption implements Cloneable{
	private boolean alertOnEvery;
	private int alertInterval;
	private String alertType;
	
	/**
	 * With type "None", isDefault() is true, and interval and every-violation flag stay at 0 and
	 * false.
	 */
	public EnterpriseGatewayAlertOption() {
		alertType = "None";
	}

	@Override
	public EnterpriseGatewayAlertOption clone() throws CloneNotSupportedException {
		// As in the alert class, the Object copy is discarded and a fresh instance is filled from
		// the getters.
		super.clone();
		EnterpriseGatewayAlertOption alertOption = new EnterpriseGatewayAlertOption();
		alertOption.setAlertInterval(getAlertInterval());
		alertOption.setAlertOnEvery(alertOnEvery);
		alertOption.setAlertType(getAlertType());
		return alertOption;
	}

	/**
	 * This method updates alert option data using the specified IData object. 
	 * IData object passed to this method should contains only alert option information.
	 * For example pipeline keys - alertType, alertOnEvery, alertInterval etc. 
	 * In case of invalid data, the method throws ValidationException
	 * 
	 * @param idata IData object containing alert option information.
	 * @throws ValidationException Exception is thrown on invalid IData.
	 */
	public void setIData(IData idata) throws ValidationException {
		IDataMap alertOptionsMaps = new IDataMap(idata);
		// The type is read first because it decides whether any other key is read at all.
		alertType = ValidationsUtil.getString(alertOptionsMaps, "alertType");
		// For type "None" the other keys are ignored, and the previous flag and interval are left
		// unchanged.
		if (!isDefault()) {
			// Any value other than "true" (case-insensitive) gives false, which then requires an
			// interval.
			alertOnEvery = Boolean.valueOf(ValidationsUtil.getString(alertOptionsMaps, "alertOnEvery"));
			if (!alertOnEvery) {
				// The interval must lie in 1 to Integer.MAX_VALUE, so a batched rule never gets a
				// zero interval; with every-violation set it is not read and keeps its old value.
				alertInterval = ValidationsUtil.getIntegerInRange(alertOptionsMaps, "alertInterval", 1, Integer.MAX_VALUE);
			}	
		}
	}

	/**
	 * This method returns the IData object representation of alert options.
	 * 
	 * @return returns IData object containing the information of alert option.
	 */
	public IData getIData() {
		IDataMap alertOptionsMaps = new IDataMap();
		// Flag and interval are always written as strings, even for type "None".
		alertOptionsMaps.put("alertOnEvery", Boolean.toString(alertOnEvery));
		alertOptionsMaps.put("alertInterval", Integer.toString(alertInterval));
		alertOptionsMaps.put("alertType", alertType);
		return alertOptionsMaps.getIData();
	}

	/**
	 * This method sets the AlertOnEvery option.
	 *
	 * @param alertOnEveryViolation The value can be true or false.
	 */
	public void setAlertOnEvery(boolean alertOnEveryViolation) {
		alertOnEvery = alertOnEveryViolation;
		
	}

	/**
	 * This method returns AlertOnEvery option.
	 * 
	 * @return returns true if set, false otherwise.
	 */
	public boolean isAlertOnEvery() {
		return alertOnEvery;
	}

	/**
	 * This method sets the alert interval
	 * @param alertInterval contains the interval time in minute. 
	 */
	public void setAlertInterval(int alertInterval) {
		this.alertInterval = alertInterval;
	}

	public int getAlertInterval() {
		return alertInterval;
	}

	/**
	 * This method sets the alert type
	 * @param alertType can be None or Email or flowService
	 */
	public void setAlertType(String alertType) {
		this.alertType = alertType;
	}
	
	public String getAlertType() {
		return alertType;
	}
	
	/**
	 * The comparison is case-sensitive, unlike the processor's checks, which ignore case.
	 */
	public boolean isDefault() {
		return "None".equals(alertType);
	}
}
