package com.wm.app.b2b.server.lic;

import com.wm.app.b2b.client.lic.ClientKeyInfo;
import com.wm.app.b2b.server.Build;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;
import java.util.List;

/************************************************************************
 * This class is a proxy for all the licensing classes. This
 * is the only class that other classes in the server should
 * be using to get access to the information in the key file.
 * <P>
 * Once a license key file is scanned, the capabilities of the
 * Integration Server are conveyed to the client through
 * com.wm.app.b2b.client.lic.ClientKeyInfo.
 * <P>
 * Whenever the server has to be informed of a change in the key
 * file, the method setKeyInfo <B>must</B> be invoked with the new
 * file name. This in turn reloads the component information.
 * <P>
 * Apart from providing a proxy for all the other licensing classes,
 * this class also provides access to component information that
 * applies to the whole Integration Server.
 */

public class KeyInfo
{

/** References to various component classes are maintained
*/
private static Components components = null;
/**
 * These singletons are created once in the static block, and setKeyInfo reloads them in place.
 * References handed out by the getters therefore stay valid across reloads.
 */
private static SalesComponentInfo salesCompInfo = null;
private static ProductComponentInfo productCompInfo = null;
private static ISComponentInfo isCompInfo = null;
private static LicenseComponentInfo licenseCompInfo = null;
private static TNComponentInfo tnCompInfo = null;
private static APIGatewayComponentInfo apiGatewayComponentInfo = null;

/** referenced by getLicenses
*/
private static int isLicenses = -1;

/** referenced by getMaxTNPartners
*/
private static int maxTNPartners = -1;

/** referenced by getExpires
*/
private static Date expiryDate = null;

/** Creates the component objects and registers them.
 */
static
{
	// Components must exist before registerComponents runs, and registration must come after every
	// ComponentInfo is constructed.
	components = new Components();
	salesCompInfo = new SalesComponentInfo();
	productCompInfo = new ProductComponentInfo();
	isCompInfo = new ISComponentInfo();
	licenseCompInfo = new LicenseComponentInfo();
	tnCompInfo = new TNComponentInfo();
	apiGatewayComponentInfo = new APIGatewayComponentInfo();
	registerComponents();
}


/**
 * getCustID
 *
 * Return the customer ID to base code that wants it.
 */
public static int getCustID()
{
	return salesCompInfo.getCust_id();
}

/**
 * getMaxTNPartners
 *
 * Return the maximum number of TN partners configured
 * Delegate to tnCompInfo
 */
public synchronized static int getMaxTNPartners()
{
	// A negative value is the "not yet computed" marker. setKeyInfo never resets it to -1, so the
	// first value computed is kept across key reloads.
	if (maxTNPartners < 0)
	{
		maxTNPartners = tnCompInfo.getNumSessionsTN();
	}
	return maxTNPartners;
}

/**
 * getExpires
 *
 * Return the Expiration Date
 * Delegate to productCompInfo
 */
public synchronized static Date getExpires()
{
	// null means "not yet looked up". A product expiry of null is looked up again on every call.
	if (expiryDate == null)
	{
		expiryDate = productCompInfo.getExpiryDate();
	}
	return expiryDate;
}

/**
 * getLicenses
 *
 * Return the number of Server licenses (Delegate to the IS info)
 */
public synchronized static int getLicenses()
{
	// The value is cached after the first read. setKeyInfo resets it to -1 so the next call reads
	// from the new key.
	if (isLicenses < 0)
	{
		isLicenses = isCompInfo.getNumSessionsIS();
	}
	return isLicenses;
}

/**
 * getComponentInfo
 * 
 * This method returns a List of ComponentInfo objects
 * containing the license information of the individual
 * services ie. the components.
 *
 * @return a List of ComponentInfo objects containing
 *         information about the respective components
 *         present in the license key file
 * 
 */
public static List<ComponentInfo> getComponentInfo() 
{
	return components.getComponentsPresent();
}

/**
 * getISComponentInfo
 * 
 * Return the ISComponentInfo object
 *
 * @return the ISComponentInfo object
 * 
 */
public static ISComponentInfo getISComponentInfo()
{
	return isCompInfo;
}

/**
 * getTNComponentInfo
 * 
 * Return the TNComponentInfo object
 *
 * @return the TNComponentInfo object
 * 
 */
public static TNComponentInfo getTNComponentInfo()
{
	return tnCompInfo;
}

/**
 * getApiGatewayComponentInfo
 * 
 * Return the APIGatewayComponentInfo object
 *
 * @return the APIGatewayComponentInfo object
 * 
 */
public static APIGatewayComponentInfo getApiGatewayComponentInfo()
{
	return apiGatewayComponentInfo;
}

/**
 * Reports the license key state.
 *
 * @return the value returned by isExpired()
 * 
 */
public static boolean isKeyValid(){
	// This returns isExpired() unchanged, so true here means the key has expired.
	return isExpired();
}

	/**
	 * isServer
	 * Return whether this is an IS server.
	 * IS is a server if it is not a partner.
	 * 
	 * @return true if this is an IS server.
	 */
public static boolean isServer() {
	// Any non-partner is treated as a server; there is no third state.
	return !isPartner();
}
	/**
	 * isPartner
	 * Return whether this is a partner.<br>
	 * Delegates to tnCompInfo.
	 *
	 * @return whether this is a partner or not
	 */
public static boolean isPartner()
{
	return tnCompInfo.isPartner();
}

	/**
	 * isTNServer
	 * Return whether this is a TN Server.<br>
	 * Delegate to tnCompInfo.
	 *
	 * @return true if this is a TN Server
	 */
public static boolean isTNServer()
{
	return tnCompInfo.isTNServer();
}

