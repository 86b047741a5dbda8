package com.zallador.is.enterprisegateway.alert;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

/**  
*  This class represents the alert option for email alerts.
*  This class contains the email ids for alert.
*/
public class EnterpriseGatewayEmailAlertOption extends EnterpriseGatewayAlertOption implements Cloneable{
	private String emailTo;

	@Override
	public EnterpriseGatewayEmailAlertOption clone() throws CloneNotSupportedException {
		super.clone();
		EnterpriseGatewayEmailAlertOption alertOption = new EnterpriseGatewayEmailAlertOption();
		alertOption.setAlertInterval(getAlertInterval());
		alertOption.setAlertOnEvery(isAlertOnEvery());
		alertOption.setAlertType(getAlertType());
		alertOption.setEmailTo(getEmailTo());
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
	@Override
	public void setIData(IData idata) throws ValidationException {
		super.setIData(idata);
		IDataMap alertOptionsMap = new IDataMap(idata);
		// The value is validated before it is stored, so a failure leaves the previous emailTo in
		// place; the base fields have already been updated by then.
		String emailIds = ValidationsUtil.getString(alertOptionsMap, "emailTo");
		validateEmailIds(emailIds);
		this.emailTo = emailIds;
	}

	private static void validateEmailIds(String emailIds) throws ValidationException {
		// Addresses are separated by ';' and each piece is validated on its own, so an empty piece
		// such as one left by ";;" is also passed to validateEmail.
		String[] idsArray = emailIds.split(";");
		for (String emailId : idsArray) {
			ValidationsUtil.validateEmail("emailTo", emailId);
		}
	}

	/**
	 * This method returns the IData object representation of alert options.
	 * 
	 * @return returns IData object containing the information of alert option.
	 */
	@Override
	public IData getIData() {
		// Adds emailTo to the base keys alertOnEvery, alertInterval and alertType.
		IData iData = super.getIData();
		IDataMap iDataMap = new IDataMap(iData);
		iDataMap.put("emailTo", emailTo);
		return iDataMap.getIData();
	}

	/**
	 * This method sets the emailTo field. A list to email ids to be sent e-mail alerts.
	 * @param emailTo the email Ids separated by ';'
	 */
	public void setEmailTo(String emailTo) {
		this.emailTo = emailTo;
	}
	
	public String getEmailTo() {
		return emailTo;
	}
}
