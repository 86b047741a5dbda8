/*
 * Contract for one licensed component: load or clear its data, report presence, return details as
 * IData, and answer expiry queries or throw if unsupported.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;

import java.util.Date;

public interface ComponentInfo {

  public String getComponentName();
  
  public boolean isComponentPresent();  
  
  public void setComponentInfo();
  
  public void clearComponentInfo();

  public IData getComponentInfo();
  
  public boolean isExpiryUnlimited() throws OperationNotSupportedException;
  
  public boolean isExpired() throws OperationNotSupportedException;
  
  public Date getExpiryDate() throws OperationNotSupportedException;
  
  
}
