package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

/************************************************************************
 * This class stores and manipulates Integration Server related
 * information. An instance of this class is instantiated in KeyInfo
 * The method init() <B>must</B> be called once before invoking any
 * other methods. Additionally this method <B>must</B> also be
 * called at all times before setComponentInfo is invoked. This will
 * ensure that the values are initialised to their default values
 * before starting setting the component information.
 * setComponentInfo() <B>must</B> be called only after init() in
 * order to successfully cache the component information.
 */

public class ISComponentInfo implements ComponentInfo
{

/**
 * Identifies Concurrent Sessions
 */
public static final String CONCURRENTSESSIONS = 
						"ConcurrentSessions";
/**
 * Identifies Clustering
 */
public static final String CLUSTERING = "Clustering";

/**
 * Identifies PubSub
 */
public static final String PUBSUB = "PubSub";

/**
 * Identifies ART
 */
public static final String ART = "ART";

/**
 * Identifies RemoteInvoke
 */
public static final String REMOTEINVOKE = "RemoteInvoke";

/**
 * Identifies GuaranteedDelivery
 */
public static final String GUARANTEEDDELIVERY = 
						"GuaranteedDelivery";

/**
 * Identifies Security Auditing
 */
public static final String SECURITYAUDITING = "SecurityAuditing";

/**
 * Identifies ENTERPRISEGATEWAY
 */
public static final String ENTERPRISEGATEWAY = "EnterpriseGateway";

/**
 * Identifies PRODUCTCODE
 */
public static final String PRODUCTCODE = "ProductCode";

/**
 * Identifies PRODUCTVERSION
 */
public static final String PRODUCTVERSION = "ProductVersion";

/** Identifies the distributed cache component in the license key file.
*/
public static final String DISTRIBUTEDCACHE = "DistributedCache";

/**
 * Indicates whether the Integration Server component is present in 
 *         the component information
 */
private boolean isIntegrationServerComponentPresent = false;

/**
 * IData Object for caching this component information
 */
private IData isCompInfo;

/**
 * Instantiates this class
 */
public ISComponentInfo()
{
	// This is required to set the defaults
	init();
}

/**
 * Initialises a instance of this class. This method should always 
 *         be called while initialising a instance of this class.
 *         This ensures that the default values of the attributes are
 *         set. 
 */
public void init()
{
	// Both fields are reset together so a component read from an earlier key file never survives a
	// reload that fails or finds no Integration Server entry.
	isIntegrationServerComponentPresent = false;
	isCompInfo = null;
}

/**
 * Indicates whether this component's information is present in
 *         the cached component information
 *
 * @return a true value if the component is present else false
 */
public boolean isComponentPresent()
{
	// This is true only after setComponentInfo found an "Integration Server" entry in the cached
	// key data; clearComponentInfo and init set it back to false.
	return isIntegrationServerComponentPresent;
}

/**
 * Clears the cached component information
 */
public void clearComponentInfo()
{
	init();
}

/**
 * Returns the name of this component
 *
 * @return this component's name
 */
public String getComponentName()
{
	// This must equal the component id used as the lookup key in setComponentInfo, which is also
	// "Integration Server".
	return "Integration Server";
}

/**
 * Not supported by this component.
 *
 * @exception OperationNotSupportedException always
 */
public boolean isExpiryUnlimited()
	throws OperationNotSupportedException
{
	// Expiry is not tracked per component here, so callers that loop over every ComponentInfo must
	// catch this exception.
	throw new OperationNotSupportedException();
}

/**
 * Not supported by this component.
 *
 * @exception OperationNotSupportedException always
 */
public boolean isExpired()
	throws OperationNotSupportedException
{
	throw new OperationNotSupportedException();
}

/**
 * Not supported by this component.
 *
 * @exception OperationNotSupportedException always
 */
public Date getExpiryDate()
	throws OperationNotSupportedException
{
	throw new OperationNotSupportedException();
}

/**
 * Returns the number of concurrent sessions for Integration
 *         Server.
 * 
 * @return the number of concurrent sessions allowed for
 *         Integration Server; 2 if the value is missing or not a
 *         number, Integer.MAX_VALUE if it is "Unlimited"
 * 
 */
public int getNumSessionsIS()
{
	// The default of 2 applies when no component data is cached, when the ConcurrentSessions entry
	// is missing, or when its value is not an integer.
	int numSessionsIS = 2;
	String concurrentSessions = LicUtil.getData(isCompInfo, 
						    CONCURRENTSESSIONS);
	if (concurrentSessions != null)
	{
		// Check for Unlimited
		if ("Unlimited".equals(concurrentSessions)) 
		{
			// "Unlimited" must match exactly and is case sensitive, so "unlimited" falls through
			// to parseInt, fails, and yields 2.
			numSessionsIS = Integer.MAX_VALUE;
		}
		else
		{
			try
			{
				// The parsed value is not range checked, so "0" or a negative number from the key
				// file is returned unchanged.
				numSessionsIS = 
			    Integer.parseInt(concurrentSessions);
			}
			catch (NumberFormatException e)
			{
				// Incorrect value specified
				numSessionsIS = 2;
			}

		}
	} // end of concurrentSessions != null 
		
	return numSessionsIS;
}

/**
 * Indicates whether clustering is licensed for this server.
 *
 * @return a true value if the Clustering component is present
 *         else false
 */
public boolean isClusteringLicensed()
{
	// Only the exact string "yes" counts, so "Yes", "true" or a missing entry all mean not
	// licensed; the same rule applies to every is...Licensed method below.
	String isLicensed = LicUtil.getData(isCompInfo, CLUSTERING);
	if ("yes".equals(isLicensed)) return true;
	return false;
}

/**
 * Indicates whether publish/subscribe is licensed for this
 *         server
 *
 *
 * @return a true value if the publish/subscribe component is
 *         present else false
 */
public boolean isPubSubLicensed()
{
	String isLicensed = LicUtil.getData(isCompInfo, PUBSUB);
	if ("yes".equals(isLicensed)) return true;
	return false;
}

/**
 * Indicates whether ART is licensed for this server
 *
 *
 * @return a true value if the ART component is present else
 *         false
 */
public boolean isARTLicensed()
{
	String isLicensed = LicUtil.getData(isCompInfo, ART);
	if ("yes".equals(isLicensed)) return true;
	return false;
}

/**
 * Indicates whether RemoteInvoke is licensed for this server
 *
 * @return a true value if the RemoteInvoke component is present
 *         else false
 */
public boolean isRemoteInvokeLicensed()
{
	String isLicensed = LicUtil.getData(isCompInfo, REMOTEINVOKE);
	if ("yes".equals(isLicensed)) return true;
	return false;
}

/**
 * Indicates whether GuaranteedDelivery is licensed for this
 *         server
 *
 * @return a true value if the GuaranteedDelivery component is
 *         present else false
 */
public boolean isGuaranteedDeliveryLicensed()
{
	String isLicensed = LicUtil.getData(isCompInfo, GUARANTEEDDELIVERY);
	if ("yes".equals(isLicensed)) return true;
	return false;
}

/**
 * Indicates whether Security Auditing is licensed for this server
 *
 * @return a true value if the SecurityAuditing component is present
 *         else false. 
 */
public boolean isSecurityAuditingLicensed()
{
	String isLicensed = LicUtil.getData(isCompInfo, SECURITYAUDITING);
	if ("yes".equals(isLicensed)) return true;
	return false;
}

/**
 * Indicates whether EnterpriseGateway is licensed for this server
 *
 * EnterpriseGateway is licensed if API Gateway Policy Management and
 * Threat Protection is licensed, or if the EnterpriseGateway entry is set.
 *
 * @see com.wm.app.b2b.server.lic.APIGatewayComponentInfo#isPolicyManagementThreatProtectionLicensed()
 *
 * @return a true value if the EnterpriseGateway component is present
 *         else false. 
 */
public boolean isEnterpriseGatewayLicensed()
{
	// The API Gateway component is checked before the EnterpriseGateway entry. Either one being
	// licensed is enough for this method to return true.
	APIGatewayComponentInfo acInfo = KeyInfo.getApiGatewayComponentInfo();
	if (acInfo.isComponentPresent()) {
		boolean APIGateway_Policy_Management_Threat_Protection = acInfo.isPolicyManagementThreatProtectionLicensed();
		if (APIGateway_Policy_Management_Threat_Protection) {
			return true;
		}
	}
	
	
	// This is reached when the API Gateway component is absent or does not license Policy
	// Management and Threat Protection.
	String isLicensed = LicUtil.getData(isCompInfo, ENTERPRISEGATEWAY);
	if ("yes".equals(isLicensed)) return true;
	return false;
}