	/**
	 * isTNPartner
	 * Return whether this is a TN partner.<br>
	 * Same as isPartner().
	 *
	 * @return whether this is a partner or not
	 */
public static boolean isTNPartner()
{
	return isPartner();
}

/**
 * Indicates whether the license has expired. 
 *
 * @return true if the license key has expired else false
 * 
 */
public static boolean isExpired(){
   return productCompInfo.isExpired();
}

/**
 * Indicates whether the Integration Server component information
 * is present in the license key file.
 *
 * @return true if the Integration Server component information
 * is present in the license key file.
 * 
 */
public static boolean isISComponentPresent(){
   return getISComponentInfo().isComponentPresent();
}

	/**
	 * Indicates whether the Integration Server version is same as the license key file.
	 * 
	 * @return true if the Integration Server version is same as the license key file;
	 *         false if the key file holds no version.
	 */
	public static boolean isCorrectVersion() {
		
		boolean versionChecked = false;
		ISComponentInfo isCompInfo = getISComponentInfo();
		String licVersion = isCompInfo.getISVersion();
		if (licVersion == null) {
			versionChecked = false;
		} else {
			// This is a prefix match against the build's major version. For example, with major
			// version "10", the license versions "10.5" and "10" both match.
			versionChecked = licVersion.startsWith(Build.getMajorVersion());
		}
		return versionChecked;
	}

/**
 * setKeyInfo
 *
 * Set the path to the licensing file and initialize 
 * individual attributes.
 *
 * @param licenseKeyFile full path to the file containing 
 *                       the license key (may be null)
 */
public synchronized static void setKeyInfo(String licenseKeyFile)
{
	// reset all local members so that they're recalculated
	isLicenses = -1;
	// This must be reset before reading the file so getExpires re-reads the product expiry for the
	// new key.
	expiryDate = null;
	// The file is read before the signature check. A missing or unreadable file leaves the key
	// string null, so LICcheckSignature fails.
	LicUtil.readLicenseKeyFile(licenseKeyFile);

	// Drop all component data if the key signature does not check out
	if (!LicUtil.LICcheckSignature())
	{
		// When the signature check fails, the method returns here and the ClientKeyInfo values are
		// not refreshed.
		components.clearComponentInfo();
		return;
	}
	// Cache component info
	LicUtil.cacheComponentInfo();
	// Need to clear out data that was already looked up
	components.clearComponentInfo();
	// Cache the component info in the ComponentInfo objects
	components.setComponentInfo();

	// These calls must come after components.setComponentInfo, because each getter reads the
	// freshly cached component data.
	ClientKeyInfo.setPartner(isPartner());
	ClientKeyInfo.setTNPartner(isTNPartner());
	ClientKeyInfo.setTNServer(isTNServer());
	ClientKeyInfo.setServer(isServer());
	ClientKeyInfo.setMaxTNPartners(getMaxTNPartners());
	ClientKeyInfo.setCustID(getCustID());
	ClientKeyInfo.setLicenses(getLicenses());
	ClientKeyInfo.setExpires(getExpires());
	ClientKeyInfo.setGuaranteedDeliveryLicensed(isCompInfo.isGuaranteedDeliveryLicensed());
}

/**
 * getLicenseDetails
 * 
 * Return component information to base code that wants it.
 *  
 * @return information about the components that have been licensed
 *         The keys used to fetch the individual component information
 *         are displayed in English coded into the resource bundle
 *         as <I>keys</I>. This information is returned to the user 
 *         encapsulated in an IData Object
 */
public static IData getLicenseDetails()
{
	IData out = IDataFactory.create();
	// Each registered component's data is combined into the IData array placed under
	// "LicenseDetails".
	IData[] data = components.getComponentInfo();
	IDataCursor outCursor = out.getCursor();
	IDataUtil.put(outCursor, "LicenseDetails", data);
	outCursor.destroy();
	return out;
}

/**
 * getLicenseInfo
 *
 * Returns information about the license that has been acquired
 * Returns the relevant license information in an IData Object
 * 
 * @return information about the components that have been licensed
 *         The keys used to fetch the individual component information
 *         are displayed in English coded into the resource bundle
 *         as <I>keys</I>. This information is returned to the user 
 *         encapsulated in an IData Object
 */
public static IData getLicenseInfo()
{
	IData out = IDataFactory.create();
	IDataCursor outCursor = out.getCursor();
	// Only the Integration Server flags are returned, nested under "LicenseInfo".
	IDataUtil.put(outCursor, "LicenseInfo", 
	              isCompInfo.getLicenseInfo());
	outCursor.destroy();
	return out;
}

/**
 * Register the components that represent contents of the license key
 */
private static void registerComponents()
{
	// Components are registered in this order, which is the order the Components holder sees them
	// in.
	components.registerComponent(salesCompInfo);
	components.registerComponent(productCompInfo);
	components.registerComponent(isCompInfo);
	components.registerComponent(licenseCompInfo);
	components.registerComponent(tnCompInfo);
	components.registerComponent(apiGatewayComponentInfo);
}

/**
 * Gets the licensekeyfile
 * @return the value of the licensekeyfile
 */
public static String getLicenseKeyFile() 
{
	return LicUtil.getLicenseKeyFile();
}

/**
 * Returns the product code for the Integration Server product
 * 
 * @return the product code for Integration Server. Returns null if this
 *         information is not present or unavailable in the key file.
 * 
 */
public static String getISProductCode()
{
	return isCompInfo.getISProductCode();
}

}
