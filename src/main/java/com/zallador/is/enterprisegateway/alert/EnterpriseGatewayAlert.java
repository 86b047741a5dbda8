/*
 * Holds the details of one rule violation so it can be sent as an alert: the requesting user,
 * address, URL and time, the rule, the failed filter and its message, and the local server host
 * and port. The HTTPState constructor fills the request and server fields from the live request.
 * The no-arg constructor uses fixed host and port defaults, and callers fill the remaining fields
 * through setters. getIData flattens the fields into a pipeline document under its own key names,
 * and clone copies every field into a fresh instance.
 */
package com.zallador.is.enterprisegateway.alert;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import org.apache.commons.lang.StringUtils;

/**
 * This class is a data item that represents a violation event of any rule that may be
 * sent out as an alert message in some form.
 */
public class EnterpriseGatewayAlert implements Cloneable {

	private String alertAction;
	private String requestType;
	private String ruleName;
	private String failedFilterName;
	private String failedFilterMessage;
	private String reqUser;
	private String reqIP;
	private String reqTime;
	private String reqURL;
	private String localHostName;
	private String localPort;
	
	/**
	 * Fills user, remote address, URL, local host and port from the request; alert action, request
	 * type, rule name, time and filter message stay null until their setters run.
	 */
	public EnterpriseGatewayAlert(HTTPState httpState) {
		failedFilterName = "None";
		setReqUser(httpState.getUserName());
		setReqIP(httpState.getRemoteAddr());
		setReqURL(httpState.getReqUrl());
		localHostName = httpState.getLocalHost();
		localPort = String.valueOf(httpState.getLocalPort());
	}
	
	/**
	 * clone builds its copy with this constructor and then overwrites the host and port defaults
	 * with the source's values.
	 */
	public EnterpriseGatewayAlert() {
		failedFilterName = "None";
		localHostName = "localhost";
		localPort = "5555";
	}

	public String getAlertAction() {
		return alertAction;
	}

	public void setAlertAction(String alertAction) {
		this.alertAction = alertAction;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getFailedFilterName() {
		return failedFilterName;
	}

	public void setFailedFilterName(String failedFilterName) {
		// A null, empty or whitespace-only name is stored as "None", the same marker both
		// constructors set, so this setter never leaves the field null.
		if (failedFilterName == null || StringUtils.isBlank(failedFilterName)) {
			failedFilterName = "None";
		}
		this.failedFilterName = failedFilterName;
	}

	public String getFailedFilterMessage() {
		return failedFilterMessage;
	}

	public void setFailedFilterMessage(String failedFilterMessage) {
		this.failedFilterMessage = failedFilterMessage;
	}

	public String getReqUser() {
		return reqUser;
	}

	public void setReqUser(String reqUser) {
		this.reqUser = reqUser;
	}

	public String getReqIP() {
		return reqIP;
	}

	public void setReqIP(String reqIP) {
		this.reqIP = reqIP;
	}

	public String getReqTime() {
		return reqTime;
	}

	public void setReqTime(String reqTime) {
		this.reqTime = reqTime;
	}

	public String getReqURL() {
		return reqURL;
	}

	public void setReqURL(String reqURL) {
		this.reqURL = reqURL;
	}
	
	/**
	 * Keys differ from field names: failedFilterName goes under "filterName", failedFilterMessage
	 * under "message", reqIP under "requestHost" and reqURL under "resourcePath"; ruleName is not
	 * written at all.
	 */
	public IData getIData() {
		IData idata = IDataFactory.create();
		ValuesEmulator.put(idata, "alertAction", alertAction);
		ValuesEmulator.put(idata, "requestType", requestType);
		ValuesEmulator.put(idata, "filterName", failedFilterName);	
		ValuesEmulator.put(idata, "message", failedFilterMessage);
		ValuesEmulator.put(idata, "requestUser", reqUser);
		ValuesEmulator.put(idata, "requestHost", reqIP);
		ValuesEmulator.put(idata, "requestTime", reqTime);
		ValuesEmulator.put(idata, "resourcePath", reqURL);
		ValuesEmulator.put(idata, "serverHost", localHostName);
		ValuesEmulator.put(idata, "serverPort", localPort);
		return idata;
	}
	
	public String getLocalHostName() {
		return localHostName;
	}
	
	/**
	 * With the no-arg constructor this joins "localhost" and "5555" through IPAddressUtil.
	 */
	public String getLocalServerName() {
		return IPAddressUtil.concatHostAndPortString(localHostName, localPort);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// As the attributes are all immutable ones we need to do shallow cloning and avoid deep cloning.
		super.clone();
		
		// The copy is built by hand from a new instance, not from the super.clone() result; host
		// and port have no setters, so they are assigned directly.
		EnterpriseGatewayAlert clonedAlert = new EnterpriseGatewayAlert();
		
		clonedAlert.localHostName = localHostName;
		clonedAlert.localPort = localPort;
		
		clonedAlert.setAlertAction(getAlertAction());
		clonedAlert.setReqIP(getReqIP());
		clonedAlert.setReqTime(getReqTime());
		clonedAlert.setRequestType(getRequestType());
		clonedAlert.setReqURL(getReqURL());
		clonedAlert.setRuleName(getRuleName());
		clonedAlert.setReqUser(getReqUser());
		clonedAlert.setFailedFilterMessage(getFailedFilterMessage());
		// The source name already passed the blank-to-"None" rule or is the default, so passing it
		// through the setter leaves it unchanged.
		clonedAlert.setFailedFilterName(getFailedFilterName());
		return clonedAlert;
	}
}
