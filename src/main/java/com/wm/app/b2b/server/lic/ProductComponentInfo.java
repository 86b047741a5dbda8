/*
 * Holds the "ProductInfo" component read from the license key file and renders it for display.
 * setComponentInfo clears the held state, then loads the component only when a key file exists;
 * isComponentPresent reports whether that succeeded. getComponentInfo copies each entry under a
 * localized key, reformats ExpirationDate, and nests the result under the localized component
 * name. The expiry queries ask LicUtil by component name rather than reading the held data.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.Trace;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProductComponentInfo implements ComponentInfo {
    
    public static final String OS = "OS";
    public static final String PRODUCTCODE = "ProductCode";
    public static final String PRODUCTID = "ProductID";
    public static final String PRODUCTNAME = "ProductName";
    public static final String PRODUCTVERSION = "ProductVersion";
    public static final String USAGE = "Usage";
    public static final String LICENSETYPEDETAILS = "LicenseTypeDetails";

    
    
    private boolean isProductInfoComponentPresent;

    /**
     * Package-private; stays null until setComponentInfo finds the component, and getComponentInfo
     * dereferences it.
     */
    IData productCompInfo = null;
    
    public ProductComponentInfo() {
        init();
    }
        
    public void init() {
        isProductInfoComponentPresent = false;
        productCompInfo = null;
    }
    
    public boolean isComponentPresent() {
        return isProductInfoComponentPresent;
    }
    
    public void clearComponentInfo() {
        init();
    }
    
    public String getComponentName() {
        return "ProductInfo";
    }
    
    public boolean isExpiryUnlimited() {
        return LicUtil.isExpirationDateUnlimited("ProductInfo");
    }
    
    public boolean isExpired() {
        return LicUtil.LICcheckExpiration("ProductInfo");
    }
    
    public Date getExpiryDate() {
        return LicUtil.getExpirationDate("ProductInfo");
    }
    
    public void setComponentInfo() {
        // Resetting first means a reload with no key file or no component leaves no stale data
        // from an earlier call.
        init();
        if (LicUtil.getLicenseKeyFile() == null) {
            return;
        }
        productCompInfo = LicUtil.getComponentInfo("ProductInfo");
        if (productCompInfo != null) {
            isProductInfoComponentPresent = true;            
        }
    }
    
    
    /**
     * Requires a prior successful setComponentInfo, because it reads productCompInfo directly.
     */
    public IData getComponentInfo() {
        IDataCursor productCompInfoCursor = productCompInfo.getCursor();
        
        IData outProductCompInfo = IDataFactory.create();
        IDataCursor outProductCompInfoCursor = outProductCompInfo.getCursor();
        
        IData out = IDataFactory.create();
        IDataCursor outCursor = out.getCursor();
                            
        String key = null;
        String value = null;
        if (!productCompInfoCursor.first()) {
            // An empty component yields an empty result with no "ProductInfo" wrapper entry.
            return out;
        }
        do {
            // Only the output key is localized; the ExpirationDate test below still uses the raw
            // key.
            key = LicMessage.getMessage(productCompInfoCursor.getKey());
            // Each value is cast to String, so a non-string entry here would throw
            // ClassCastException.
            value = (String)productCompInfoCursor.getValue();
            
            // A limited expiration date is shown in the server's date stamp format
            if ("ExpirationDate".equals(productCompInfoCursor.getKey())) {
                if (isExpiryUnlimited() == false) {
                    // The pattern comes from watt.server.dateStampFmt, or
                    // Trace.DEFAULT_DATE_FORMAT if that is unset.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(Config.getProperty(Trace.DEFAULT_DATE_FORMAT, "watt.server.dateStampFmt"));
                    Date date = getExpiryDate();
                    if (date != null) {
                        value = dateFormat.format(date);
                    } else {
                        // With no parsed expiry date, the raw value is read as yyyy/MM/dd; if that
                        // parse fails, the raw string is kept unchanged.
                        try {
                            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy/MM/dd");
                            date = dateFormat2.parse(value);
                            value = dateFormat.format(date);
                        } catch(Exception e) { }
                    }
                }
            }
            IDataUtil.put(outProductCompInfoCursor, key, value);
        } while (productCompInfoCursor.next());
        IDataUtil.put(outCursor, LicMessage.getMessage("ProductInfo"), outProductCompInfo);
        productCompInfoCursor.destroy();
        outProductCompInfoCursor.destroy();
        outCursor.destroy();
        return out;
    }
        
}
