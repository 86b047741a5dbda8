/*
 * Supplies English display labels for license and product-feature keys through the standard
 * ListResourceBundle lookup. Each public constant is the key string that callers pass to the
 * bundle's getString or getObject. The contents table pairs every such key with its label.
 * getContents hands that table to ResourceBundle, which builds its key lookup from it the first
 * time the bundle is queried.
 */
package com.wm.app.b2b.server.lic.resources;

import java.util.ListResourceBundle;

/**
 * Only getContents is overridden, so key lookup, caching and parent-bundle fallback all come from
 * ListResourceBundle; asking for a key absent from the table raises MissingResourceException.
 */
public class LicBundle extends ListResourceBundle
{
	// license info keys
	public static final String SALESINFO			= "SalesInfo";
	/**
	 * Callers should reference this constant rather than retyping the key; its value,
	 * SerialNumber, is what the table is keyed on.
	 */
	public static final String SERIALNUMNER			= "SerialNumber";
	public static final String LICENSEKEY			= "LicenseKey";
	public static final String CUSTOMERID			= "CustomerID";
	public static final String CUSTOMERNAME			= "CustomerName";
	public static final String PARTNERID			= "PartnerID";
	public static final String PARTNERNAME			= "PartnerName";
	public static final String PRODUCTINFO			= "ProductInfo";
	public static final String OS					= "OS";
	public static final String PRODUCTID			= "ProductID";
	public static final String PRODUCTNAME		= "ProductName";
	public static final String USAGE				= "Usage";
	public static final String LICENSETYPEDETAILS	= "LicenseTypeDetails";
	/**
	 * This key contains a space and is identical to its label, so looking up the label text itself
	 * also succeeds.
	 */
	public static final String INTEGRATIONSERVER	= "Integration Server";
	public static final String CLUSTERING			= "Clustering";
	/**
	 * Here the key and the label differ: PubSub resolves to Publish / Subscribe, so code comparing
	 * against the key must not use the label.
	 */
	public static final String PUBSUB				= "PubSub";
	/**
	 * ART resolves to Adapter Runtime.
	 */
	public static final String ART					= "ART";
	public static final String REMOTEINVOKE		= "RemoteInvoke";
	public static final String GUARANTEEDDELIVERY	= "GuaranteedDelivery";
	public static final String SECURITYAUDITING	= "SecurityAuditing";
	public static final String ENTERPRISEGATEWAY	= "EnterpriseGateway";
	public static final String DISTRIBUTEDCACHE	= "DistributedCache";
	public static final String APIGATEWAY			= "APIGateway";
	
	/**
	 * These keys cover gateway feature entries; each has exactly one row in contents below.
	 */
	public static final String ADMINISTRATION_BASIC = "AdministrationBasic";
	public static final String ADMINISTRATION_EXTENDED_SETTINGS = "AdministrationExtendedSettings";
	public static final String SERVICE_MANAGEMENT = "ServiceManagement";
	public static final String POLICY_MANAGEMENT_THREAT_PROTECTION = "PolicyManagementThreatProtection";
	public static final String POLICY_MANAGEMENT_GATEWAY = "PolicyManagementGateway";
	public static final String APPLICATION_MANAGEMENT = "ApplicationManagement";
	public static final String ANALYTICS_BASIC = "AnalyticsBasic";
	public static final String ANALYTICS_ADVANCED = "AnalyticsAdvanced";
	public static final String GATEWAY_CLUSTERING = "GatewayClustering";
	public static final String HA = "HA";
	public static final String STAGING = "Staging";
	public static final String MULTI_TENANCY = "Multitenancy";
	
	public static final String LICENSEINFO			= "LicenseInfo";
	public static final String PRICEUNIT			= "PriceUnit";
	public static final String PRICEQUANTITY		= "PriceQuantity";
	/**
	 * Like the Integration Server key, this value contains a space and equals its own label.
	 */
	public static final String TRADINGNETWORKS		= "Trading Networks";
	public static final String MAXPARTNERS			= "MaxPartners";

	public static final String PRODUCTCODE			= "ProductCode";
	public static final String PRODUCTVERSION		= "ProductVersion";
	public static final String EXPIRATIONDATE		= "ExpirationDate";
	
	//license-less : license information
	public static final String CONCURRENTSESSIONS	= "ConcurrentSessions";
	
	/**
	 * Each row is a two-element key/label pair. Row order does not affect lookup, and every key
	 * string here is distinct, so no row hides another. A constant added above without a row here
	 * has no label, and looking it up throws MissingResourceException.
	 */
	static final Object[][] contents = {
		// license info
		{ SALESINFO, "Sales Information" },
		{ SERIALNUMNER, "Serial Number" },
		{ LICENSEKEY, "License Key" },
		{ CUSTOMERID, "Customer ID" },
		{ CUSTOMERNAME, "Customer Name" },
		{ PARTNERID, "Partner ID" },
		{ PARTNERNAME, "Partner Name" },
		{ PRODUCTINFO, "Product Information" },
		{ OS, "Operating System" },
		{ PRODUCTID, "Product ID" },
		{ PRODUCTNAME, "Product Name" },
		{ USAGE, "Usage" },
		{ LICENSETYPEDETAILS, "License Type Details" },
		{ INTEGRATIONSERVER, "Integration Server" },
		{ CLUSTERING, "Clustering" },
		{ PUBSUB, "Publish / Subscribe" },
		{ ART, "Adapter Runtime" },
		{ REMOTEINVOKE, "Remote Invoke" },
		{ GUARANTEEDDELIVERY, "Guaranteed Delivery" },
		{ SECURITYAUDITING, "Security Auditing" },
		{ ENTERPRISEGATEWAY, "Enterprise Gateway" },
		{ DISTRIBUTEDCACHE, "Distributed Cache" },
		{ APIGATEWAY, "API Gateway" },
		{ ADMINISTRATION_BASIC, "Administration Basic" },
		{ ADMINISTRATION_EXTENDED_SETTINGS, "Administration Extended Settings" },
		{ SERVICE_MANAGEMENT, "Service Management"},
		{ POLICY_MANAGEMENT_THREAT_PROTECTION, "Policy Management - Threat Protection"},
		{POLICY_MANAGEMENT_GATEWAY, "Policy Management - Gateway"},
		{APPLICATION_MANAGEMENT, "Application Management"},
		{ANALYTICS_BASIC, "Analytics - Basic"},
		{ANALYTICS_ADVANCED, "Analytics - Advanced"},
		{GATEWAY_CLUSTERING, "Gateway - Clustering"},
		{HA, "High Availability"},
		{STAGING, "Staging"},
		{MULTI_TENANCY, "Multi Tenancy"},
		{ LICENSEINFO, "License Information" },
		{ PRICEUNIT, "Price Unit" },
		{ PRICEQUANTITY, "Price Quantity" },
		{ TRADINGNETWORKS, "Trading Networks" },
		{ MAXPARTNERS, "Max Partners" },
		{ PRODUCTCODE, "Product Code"},
		{ PRODUCTVERSION, "Product Version"},
		{ EXPIRATIONDATE, "Expiration Date"},
		{ CONCURRENTSESSIONS, "Concurrent Sessions" }

		};

	// Override getContents() and return the array.
	protected Object[][] getContents() {
	    // The shared static array is returned directly rather than copied, so every instance of
	    // this bundle reads the same table.
	    return contents;
	}
}
