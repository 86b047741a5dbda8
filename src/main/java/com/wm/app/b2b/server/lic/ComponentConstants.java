/*
 * Shared names for the license data: section and component names, the expiry keys, and the "yes"
 * and "no" values. Feature checks compare with YES through equals, so case matters.
 */
package com.wm.app.b2b.server.lic;

public interface ComponentConstants {
  public static final String SALESINFO = "SalesInfo";
  public static final String PRODUCTINFO = "ProductInfo";
  public static final String INTEGRATIONSERVER = "Integration Server";
  public static final String APIGATEWAY = "APIGateway";
  public static final String TRADINGNETWORKS = "Trading Networks";
  public static final String LICENSEINFO = "LicenseInfo";
  public static final String EXPIRATIONDATE = "ExpirationDate";
  public static final String UNLIMITED = "Unlimited";
  public static final String YES = "yes";
  public static final String NO = "no";
}
