/*
 * Holds a list of MobileAppProperties for a gateway rule and converts it to and from an IData
 * array under "mobileApplications". setIData rebuilds the list from scratch, and only when the
 * filter is enabled does it require at least one entry and validate each one. getIData serialises
 * the entries in list order, and clone deep-copies each entry through its own clone.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.is.enterprisegateway.resources.EnterpriseGatewayExceptionBundle;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

import java.util.ArrayList;
import java.util.List;

public class MobileAppFilter extends EnterpriseGatewayFilter implements Cloneable {
    private List<MobileAppProperties> properties = new ArrayList<MobileAppProperties>();

    public MobileAppFilter(String name, EnterpriseGatewayRule parentRule) {
	super(name, parentRule);
    }

    @Override
    public void setIData(IData idata) throws ValidationException {
	super.setIData(idata);
	IDataMap map = new IDataMap(idata);
	setEnabled(map.getAsBoolean("isMobileAppProtectionEnabled"));

	IData[] mobileAppProperties = map.getAsIDataArray("mobileApplications");

	// no mobile properties are defined. Check and throw an exception if filter is enabled
	if (isEnabled() && (mobileAppProperties == null || mobileAppProperties.length == 0)) {
	    // This throws before the list is cleared, so the previous entries stay in place.
	    throw new ValidationException(EnterpriseGatewayExceptionBundle.class, EnterpriseGatewayExceptionBundle.MOBILE_APP_NO_DEVICE, "");
	}

	// From here on, a failing validate() leaves the list holding only the entries added before it.
	properties.clear();
	if (mobileAppProperties != null) {
	    for (IData prop : mobileAppProperties) {
		MobileAppProperties oMobileAppProperty = new MobileAppProperties();
		oMobileAppProperty.setIData(prop);
		// validate mobile app properties if filter is enabled
		if (isEnabled())
		    oMobileAppProperty.validate();

		properties.add(oMobileAppProperty);
	    }
	}
    }

    @Override
    public IData getIData() {
	IDataMap map = new IDataMap(super.getIData());
	map.put("isMobileAppProtectionEnabled", isEnabled());

	IData[] mobileAppProperties = new IData[properties.size()];
	for (int i = 0, size = properties.size(); i < size; i++) {
	    mobileAppProperties[i] = properties.get(i).getIData();
	}

	map.put("mobileApplications", mobileAppProperties);
	return map.getIData();
    }

    /**
     * Replaces the contents in place, so the filter keeps the same list object.
     */
    public synchronized void updateProperties(List<MobileAppProperties> properties) {
	this.properties.clear();
	this.properties.addAll(properties);
    }

    /**
     * Returns the internal list itself, so callers see the filter's entries and can change them
     * directly.
     */
    public synchronized List<MobileAppProperties> getProperties() {
	return properties;
    }

    @Override
    public MobileAppFilter clone() throws CloneNotSupportedException {
	super.clone();
	MobileAppFilter oMobileAppFilter = new MobileAppFilter(getName(), getParentRule());
	oMobileAppFilter.setEnabled(this.isEnabled());

	for (MobileAppProperties oMobileAppProperties : properties) {
	    oMobileAppFilter.properties.add(oMobileAppProperties.clone());
	}

	return oMobileAppFilter;
    }
}
