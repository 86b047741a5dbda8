/*
 * Holds the ICAP anti-virus scan settings of a gateway rule as strings and moves them to and from
 * IData. setIData reads and checks the values, getIData writes them back under the same keys, and
 * clone copies them into a new filter with the same name and parent rule. The values are checked
 * only when the filter is enabled. A disabled filter keeps whatever it is given, trimmed, so
 * incomplete settings are still stored.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.i18n.MessageFormatter;

import java.util.ResourceBundle;

public class AntiVirusScanFilter extends EnterpriseGatewayFilter implements Cloneable {

    public AntiVirusScanFilter(String name, EnterpriseGatewayRule parentRule) {
	super(name, parentRule, true);
    }

    private String icapEngineName = "";

    private String icapHost = "";

    /**
     * The port is held as a string, and "" stands for "no port given" on a disabled filter.
     */
    private String icapPort;

    private String icapService = "";

    @Override
    public AntiVirusScanFilter clone() throws CloneNotSupportedException {
	super.clone();
	// Copies the enabled flag and all four ICAP fields into a new filter; the fields are immutable
	// strings, so sharing them is enough.
	AntiVirusScanFilter avsf = new AntiVirusScanFilter(getName(), getParentRule());
	/* To clone enabled flag */
	avsf.setEnabled(isEnabled());
	avsf.setIcapEngineName(this.getIcapEngineName());
	avsf.setIcapHost(this.getIcapHost());
	avsf.setIcapPort(this.getIcapPort());
	avsf.setIcapService(this.getIcapService());
	return avsf;
    }

    @Override
    public IData getIData() {
	IData data = super.getIData();
	IDataMap iDataMap = new IDataMap(data);
	// These keys must match the ones read in setIData so that a getIData/setIData round trip keeps
	// every setting.
	iDataMap.put("isAntiVirusScanEnabled", isEnabled());
	iDataMap.put("icapEngineName", this.getIcapEngineName());
	iDataMap.put("icapHost", this.getIcapHost());
	iDataMap.put("icapPort", this.getIcapPort());
	iDataMap.put("icapService", this.getIcapService());
	return iDataMap.getIData();
    }

    @Override
    public void setIData(IData idata) throws ValidationException {
	super.setIData(idata);
	IDataMap iDataMap = new IDataMap(idata);
	// A missing flag counts as disabled, so none of the host, port or service checks below run.
	this.setEnabled(iDataMap.getAsBoolean("isAntiVirusScanEnabled", Boolean.valueOf(false)));
	// The engine name is never validated, only trimmed.
	this.setIcapEngineName(iDataMap.getAsNonEmptyString("icapEngineName", "").trim());
	String icapHostIP = iDataMap.getAsNonEmptyString("icapHost", "");
	// A missing port becomes -1, which fails the enabled range check and is stored as "" when the
	// filter is disabled.
	int icapPort = iDataMap.getAsInteger("icapPort", Integer.valueOf(-1));
	String icapService = iDataMap.getAsNonEmptyString("icapService", "");

	// Checks run in the order host, port, service, and the first failure throws; the enabled flag
	// and engine name are already set by then, and any field after the failing one keeps its old
	// value.
	if (this.isEnabled()) {
	    // ICAP Host IP is blank
	    if (icapHostIP.length() <= 0) {
		ResourceBundle bundle = BundleUtil.getBundle("com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");
		String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.30"));
		throw new ValidationException(failureMessage);
	    } else {
		this.setIcapHost(icapHostIP.trim());

	    }

	    // ICAP port is blank or it is less than 1 or 0. Valid port is
	    // 1-65535
	    if (icapPort <= 0 || icapPort >= 65536) {
		ResourceBundle bundle = BundleUtil.getBundle("com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");
		String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.31"),
			new Object[]{Integer.valueOf(icapPort)});
		throw new ValidationException(failureMessage);
	    } else {
		this.setIcapPort(new Integer(icapPort).toString());
	    }

	    if (icapService.length() <= 0) {
		ResourceBundle bundle = BundleUtil.getBundle("com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");
		String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.32"));
		throw new ValidationException(failureMessage);
	    } else {
		this.setIcapService(icapService.trim());
	    }
	} else {
	    // If anti-virus filter is disabled, do not throw validation
	    // exception for blank values or invalid port value

	    // Set whatever we get for ICAP host, only trimmed
	    this.setIcapHost(icapHostIP.trim());

	    // For example, a missing port (-1) is stored as "", while 0 is kept as "0" even though it
	    // would fail when the filter is enabled.
	    if (icapPort < 0) {
		this.setIcapPort("");
	    } else {
		this.setIcapPort(new Integer(icapPort).toString());
	    }

	    this.setIcapService(icapService.trim());
	}
    }

    public String getIcapEngineName() {
	return icapEngineName;
    }

    public void setIcapEngineName(String icapEngineName) {
	this.icapEngineName = icapEngineName;
    }

    public String getIcapHost() {
	return icapHost;
    }

    public void setIcapHost(String icapHost) {
	this.icapHost = icapHost;
    }

    public String getIcapPort() {
	return icapPort;
    }

    public void setIcapPort(String icapPort) {
	this.icapPort = icapPort;
    }

    public String getIcapService() {
	return icapService;
    }

    public void setIcapService(String icapService) {
	this.icapService = icapService;
    }
}
