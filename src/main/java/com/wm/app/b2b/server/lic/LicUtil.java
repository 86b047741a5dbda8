package com.wm.app.b2b.server.lic;

import com.zallador.common.lic.SagLic;
import com.zallador.common.lic.SagLicException;
import com.wm.app.b2b.services.DocumentToRecordService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.util.EncodingNames;
import com.wm.util.Files;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A utility class that has all the necessary methods
 * for extracting information from the license file. This
 * class uses the class com.zallador.common.lic.SagLic
 * for validating the license signatures and extracting
 * license information such as expiry dates etc.
 *
 */

public class LicUtil
{

/** All the components present in the key file
*/
private static Map<String,IData> componentInfo = new HashMap<String,IData>();

/** array used by getAllComponentsInLicenseKeyFile()
*/
private static IData[] componentArray = null;

/** SagLic object
*/
private static SagLic sagLic = null;

/** used by readLicenseKeyFile, getLicenseKeyFile()
*/
private static String licenseKeyFile = null;
private static String licenseKeyString = null;

static
{
	// A single SagLic instance is shared by all static license checks.
	sagLic = new SagLic();
}

/** convert an XML string to an XML Node
 * 
 * @param xmldata XML data
 * @param XmlUrl String representing the URL of XML data (can be null)
 * @param encoding Encoding of the XML data
 * @param doDTDValidation passed on to the Document constructor
 * 
 * @return XML data represented as an XML Node Object
 */

private static Node xmlStringToXMLNode(String xmldata, 
						   String XmlUrl,
						   String encoding,
						   boolean doDTDValidation,
						   boolean reschedule)
throws Exception
{
	Node node = null;
	// The reschedule flag selects the five-argument Document constructor. When it is false, the
	// four-argument form is used.
	if (reschedule)
	{
		node = new Document(xmldata, XmlUrl, 
				    EncodingNames.getIANAName(encoding), 
				    doDTDValidation, reschedule);
	}
	else
	{
		node = new Document(xmldata, XmlUrl, 
				    EncodingNames.getIANAName(encoding), 
				    doDTDValidation);
	}
	return node;
}

/** convert an XML node into an IData document
* @param node XML data represented as an XML Node Object
* @param in input for the DocumentToRecordService
*
* @return IData object representing the XML Data
*/
private static IData xmlNodeToDocument(Node node,IData in)
						    throws Exception
{

	DocumentToRecordService dtrs = 
			new DocumentToRecordService(in,false);
	// XTD mode is set on the converter before the node is bound.
	dtrs.setIsXTD(true);

	return (IData) dtrs.bind(node);

}

/**
 * This method invokes the method to obtain the list of
 * all the components present in the key file and then
 * caches each component's attributes by its @Id
 */
public static void cacheComponentInfo()
{
	getAllComponentsInLicenseKeyFile();
	// When the key cannot be parsed, every cached component is dropped, so all lookups return
	// null.
	if (componentArray == null)
	{
		componentInfo.clear();
		return;
	}

	componentInfo.clear();
	IDataCursor
		componentCursor  = null,
		resultCursor     = null;
	IData   result          = null;
	String    key             = null,
		keyValue        = null;
	for (IData component : componentArray)
	{
		result = IDataFactory.create();
		resultCursor = result.getCursor();
		componentCursor = component.getCursor();
		// The first element should be the @id
		componentCursor.first();
		key = componentCursor.getKey();
		keyValue = null;
		// A component whose first entry is not "@Id" is stored under a null key with empty data.
		// Each later component like that replaces the previous one.
		if ("@Id".equals(key))
		{
			keyValue = (String) componentCursor.getValue();
			while (componentCursor.next()) 
			{
				IDataUtil.put(resultCursor, 
					      componentCursor.getKey(), 
					      componentCursor.getValue());

			}
		}
		// If two components share an "@Id", the later one replaces the earlier one.
		componentInfo.put(keyValue,result);
		resultCursor.destroy();
		
	}

}

/**
 * Gets information about all the components present in the
 * key file. For each component an IData object is formed
 * which contains the component's attributes and its value.
 * All these IData objects are stored in <i>componentArray</i>.
 */
private static void getAllComponentsInLicenseKeyFile()
{
	// check for null value of the key file
	String keyString = LicUtil.getLicenseKeyString();
	if (keyString == null) 
	{
		componentArray = null;
		return;
	}

	try
	{		
		// The key text is parsed as US-ASCII, matching how readLicenseKeyFile decodes the file
		// bytes.
		Node node = 
			xmlStringToXMLNode(
				 keyString,
			     null, // the XMl URL 
			     "US-ASCII", // the encoding
			     false,
			     true);

		IData nodeToDocumentData = IDataFactory.create();
		IDataCursor cur = nodeToDocumentData.getCursor();
		IDataUtil.put(cur,"node", node);
		// With makeArrays set, a single Component element still becomes an array, so the IData[]
		// cast below holds even for one component.
		IDataUtil.put(cur,"makeArrays", true);
		cur.destroy();
	
		IData doc = xmlNodeToDocument(node,nodeToDocumentData);
		IData allComponents = null;
		IDataCursor docCursor = doc.getCursor();

		// the last element should be ZallaDor_License
		docCursor.last();

		IData value = null;
		IDataCursor valueCursor = null;
		boolean isDocValid = false;
		// Only the last top-level element is checked. A document whose final element is not
		// ZallaDor_License is treated as invalid.
		if ("ZallaDor_License".equals
				(docCursor.getKey()))
		{
			// All the components will be present
			// inside this
			value = (IData) docCursor.getValue();
			if (value != null)
			{
			      valueCursor = value.getCursor();
			      valueCursor.last();
			      // The last element must be Component
			      if ("Component".equals(
			      		valueCursor.getKey()))
				    {
					      allComponents = value;
					      isDocValid = true;
				      }
				valueCursor.destroy();
			}

		}

		docCursor.destroy();

		if (!isDocValid) 
		{
			componentArray = null;
		}
		
		// This branch runs only when isDocValid was set, so componentArray is either null or the
		// Component array.
		if (allComponents != null)
		{

			componentArray = (IData[]) 
					(IData[]) IDataUtil.getObjectArray(allComponents.getCursor(), "Component");
		}
		
	}
	catch (Exception se)
	{
		// Any parse or conversion failure is treated the same as having no key.
		componentArray = null;
	}
}

/**
 * Gets the information that has been cached for the
 * component componentName that is present in the key
 * file as an IData object
 *
 * @param componentName the name of the component whose
 *        information is returned as an IData object. Returns 
 *        null if a component of this name is not 
 *        present in the key file
 * 
 */
public static IData getComponentInfo(String componentName)
{
	if (componentName == null) return null;
	try
	{
		// This returns null when the name is not among the ids cached by cacheComponentInfo.
		return componentInfo.get(componentName);
	}
	catch (Exception se)
	{
		return null;
	}
}

/**
 * A utility method for fetching the value for an
 * attribute of a component from a IData object.
 *
 * @param data      the IData object which contains the 
 *                  information about the component
 * @param key       the attribute of the component whose 
 *                  value is required
 *
 * @return the value of the key in data
 * 
 */
public static String getData(IData data, String key)
{
	if (data != null)
             {
                    IDataCursor isCompInfoCursor = data.getCursor();
                    String value = IDataUtil.getString(isCompInfoCursor, 
								       key);
                    isCompInfoCursor.destroy();
		      return value;
             }
		
	// A null data object yields null, the same result as a missing key, so callers cannot tell the
	// two cases apart.
	return null;
}

/**
 * Gets the licenseKeyFile
 *
 * @return The current licenseKeyFile
 */
public static String getLicenseKeyFile() {
	return licenseKeyFile;
}

/** gets the licenseKeyString
*/
public static String getLicenseKeyString()
{
	return licenseKeyString;
}

/**
 * Sets the location of the license file and reads in the
 * license key file and keeps it in memory
 *
 */
public static void readLicenseKeyFile(String fileName)
{
	// The path is stored even if reading it fails. Checks that only test licenseKeyFile can then
	// pass while licenseKeyString is null.
	licenseKeyFile = fileName;

	// read in licenseKeyFile
	byte[] fileBuf = null;
	
	try 
	{
		// A null fileName reaches the File constructor here, which throws NullPointerException
		// rather than IOException, so it is not caught by the handler below.
		fileBuf = Files.readFully(new File(licenseKeyFile));
		licenseKeyString = new String(fileBuf, "US-ASCII");
	}
	catch (IOException e)
	{
		licenseKeyString = null;
	}
}

/**
 * Gets the number of days until key expiration date.
 * Returns 0 if no key file is set or the lookup fails.
 *
 * @param componentName the name of the component for which 
 *                      the key expiration is to be determined
 * @return the number of days to the expiration date
 */
public static int getDaysUntilExpirationDate(String componentName) 
{
       // A return of 0 cannot be told apart from a key that expires today.
       if (licenseKeyFile == null) return 0;
   	try
   	{
   		return sagLic.getDaysUntilExpirationDate(licenseKeyFile,
							       componentName);
   	}
   	catch (SagLicException e) 
   	{
   		return 0;
   	}
}

/**
 * Gets the expiration date of key or null if no expiration date is found
 *
 *
 * @return the expiration date or null if no expiration date is found
 */
public synchronized static Date getExpirationDate(String componentName) 
{
    if (licenseKeyFile == null) return null;
    try
    {
	    Calendar calendar = 
	    	sagLic.getExpirationDate(licenseKeyFile, componentName);
	    if (calendar == null) return null;
	    return calendar.getTime();
    }
    catch (SagLicException e)
    {
    	return null;
    }
}

/**
 * Checks whether the expiration date in the license key
 * is unlimited
 *
 * @param componentName the name of the component against
 *          which the check has to be done
 *
 * @return true if the expiration date is unlimited, false
 *     otherwise or if the check fails
  */
public static boolean isExpirationDateUnlimited(String componentName )
{
    if (licenseKeyFile == null) return false;
    try
    {
	    return sagLic.isExpirationDateUnlimited(licenseKeyFile, 
						    componentName);
    }
    catch (SagLicException e)
    {
    	return false;
    }
}

/**
 * Checks whether key has expired.
 *
 * @param componentName the name of the component for which
 *                      the key expiration is to be checked
 * @return true if the key has expired, if no key file is set or
 *         if the check fails; false otherwise
 */
public synchronized static boolean LICcheckExpiration(String componentName)
{
       // Every failure, including having no key file, is reported as expired.
       if (licenseKeyFile == null) return true;
	try
	{
		sagLic.LICcheckExpiration(licenseKeyFile, componentName);
		return false;
	}
	catch (SagLicException e) 
	{
		return true;
	}
}

/**
 * Checks whether this is the correct license key
 *
 * @return true if this is the correct license key
 *         false if not the correct key or an exception occured
 *         while checking the Signature
 */
public static boolean LICcheckSignature() 
{
	if (licenseKeyFile == null) return false;
	try
	{	
		// The signature is verified on the in-memory text, not by re-reading the file path.
		if (licenseKeyString == null) return false;
		sagLic.LICcheckSignature(licenseKeyString);
		return true;
	}
	catch (SagLicException e)
	{
		return false;
	}
				
}

}
