/*
 * Holds the four string properties of a mobile-app condition: application name, device type,
 * condition and application version. setIData reads them from an IData under the keys
 * applicationName, deviceType, condition and applicationVersion, trimming each and turning a
 * missing value into an empty string. getIData writes them back under the same keys, so the two
 * methods round-trip. validate runs after the fields are filled: it checks each field in turn
 * against the EnterpriseGatewayRuleSet singleton's lists, the Condition enum values and the
 * version rule, and throws on the first failure.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.framework.Condition;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleSet;
import com.zallador.is.enterprisegateway.resources.EnterpriseGatewayExceptionBundle;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

import java.util.List;

/**
 * MobileAppProperties is used to store the condition properties for
 * Application, Device, Condition and Version
 *
 */
public class MobileAppProperties implements Cloneable {

    /**
     * After setIData each of these fields holds a trimmed string, never null; values set through
     * the setters are stored as given and may be null.
     */
    private String appName;
    private String deviceType;
    private String condition;
    private String version;


    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Deep Copies for the MobileAppProperties.
     *
     * @return a deep copy of this MobileAppProperties instance
     */
    @Override
    public MobileAppProperties clone() throws CloneNotSupportedException {
        super.clone();
        // The copy is built through the setters, and because String is immutable, sharing the same
        // String objects keeps the copy independent of this instance.
        MobileAppProperties oMobileAppProperties = new MobileAppProperties();
        oMobileAppProperties.setAppName(appName);
        oMobileAppProperties.setCondition(condition);
        oMobileAppProperties.setDeviceType(deviceType);
        oMobileAppProperties.setVersion(version);
        return oMobileAppProperties;
    }

    /**
     * Sets the IData Object.
     *
     * @param idata - IData to store the properties.
     */
    public void setIData(IData idata) {
        IDataMap propMap = new IDataMap(idata);

        appName = propMap.getAsString("applicationName");
        // Example: a value of "  app1 " is stored as "app1", while an absent key becomes "", which
        // validate later rejects as empty.
        appName = (appName == null) ? "" : appName.trim();
        deviceType = propMap.getAsString("deviceType");
        deviceType = (deviceType == null) ? "" : deviceType.trim();
        condition = propMap.getAsString("condition");
        condition = (condition == null) ? "" : condition.trim();
        version = propMap.getAsString("applicationVersion");
        version = (version == null) ? "" : version.trim();
    }

    /**
     * Gets the IData Object encapsulating the properties for this MobileAppProperties
     *
     * @return IData
     */
    public IData getIData() {
        // Uses the same keys that setIData reads, so passing this IData back to setIData
        // reproduces the same values.
        IDataMap iDataMap = new IDataMap();
        iDataMap.put("applicationName", appName);
        iDataMap.put("deviceType", deviceType);
        iDataMap.put("condition", condition);
        iDataMap.put("applicationVersion", version);

        return iDataMap.getIData();
    }

    /**
     * Validates for correctness of the fields.
     *
     * @throws ValidationException
     */
    public void validate()
            throws ValidationException {
        // Checks run in a fixed order (application, device type, condition, version), and the
        // first failing one throws, so later fields are not examined.
        EnterpriseGatewayRuleSet instance = EnterpriseGatewayRuleSet.getInstance();
        ValidationsUtil.validateForNullAndEmpty("applicationName", appName);
        // List.contains compares with String.equals, so the name must match an entry exactly,
        // including case.
        final List<String> allApp = instance.getMobileAppications();
        if (!allApp.contains(appName)) {
            throw new ValidationException(EnterpriseGatewayExceptionBundle.class,
                    EnterpriseGatewayExceptionBundle.MOBILE_APP_NOT_FOUND, "", new Object[]{appName});
        }
        ValidationsUtil.validateForNullAndEmpty("deviceType", deviceType);
        final List<String> allDeviceTypes = instance.getMobileDeviceTypes();
        if (!allDeviceTypes.contains(deviceType)) {
            throw new ValidationException(EnterpriseGatewayExceptionBundle.class,
                    EnterpriseGatewayExceptionBundle.MOBILE_DEVICE_NOT_FOUND, "", new Object[]{deviceType});
        }
        ValidationsUtil.validateForNullAndEmpty("condition", condition);
        // A condition is accepted only if it equals the string of some Condition constant; the
        // loop stops at the first match.
        boolean isValidCondition = false;
        for (final Condition c : Condition.values()) {
            if (condition.equals(c.getCondition())) {
                isValidCondition = true;
                break;
            }
        }
        if (!isValidCondition) {
            throw new ValidationException(EnterpriseGatewayExceptionBundle.class,
                    EnterpriseGatewayExceptionBundle.CONDITION_NOT_SUPPORTED, "", new Object[]{condition});
        }
        ValidationsUtil.validateForNullAndEmpty("applicationVersion", version);
        // The empty check comes first, so isValidVersion is only reached with a non-empty version
        // string.
        if (!EnterpriseGatewayUtil.isValidVersion(version)) {
            throw new ValidationException(EnterpriseGatewayExceptionBundle.class, EnterpriseGatewayExceptionBundle.MOBILE_APP_INVALID_VERSION, "", new Object[]{version});
        }

    }
}
