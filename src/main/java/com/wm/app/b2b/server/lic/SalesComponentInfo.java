/*
 * Holds the "SalesInfo" component of the license key file, with the same reset-then-load lifecycle
 * as the other component holders. getCust_id turns the stored customer ID into a number, and
 * getComponentInfo copies every entry under localized keys for display. Expiry and package-list
 * queries are not supported here and always throw OperationNotSupportedException.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;
import java.util.Vector;

public class SalesComponentInfo implements ComponentInfo {
    
    public static final String SERIALNUMNER = "SerialNumber";
    public static final String LICENSEKEY = "LicenseKey";
    public static final String CUSTOMERID = "CustomerID";
    public static final String CUSTOMERNAME = "CustomerName";
    public static final String PARTNERID = "PartnerID";
    public static final String PARTNERNAME = "PartnerName";

    
    
    private boolean isSalesInfoComponentPresent;
    
    private IData salesCompInfo = null;
    
    public SalesComponentInfo() {
        init();
    }
        
    public void init() {
        isSalesInfoComponentPresent = false;
        salesCompInfo = null;
    }
    
    public boolean isComponentPresent() {
        return isSalesInfoComponentPresent;
    }
    
    public void clearComponentInfo() {
        init();
    }
    
    public String getComponentName() {
        return "SalesInfo";
    }
    
    /**
     * Returns -1 when the customer ID is missing or not an integer; "0042" gives 42, while "A1"
     * gives -1.
     */
    public int getCust_id() {
        String customerID = LicUtil.getData(salesCompInfo, CUSTOMERID);
        int cust_id = -1;
        if (customerID != null) {
            try{
                cust_id = Integer.parseInt(customerID);
            } catch (NumberFormatException nfe){}
        }
        return cust_id;
    }
    
    /**
     * These queries always throw, so callers working through ComponentInfo must catch
     * OperationNotSupportedException for this component.
     */
    public boolean isExpiryUnlimited() throws OperationNotSupportedException {
        throw new OperationNotSupportedException();
    }
    
    public boolean isExpired() throws OperationNotSupportedException {
        throw new OperationNotSupportedException();
    }
    
    public Date getExpiryDate() throws OperationNotSupportedException {
        throw new OperationNotSupportedException();
    }
    
    public Vector getLicensedPackages() throws OperationNotSupportedException{
        throw new OperationNotSupportedException();
    }

    public Vector getUnLicensedPackages() throws OperationNotSupportedException{
        throw new OperationNotSupportedException();
    }
    
    public void setComponentInfo() {
        // Clearing first means a reload without a key file leaves the component marked absent.
        init();
        if (LicUtil.getLicenseKeyFile() == null) {
            return;
        }
        salesCompInfo = LicUtil.getComponentInfo("SalesInfo");
        if (salesCompInfo != null) {
            isSalesInfoComponentPresent = true;            
        }
    }
    
    
    /**
     * Requires a prior successful setComponentInfo; values are copied as stored, without a String
     * cast, and each key is passed through LicMessage.
     */
    public IData getComponentInfo() {
        IDataCursor salesCompInfoCursor = salesCompInfo.getCursor();
        
        IData outSalesCompInfo = IDataFactory.create();
        IDataCursor outSalesCompInfoCursor = outSalesCompInfo.getCursor();
        
        IData out = IDataFactory.create();
        IDataCursor outCursor = out.getCursor();
                            
        String key = null;
        if (!salesCompInfoCursor.first()) {
            // An empty component yields an empty result with no "SalesInfo" wrapper entry.
            return out;
        }
        do {
            key = salesCompInfoCursor.getKey();
            IDataUtil.put(outSalesCompInfoCursor, LicMessage.getMessage(key), salesCompInfoCursor.getValue());
        } while (salesCompInfoCursor.next());
        IDataUtil.put(outCursor, LicMessage.getMessage("SalesInfo"), outSalesCompInfo);
        salesCompInfoCursor.destroy();
        outSalesCompInfoCursor.destroy();
        outCursor.destroy();
        return out;
    }
}
