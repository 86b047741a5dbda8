package com.wm.app.b2b.server.mon;

/**
 * Common descriptive and status properties for every monitored object. Vendor, version, status and
 * the last change time are read-only here, while the display name, description and contact info
 * can be set.
 */
interface IOMIManagedObject 
{
	  // Getter method for the displayName property.
	  // @return An LString representing the display name of the managed object.
	  // @exception ISMException if the display name cannot be obtained for any reason.
	  //
	  LString getDisplayName()
	                             throws ISMException;
	
	  // Setter method for the displayName property.
	  // @param newDisplayName - The LString value for the new display name.
	  // @exception ISMException if the display name cannot be set for any reason.
	  //
	  void setDisplayName(com.wm.app.b2b.server.mon.LString newDisplayName)
	                       throws ISMException;
	
	  // Getter method for the objectDescription property.
	  // @return An LString representing a text description of the managed object.
	  // @exception ISMException if the description cannot be obtained for any reason.
	  //
	  LString getObjectDescription()
	                                   throws ISMException;
	
	  // Setter method for the objectDescription property.
	  // @param newObjectDescription - the LString value for the new text description.
	  // @exception ISMException if the text description cannot be set for any reason.
	  //
	  void setObjectDescription(com.wm.app.b2b.server.mon.LString newObjectDescription)
	                             throws ISMException;
	
	  // Getter method for the contactInfo property.
	  // @return An LString representing contact information for support.
	  // @exception ISMException if the contact information cannot be obtained for any reason.
	  //
	  LString getContactInfo()
	                             throws ISMException;
	
	  // Setter method for the contactInfo property.
	  // @param newContactInfo - the LString value for the new contact information.
	  // @exception ISMException if the contact information cannot be set for any reason.
	  //
	  void setContactInfo(com.wm.app.b2b.server.mon.LString newContactInfo)
	                       throws ISMException;
	
	  // Getter method for the implementationVendor property.
	  // @return An LString representing a text description of the vendor
	  //     who implemented this managed object.
	  // @exception ISMException if the implementation vendor cannot be obtained for any reason.
	  //
	  LString getImplementationVendor()
	                                       throws ISMException;
	
	  // Getter method for the implementationVersion property.
	  // @return An LString representing the version information for this managed object.
	  // @exception ISMException if the implementation version cannot be obtained for any reason.
	  //
	  LString getImplementationVersion()
	                                        throws ISMException;
	
	  // Getter method for the lastStatusChange property.
	  // @return A long representing the date of the last status change as milliseconds
	  //     since midnight, Jan. 1, 1970 UTC.
	  // @exception ISMException if the date cannot be obtained for any reason.
	  //
	  long getLastStatusChange()
	                            throws ISMException;
	
	  // Getter method for the objectStatus property.
	  // @return A String indicating the status of this managed object.
	  // @exception ISMException if the status cannot be obtained for any reason.
	  //
	  public String getObjectStatus()
	                              throws ISMException;

}
