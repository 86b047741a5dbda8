package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

/************************************************************************
 * This class stores and manipulates the LicenseInfo component
 * information. An instance of this class is instantiated in KeyInfo
 * The method init() <B>must</B> be called once before invoking any
 * other methods. Additionally this method <B>must</B> also be
 * called at all times before setComponentInfo is invoked. This will
 * ensure that the values are initialised to their default values
 * before starting setting the component information.
 * setComponentInfo() <B>must</B> be called only after init() in
 * order to successfully cache the component information.
 */

public class LicenseComponentInfo implements ComponentInfo{

/**
 * Identifies LicenseInfo component in the license key file
 */
public static final String LICENSEINFO = "LicenseInfo";

/**
 * Information about PriceUnit
 */
public static final String PRICEUNIT = "PriceUnit";

/**
 * Information about PriceQuantity
 */
public static final String PRICEQUANTITY = "PriceQuantity";

/**
 * Indicates whether the LicenseInfo component is present in
 *         the component information
 */
private boolean isLicenseInfoComponentPresent = false;

/**
 * IData Object for caching this component information
 */
private IData licCompInfo;

/**
 * Instantiates this class
 */
public LicenseComponentInfo()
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
	// Both fields are reset together so data from an earlier key file cannot outlive a reload.
	isLicenseInfoComponentPresent = false;
	licCompInfo = null;
}

/**
 * Indicates whether this component's information is present in
 *         the cached component information
 *
 * @return a true value if the component is present else false
 */
public boolean isComponentPresent()
{
	return isLicenseInfoComponentPresent;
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
 * @return this component's name <i>without</i> any embedded 
 *         spaces or punctuation
 */
public String getComponentName()
{
	// The returned name is also the id used to look up this component in the cached key data.
	return LICENSEINFO;
}

/**
 * Not supported by this component.
 *
 * @exception OperationNotSupportedException always
 */
public boolean isExpiryUnlimited()
	throws OperationNotSupportedException
{
	// Callers that loop over every ComponentInfo must catch this exception.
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
 * Caches this component's information from the license key
 *         file
 */
public void setComponentInfo()
{
	// Set default values
	init();	
	// Also checks for null value of licensekeyFile
	if (LicUtil.getLicenseKeyFile() == null) return;
	
	// This depends on LicUtil.cacheComponentInfo having run for the current key file. A null
	// result leaves the component marked absent.
	licCompInfo = LicUtil.getComponentInfo(LICENSEINFO);
	if (licCompInfo != null)
		isLicenseInfoComponentPresent = true;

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
	// licCompInfo is null unless the component is present, so this throws NullPointerException
	// when the component is absent.
	IDataCursor licenseCompInfoCursor = licCompInfo.getCursor();
	IData outLicenseCompInfo = IDataFactory.create();
	IDataCursor outLicenseCompInfoCursor = 
			outLicenseCompInfo.getCursor();
	IData out = IDataFactory.create();
	IDataCursor outCursor = out.getCursor();
	String key = null;
	// With no attributes, an empty IData is returned without the LicenseInfo wrapper entry.
	if (!licenseCompInfoCursor.first()) return out;
	do
	{
	// Store each value under the localised text of its key
	      key = licenseCompInfoCursor.getKey();
	      // Each raw key is replaced by its LicBundle label, for example the label for PriceUnit
	      // or PriceQuantity.
	      IDataUtil.put(outLicenseCompInfoCursor, 
	  				LicMessage.getMessage(key), 
				    licenseCompInfoCursor.getValue());

	} while(licenseCompInfoCursor.next());

	IDataUtil.put(outCursor, 
			      LicMessage.getMessage(LICENSEINFO),
			      outLicenseCompInfo);

	// destroy the cursors
	licenseCompInfoCursor.destroy();
	outLicenseCompInfoCursor.destroy(); // destroy the nested cursor
	outCursor.destroy();
	return out;
	    
}
}
