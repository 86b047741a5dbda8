package com.wm.app.b2b.server.mon;

/**
 * Product identity for the server. Vendor, patch level and version are plain Strings, while the
 * suite and resource names are LStrings.
 */
interface IOMIProductResource
{
	// Getter method for the vendor property.
	// @return a String representing text description of the vendor of the IS.
	// @exception ISMException if the IS vendor cannot be obtained.
	//
	public String getVendor()
	                        throws ISMException;
	
	// Getter method for the productSuiteName property.
	// @return An LString representing the name of the IS.
	// @exception ISMException if the IS name cannot be obtained for any reason.
	//
	public LString getProductSuiteName()
	                                       throws ISMException;
	
	// Getter method for the productResourceName property.
	// @return An LString representing the name of the IS.
	// @exception ISMException if the IS resource name cannot be obtained for any reason.
	//
	public LString getProductResourceName()
	                                           throws ISMException;
	// Getter method for the patchLevel property.
	// @return A String representing the patches that are applied on the IS.
	// @exception ISMException if the IS patch names cannot be obtained for any reason.
	//
	public String getPatchLevel()
	                                  throws ISMException;
	
	// Getter method for the version property.
	// @return A String representing the version string of the IS.
	// @exception ISMException if the IS version cannot be obtained for any reason.
	//
	public String getVersion()
	                                      throws ISMException;
}
