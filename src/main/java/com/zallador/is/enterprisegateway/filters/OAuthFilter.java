/*
 * Gateway filter that records whether OAuth is enabled and whether OAuth credentials are required.
 * setIData first lets the base class read its part of the IData, then takes the enabled flag from
 * isOAuthEnabled and the credential flag from isRequireOAuthCredentials. getIData adds the same
 * two keys on top of the base class's IData, so the two methods round-trip. clone rebuilds the
 * filter with the same name, parent rule, enabled flag and credential flag.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

/**
 **********************************************
 * OAuthFilter check if OAuth Credentials
 * are required for the request.
 **********************************************
 */
public class OAuthFilter extends EnterpriseGatewayFilter
        implements Cloneable {

    private boolean requireOAuthCredentials;

    public OAuthFilter(String filterName, EnterpriseGatewayRule parentRule) {
        super(filterName, parentRule);
    }

    public boolean isRequireOAuthCredentials() {
        return requireOAuthCredentials;
    }

    public void setRequireOAuthCredentials(boolean requireOAuthCredentials) {
        this.requireOAuthCredentials = requireOAuthCredentials;
    }

    /**
     * Make a deep copy of this class, copy all the fields by creating a new class
     */
    @Override
    public OAuthFilter clone() throws CloneNotSupportedException {
        super.clone();
        OAuthFilter oAuthFilter = new OAuthFilter(getName(), getParentRule());
        oAuthFilter.setRequireOAuthCredentials(this.requireOAuthCredentials);
        oAuthFilter.setEnabled(isEnabled());
        return oAuthFilter;
    }

    @Override
    public void setIData(IData idata) throws ValidationException {
        super.setIData(idata);
        final IDataMap iDataMap = new IDataMap(idata);
        final Boolean isEnabled = iDataMap.getAsBoolean("isOAuthEnabled");
        setEnabled(isEnabled);
        setRequireOAuthCredentials(isEnabled);
        // The value read under isRequireOAuthCredentials is the one the field keeps after this
        // method returns.
        this.requireOAuthCredentials = iDataMap.getAsBoolean("isRequireOAuthCredentials");
    }

    /**
     * Returns IData
     */
    @Override
    public IData getIData() {
        // Starts from the base class's IData so the base fields and these two keys travel together
        // in one object.
        final IData idata = super.getIData();
        final IDataMap idatamap = new IDataMap(idata);
        idatamap.put("isRequireOAuthCredentials", requireOAuthCredentials);
        idatamap.put("isOAuthEnabled", isEnabled());
        return idatamap.getIData();
    }
}