	/** Indicates whether the Distributed Cache component is licensed
	 * for this server.
	 *
     * @return a true value if the Distributed Cache component is present
     *         else false.
	 */
	public boolean isDistributedCacheLicensed() {
		String isLicensed = LicUtil.getData(isCompInfo, DISTRIBUTEDCACHE);
		if ("yes".equals(isLicensed)) return true;
		return false;
	}

/**
 * Caches this component's information from the license key
 *         file
 */
public void setComponentInfo()
{
	// Set default values
	init();	
	// Also checks for null value of licensekeyFile
	if (LicUtil.getLicenseKeyFile() == null) return;
	
	// The lookup depends on LicUtil.cacheComponentInfo having filled the cache for the current key
	// file. A null result leaves the component marked absent.
	isCompInfo = LicUtil.getComponentInfo("Integration Server");
	if (isCompInfo != null)
		isIntegrationServerComponentPresent = true;

}

/**
 * Returns this component's information which is represented by an
 *         IData Object
 *
 * @return this component's information contained in an IData
 *         Object
 */
public IData getComponentInfo()
{
	// isCompInfo is null unless the component is present, so this throws NullPointerException if
	// it is called when isComponentPresent() is false.
	IDataCursor isCompInfoCursor = isCompInfo.getCursor();
	IData outIsCompInfo = IDataFactory.create();
	IDataCursor outIsCompInfoCursor = outIsCompInfo.getCursor();
	IData out = IDataFactory.create();
	IDataCursor outCursor = out.getCursor();
	String key = null;
	// With no attributes, the result is an empty IData without the "Integration Server" wrapper
	// entry.
	if (!isCompInfoCursor.first()) return out;
	do
	{
	// Store each value under the localised text of its key
	      key = isCompInfoCursor.getKey();
	      // LicMessage resolves each key through the LicBundle resource bundle, so the output keys
	      // are localised labels rather than the raw key-file names.
	      IDataUtil.put(outIsCompInfoCursor, 
	  				LicMessage.getMessage(key), 
				    isCompInfoCursor.getValue());

	} while(isCompInfoCursor.next());

	IDataUtil.put(outCursor, 
			      LicMessage.getMessage("Integration Server"),
			      outIsCompInfo);

	// destroy the cursors
	isCompInfoCursor.destroy();
	outIsCompInfoCursor.destroy(); // destroy the nested cursor
	outCursor.destroy();
	return out;
	    
}

/**
* Returns this License Information which is represented
* by an IData Object
*
* @return component information for the Integration Server 
* component contained in an IData Object
*/
public IData getLicenseInfo()
{
	IData out = IDataFactory.create();
	IDataCursor outCursor = out.getCursor();


	// The flags are stored as the strings "true" and "false", not Boolean objects, so consumers
	// must compare text.
	IDataUtil.put(outCursor, 
		      LicMessage.getMessage(CLUSTERING),
		      (!isClusteringLicensed()?"false":"true"));

	IDataUtil.put(outCursor, 
		      LicMessage.getMessage(PUBSUB),
		      (!isPubSubLicensed()?"false":"true"));

	IDataUtil.put(outCursor, 
		      LicMessage.getMessage(ART),
		      (!isARTLicensed()?"false":"true"));

	// remote invoke is bundled within GD licensing
	// if GD is licensed, RemoteInvoke should be licensed
	boolean isGDLicensed = isGuaranteedDeliveryLicensed();
	// A Guaranteed Delivery license reports RemoteInvoke as licensed even when the RemoteInvoke
	// entry is absent or not "yes".
	if (isGDLicensed)
	{
		IDataUtil.put(outCursor, 
		  	      LicMessage.getMessage(REMOTEINVOKE),
			      "true");
	} 
	else
	{
		IDataUtil.put(outCursor, 
		  	      LicMessage.getMessage(REMOTEINVOKE),
			      (!isRemoteInvokeLicensed()?"false":"true"));
	
	}

	IDataUtil.put(outCursor, 
		      LicMessage.getMessage(GUARANTEEDDELIVERY),
		      (!isGDLicensed?"false":"true"));

	IDataUtil.put(outCursor, 
		      LicMessage.getMessage(SECURITYAUDITING),
		      (!isSecurityAuditingLicensed()?"false":"true"));

	// This flag also reflects the API Gateway component, not only this component's own
	// EnterpriseGateway entry.
	IDataUtil.put(outCursor, 
		      LicMessage.getMessage(ENTERPRISEGATEWAY),
		      (!isEnterpriseGatewayLicensed()?"false":"true"));

	IDataUtil.put(outCursor, 
		LicMessage.getMessage(DISTRIBUTEDCACHE),
		(!isDistributedCacheLicensed()?"false":"true"));

			
	outCursor.destroy();				  				      
	return out;
}

/**
 * Returns the product code for the Integration Server product 
 * 
 * @return the product code for Integration Server. Returns null if this
 *         information is not present or unavailable in the key file.
 * 
 */
public String getISProductCode()
{
	// Returns null both when the component is absent and when the ProductCode entry is missing.
	return LicUtil.getData(isCompInfo, PRODUCTCODE);
}

/**
 * Returns the version no for the Integration Server product 
 * 
 * @return the version no for Integration Server. Returns null if this
 *         information is not present or unavailable in the key file.
 * 
 */
public String getISVersion()
{
	// KeyInfo.isCorrectVersion reads this and treats null as a version mismatch.
	return LicUtil.getData(isCompInfo, PRODUCTVERSION);
}
	
}
