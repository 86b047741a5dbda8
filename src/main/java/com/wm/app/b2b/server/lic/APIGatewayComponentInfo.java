/*
 * Holds the API gateway section of the license, read through LicUtil, and reports it in two forms.
 * setComponentInfo first resets state, then loads the section only when a license key file exists,
 * and marks the component present only if a section came back. getComponentInfo returns the raw
 * entries relabelled with localized names, while getLicenseInfo turns each of the twelve feature
 * keys into a "true" or "false" string by comparing its value with "yes". The three expiry methods
 * of the interface always throw OperationNotSupportedException for this component.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

public class APIGatewayComponentInfo implements ComponentInfo {
  
  /**
   * Feature keys, used both to read a value from the gateway section and, through LicMessage, as
   * the message key for that feature's display label.
   */
  public static final String ADMINISTRATION_BASIC        = "AdministrationBasic";          
  public static final String ADMINISTRATION_EXTENDED_SETTINGS = "AdministrationExtendedSettings";
  public static final String SERVICE_MANAGEMENT          = "ServiceManagement";            
  public static final String POLICY_MANAGEMENT_THREAT_PROTECTION =  "PolicyManagementThreatProtection";
  public static final String POLICY_MANAGEMENT_GATEWAY   = "PolicyManagementGateway";     
  public static final String APPLICATION_MANAGEMENT      = "ApplicationManagement";        
  public static final String ANALYTICS_BASIC             = "AnalyticsBasic";               
  public static final String ANALYTICS_ADVANCED          = "AnalyticsAdvanced";            
  public static final String GATEWAY_CLUSTERING          = "GatewayClustering";            
  public static final String HA                          = "HA";
  public static final String STAGING                     = "Staging";
  public static final String MULTI_TENANCY                = "Multitenancy";
  
  
  /**
   * True only after setComponentInfo found a gateway section; the section itself stays null until
   * then and after any reset.
   */
  private boolean apiGatewayComponentPresent = false;
  private IData apiGatewayComponentInfo;
  
  public APIGatewayComponentInfo() {
    init();
  }
  
  /**
   * Shared reset used by the constructor, setComponentInfo and clearComponentInfo, so both fields
   * always go back to absent together.
   */
  private void init() {
    this.apiGatewayComponentPresent = false;
    this.apiGatewayComponentInfo = null;
  }
  
  public String getComponentName() {
    return ComponentConstants.APIGATEWAY;
  }

  public boolean isComponentPresent() {
    return this.apiGatewayComponentPresent;
  }
  
  public void setComponentInfo() {
    
    // Reset before loading so that a reload with no key file or no gateway section leaves the
    // object absent instead of keeping data from an earlier load.
    init();
    if (LicUtil.getLicenseKeyFile() == null){
      return;
    }
    
    this.apiGatewayComponentInfo = LicUtil.getComponentInfo(ComponentConstants.APIGATEWAY);
    if (this.apiGatewayComponentInfo != null) {
      this.apiGatewayComponentPresent = true;
    }
  }
  
  public void clearComponentInfo() {
    init();
  }
  
  /**
   * Returns null when nothing is loaded. Otherwise builds a new IData with one entry, keyed by the
   * localized component name, whose value is a copy of the section with every key replaced by its
   * localized label and the values passed on as they are; an entry HA=yes, for example, comes out
   * under the label for "HA" with the value yes.
   */
  public IData getComponentInfo() {
    if (this.apiGatewayComponentInfo != null) {
      IDataCursor apiGatewayCompInfoCursor = this.apiGatewayComponentInfo.getCursor();
      IData outApiGatewayCompInfo = IDataFactory.create();
      IDataCursor outApiGatewayCompInfoCursor = outApiGatewayCompInfo.getCursor();
      
      IData out = IDataFactory.create();
      IDataCursor outCursor = out.getCursor();
      String key = null;
      
      // A section with no entries returns the empty result at once, without the component-name
      // wrapper entry.
      if (! apiGatewayCompInfoCursor.first())
        return out;
      
      do {
        key = apiGatewayCompInfoCursor.getKey();
        IDataUtil.put(outApiGatewayCompInfoCursor, LicMessage.getMessage(key), apiGatewayCompInfoCursor.getValue());
      } while (apiGatewayCompInfoCursor.next());
      
      IDataUtil.put(outCursor, LicMessage.getMessage(ComponentConstants.APIGATEWAY), outApiGatewayCompInfo);
      
      // The cursors are destroyed once the copy is complete; the returned IData stays usable.
      apiGatewayCompInfoCursor.destroy();
      outApiGatewayCompInfoCursor.destroy();
      outCursor.destroy();
      
      return out;
          
    } else {
      return null;
    }
  }

  /**
   * Expiry isn't tracked for this component, so callers going through ComponentInfo must expect
   * this exception from all three expiry methods.
   */
  public boolean isExpiryUnlimited() throws OperationNotSupportedException{
    throw new OperationNotSupportedException();
  }

  public boolean isExpired() throws OperationNotSupportedException{
    throw new OperationNotSupportedException();
  }
  
  public Date getExpiryDate() throws OperationNotSupportedException{
    throw new OperationNotSupportedException();
  }
  
  /**
   * Builds a flat IData of twelve entries, each a feature label mapped to "true" or "false". It
   * doesn't check isComponentPresent, so each value depends only on what the matching feature
   * check returns.
   */
  public IData getLicenseInfo(){
    IData out = IDataFactory.create();
    IDataCursor outCursor = out.getCursor();
    
    IDataUtil.put( outCursor,  
                   LicMessage.getMessage(ADMINISTRATION_BASIC),
                   isAdministrationBasicLicensed() ? "true" : "false"
                   );

    IDataUtil.put( outCursor,  
                   LicMessage.getMessage(ADMINISTRATION_EXTENDED_SETTINGS),
                   isAdministrationExtendedSettingsLicensed() ? "true" : "false" 
                   );
    
    IDataUtil.put( outCursor,  
                   LicMessage.getMessage(SERVICE_MANAGEMENT),
                   isServiceManagementLicensed() ? "true" : "false" 
                   );
    
    IDataUtil.put( outCursor,  
                   LicMessage.getMessage(POLICY_MANAGEMENT_THREAT_PROTECTION),
                   isPolicyManagementThreatProtectionLicensed() ? "true" : "false" 
                   );
    
    IDataUtil.put( outCursor,  
        LicMessage.getMessage(POLICY_MANAGEMENT_GATEWAY),
        isPolicyManagementGatewayLicensed() ? "true" : "false" 
        );
    
    IDataUtil.put( outCursor,  
        LicMessage.getMessage(APPLICATION_MANAGEMENT),
        isApplicationManagementLicensed() ? "true" : "false" 
        );
    
    IDataUtil.put( outCursor,  
        LicMessage.getMessage(ANALYTICS_BASIC),
        isAnalyticsBasicLicensed() ? "true" : "false" 
        );
    
    IDataUtil.put( outCursor,  
        LicMessage.getMessage(ANALYTICS_ADVANCED),
        isAnalyticsAdvancedLicensed() ? "true" : "false" 
        );
    
    IDataUtil.put( outCursor,  
        LicMessage.getMessage(GATEWAY_CLUSTERING),
        isGatewayClusteringLicensed() ? "true" : "false" 
        );
    
    IDataUtil.put( outCursor,  
        LicMessage.getMessage(HA),
        isHALicensed() ? "true" : "false" 
        );
    
    IDataUtil.put( outCursor,  
        LicMessage.getMessage(STAGING),
        isStagingLicensed() ? "true" : "false" 
        );
    
    IDataUtil.put( outCursor,  
    		LicMessage.getMessage(MULTI_TENANCY),
    		isMultitenancyLicensed() ? "true" : "false"
    );
  
    
    outCursor.destroy();
    return out;
  }
  
  /**
   * Each feature check reads its key from the loaded section and is true only for an exact,
   * case-sensitive "yes"; "Yes", "no", any other string or a null value gives false.
   */
  public boolean isAdministrationBasicLicensed(){
    if ( ComponentConstants.YES.equals( LicUtil.getData( this.apiGatewayComponentInfo, ADMINISTRATION_BASIC) ) ){
      return true;
    }
    return false;
  }
  
  public boolean isAdministrationExtendedSettingsLicensed(){
    if ( ComponentConstants.YES.equals( LicUtil.getData( this.apiGatewayComponentInfo, ADMINISTRATION_EXTENDED_SETTINGS) ) ){
      return true;
    }
    return false;
  }
  
  public boolean isServiceManagementLicensed(){
    if ( ComponentConstants.YES.equals( LicUtil.getData( this.apiGatewayComponentInfo, SERVICE_MANAGEMENT) ) ){
      return true;
    }
    return false;
  }
  
  public boolean isPolicyManagementThreatProtectionLicensed(){
    if ( ComponentConstants.YES.equals( LicUtil.getData( this.apiGatewayComponentInfo, POLICY_MANAGEMENT_THREAT_PROTECTION) ) ){
      return true;
    }
    return false;
  }
  
  public boolean isPolicyManagementGatewayLicensed(){
    if ( ComponentConstants.YES.equals( LicUtil.getData( this.apiGatewayComponentInfo, POLICY_MANAGEMENT_GATEWAY) ) ){
      return true;
    }
    return false;
  }
  
  public boolean isApplicationManagementLicensed(){
    if ( ComponentConstants.YES.equals( LicUtil.getData( this.apiGatewayComponentInfo, APPLICATION_MANAGEMENT) ) ){
      return true;
    }
    return false;
  }
  
  public boolean isAnalyticsBasicLicensed(){
    if ( ComponentConstants.YES.equals( LicUtil.getData( this.apiGatewayComponentInfo, ANALYTICS_BASIC) ) ){
      return true;
    }
    return false;
  }
  
  public boolean isAnalyticsAdvancedLicensed(){
    if ( ComponentConstants.YES.equals( LicUtil.getData( this.apiGatewayComponentInfo, ANALYTICS_ADVANCED) ) ){
      return true;
    }
    return false;
  }
  
  public boolean isGatewayClusteringLicensed(){
    if ( ComponentConstants.YES.equals( LicUtil.getData( this.apiGatewayComponentInfo, GATEWAY_CLUSTERING) ) ){
      return true;
    }
    return false;
  }
  
  public boolean isHALicensed(){
    if ( ComponentConstants.YES.equals( LicUtil.getData( this.apiGatewayComponentInfo, HA) ) ){
      return true;
    }
    return false;
  }
  
  public boolean isStagingLicensed(){
    if ( ComponentConstants.YES.equals( LicUtil.getData( this.apiGatewayComponentInfo, STAGING) ) ){
      return true;
    }
    return false;
  }
  
  /**
   * Reads the key "Multitenancy", which is the constant's value, not its underscored name.
   */
  public boolean isMultitenancyLicensed(){
	    if (ComponentConstants.YES.equals( LicUtil.getData(this.apiGatewayComponentInfo, MULTI_TENANCY) ) ){
	      return true;
	    }
	    return false;
	  }
}
