/*
 * Holds the settings for an alert that calls a service. It adds a service name and a run-as user
 * to the base alert option, and both are carried through the IData form and clone. The service
 * name is checked against the current namespace only after the rule set has been initialized.
 */
package com.zallador.is.enterprisegateway.alert;

import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleSet;
import com.zallador.is.enterprisegateway.resources.EnterpriseGatewayExceptionBundle;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class EnterpriseGatewayFlowServiceAlertOption extends EnterpriseGatewayAlertOption {

    private String flowServiceName;

    private String userName;	
    
    @Override
    public void setIData(IData idata) throws ValidationException {
        super.setIData(idata);
        IDataMap iDataMap = new IDataMap(idata);
        String flowServiceName = ValidationsUtil.getString(iDataMap, "flowServiceName");
        // Before EnterpriseGatewayRuleSet is initialized, any service name is accepted unchecked.
        // After that, a name with no node in the namespace raises a ValidationException carrying
        // the name.
        if (EnterpriseGatewayRuleSet.isInitialized() && !_belongsToNameSpace(flowServiceName)) {
            throw new ValidationException(EnterpriseGatewayExceptionBundle.class, EnterpriseGatewayExceptionBundle.ALERT_OPTION_INVALID_SERVICE_NAME, "", 
                                          new Object[] {flowServiceName});
        }
        this.flowServiceName = flowServiceName;
        // The run-as user is read from the key runAsUser, the same key getIData writes.
        this.userName        = ValidationsUtil.getString(iDataMap, "runAsUser");
    }
    
    @Override
    public IData getIData() {
        // Adds this class's two keys to the IData produced by the parent class.
        IData iData =  super.getIData();
        IDataMap iDataMap = new IDataMap(iData);
        iDataMap.put("flowServiceName", this.flowServiceName);
        iDataMap.put("runAsUser", this.userName);
        return iDataMap.getIData();
    }
    
    public void setFlowServiceName(String flowServiceName) {
        this.flowServiceName = flowServiceName;
    }

    public String getFlowServiceName() {
        return flowServiceName;
    }

    public void setUser(String userName) {
        this.userName = userName;
    }

    public String getUser() {
        return userName;
    }
    
    /**
     * Converts the name with NSName.create and reports whether the current namespace has a node
     * with that name.
     */
    private final static boolean _belongsToNameSpace(String node) {
        NSName nodeName = NSName.create(node);
        Namespace ns = Namespace.current();
        if (ns.nodeExists(nodeName)) {
            return true;
        }            
        return false;
    }

    @Override
    public EnterpriseGatewayFlowServiceAlertOption clone() throws CloneNotSupportedException {
        super.clone();
        EnterpriseGatewayFlowServiceAlertOption alertOption = new EnterpriseGatewayFlowServiceAlertOption();
        alertOption.setAlertInterval(getAlertInterval());
        alertOption.setAlertOnEvery(isAlertOnEvery());
        alertOption.setAlertType(getAlertType());
        alertOption.setFlowServiceName(getFlowServiceName());
        alertOption.setUser(getUser());
        return alertOption;
    }
}
