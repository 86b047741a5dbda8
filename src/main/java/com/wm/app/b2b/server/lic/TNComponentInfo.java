/*
 * Holds the "Trading Networks" component of the license key file and derives server facts from it.
 * The partner limit is taken from MaxPartners, and the product code decides the server type: OTN
 * or WMB marks a Trading Networks server, and OPV marks a partner. setComponentInfo resets the
 * holder, then loads the component only when a key file exists. getComponentInfo renders every
 * entry under localized keys.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

public class TNComponentInfo implements ComponentInfo {
    
    public static final String PRODUCTCODE = "ProductCode";
    public static final String MAXPARTNERS = "MaxPartners";

    public static final String OTN = "OTN";
    public static final String WMB = "WMB";
    public static final String OPV = "OPV";
    
    
    
    /**
     * Reported by both isComponentPresent and isTNComponentPresent, which always agree.
     */
    private boolean _isTNComponentPresent;
    
    

    private IData tnCompInfo = null;
    
    public TNComponentInfo() {
        init();
    }
        
    public void init() {
        _isTNComponentPresent = false;
        tnCompInfo = null;
    }
    
    public boolean isComponentPresent() {
        return _isTNComponentPresent;
    }
    
    public void clearComponentInfo() {
        init();
    }
    
    public String getComponentName() {
        return "Trading Networks";
    }
    
    public boolean isExpiryUnlimited() throws OperationNotSupportedException {
        throw new OperationNotSupportedException();
    }
    
    public boolean isExpired() throws OperationNotSupportedException {
        throw new OperationNotSupportedException();
    }
    
    public Date getExpiryDate() throws OperationNotSupportedException {
        throw new OperationNotSupportedException();
    }
    
    /**
     * "Unlimited" maps to Integer.MAX_VALUE and "25" to 25; a missing or non-numeric value such as
     * "abc" gives 0. The "Unlimited" match is case-sensitive.
     */
    public int getNumSessionsTN() {
        String concurrentSessions = LicUtil.getData(tnCompInfo, MAXPARTNERS);
        int numSessionsTN = 0;
        if (concurrentSessions != null) {
            if ("Unlimited".equals(concurrentSessions)) {
                numSessionsTN = Integer.MAX_VALUE;
            } else {
                try{
                    numSessionsTN = Integer.parseInt(concurrentSessions);
                } catch (NumberFormatException nfe){}
            }
        }
        return numSessionsTN;
    }
    
    public boolean isTNServer() {
        // The code is read twice with exact, case-sensitive matches; a missing code makes both
        // this test and isPartner false.
        if (OTN.equals(LicUtil.getData(tnCompInfo, PRODUCTCODE)) || 
                WMB.equals(LicUtil.getData(tnCompInfo, PRODUCTCODE))) {
            return true;
        }
        return false;
        
    }
    
    public boolean isPartner() {
        // Because OPV differs from OTN and WMB, no product code makes both isTNServer and
        // isPartner true.
        if (OPV.equals(LicUtil.getData(tnCompInfo, PRODUCTCODE))) {
            return true;
        }
        return false;
        
    }
    
    public boolean isTNComponentPresent() {
        return _isTNComponentPresent;
    }
    
    public void setComponentInfo() {
        // Resetting first clears any data loaded by an earlier call before the key file check.
        init();
        if (LicUtil.getLicenseKeyFile() == null) {
            return;
        }
        tnCompInfo = LicUtil.getComponentInfo("Trading Networks");
        if (tnCompInfo != null) {
            _isTNComponentPresent = true;            
        }
    }
    
    
    /**
     * Requires a prior successful setComponentInfo, because it dereferences tnCompInfo directly.
     */
    public IData getComponentInfo() {
        IDataCursor tnCompInfoCursor = tnCompInfo.getCursor();
        
        IData outTnCompInfo = IDataFactory.create();
        IDataCursor outTnCompInfoCursor = outTnCompInfo.getCursor();
        
        IData out = IDataFactory.create();
        IDataCursor outCursor = out.getCursor();
                            
        String key = null;
        if (!tnCompInfoCursor.first()) {
            // An empty component yields an empty result with no "Trading Networks" wrapper entry.
            return out;
        }
        do {
            key = tnCompInfoCursor.getKey();
            IDataUtil.put(outTnCompInfoCursor, LicMessage.getMessage(key), tnCompInfoCursor.getValue());
        } while (tnCompInfoCursor.next());
        IDataUtil.put(outCursor, LicMessage.getMessage("Trading Networks"), outTnCompInfo);
        tnCompInfoCursor.destroy();
        outTnCompInfoCursor.destroy();
        outCursor.destroy();
        return out;
    }
}
