/*
 * Holds the name of the custom service a gateway rule calls and the user it runs as, and converts
 * both to and from IData. setIData trims the two values, checks them through EnterpriseGatewayUtil
 * only when the filter is enabled and the server is running, and then stores them. An enabled
 * filter whose parent rule's action is ALERT is either rejected or switched off.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.ValidationException;
import com.wm.util.i18n.MessageFormatter;

import java.util.ResourceBundle;

public class CustomFilter extends EnterpriseGatewayFilter implements Cloneable {

    /**
     * resource bundle for validation messages when the filter is enabled
     */
    private static ResourceBundle bundle = BundleUtil.getBundle("com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");

    private String customServiceName;
    private String runAsUser;

    public CustomFilter(String name, EnterpriseGatewayRule parentRule) {
        super(name, parentRule, true);
    }

    @Override
    public CustomFilter clone() throws CloneNotSupportedException {
        super.clone();
        CustomFilter customFilter = new CustomFilter(getName(),
                getParentRule());
        customFilter.setCustomServiceName(getCustomServiceName());
        customFilter.setEnabled(this.isEnabled());
        // Reads the field directly; this gives the same value as getRunAsUser.
        customFilter.setRunAsUser(this.runAsUser);
        return customFilter;
    }

    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataMap iDataMap = new IDataMap(data);
        iDataMap.put("isCustomFilterEnabled", isEnabled());
        iDataMap.put("customServiceName",  getCustomServiceName());
        iDataMap.put("runAsUser", getRunAsUser());
        return iDataMap.getIData();
    }

    @Override
    public void setIData(IData idata) throws ValidationException {
	super.setIData(idata);
	IDataMap map = new IDataMap(idata);

	// No default is passed, so either value may come back null; the checks below trim only
	// non-null values.
	String svcName   = map.getAsNonEmptyString("customServiceName");
	setEnabled(map.getAsBoolean("isCustomFilterEnabled", Boolean.valueOf(false)));
	String runAsUser = map.getAsNonEmptyString("runAsUser");

	if(svcName != null)
	    svcName = svcName.trim();

	if(runAsUser != null)
	    runAsUser = runAsUser.trim();
	    

	// Validation happens only while the server is running; otherwise the values are stored
	// unchecked.
	if(isEnabled() && Server.isRunning()){
	    if ("ALERT".equals(getParentRule().getAction()))
	    {
		String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.40"));
		throw new ValidationException(failureMessage);
	    }	

	    EnterpriseGatewayUtil.validateCustomService(svcName);

	    //validate runAsUser
	    EnterpriseGatewayUtil.validateRunAsUser(runAsUser,  svcName);
	}

	// The values are stored only after validation succeeds, so a rejected call keeps the old
	// service and user, although the enabled flag has already been updated.
	setCustomServiceName(svcName);
	setRunAsUser(runAsUser);

	// When the server is running, this case has already thrown above, so this branch only takes
	// effect while the server is not running: it logs and disables the filter instead of failing.
	if (isEnabled() && 
	    "ALERT".equals(getParentRule().getAction()))
        {
	    JournalLogger.logInfo(39, 149, new Object[]{getName(), getParentRule().getName()});
	    setEnabled(false);
	}
	
    }

    public String getCustomServiceName() {
        return customServiceName;
    }

    public void setCustomServiceName(String customServiceName) {
        this.customServiceName = customServiceName;
    }

    public String getRunAsUser() {
	return runAsUser;
    }

    public void setRunAsUser(String runAsUser) {
	this.runAsUser = runAsUser;
    }


}
