package com.wm.app.b2b.server.mon;

/**
 * A resource with a settable location, given as an LString.
 */
interface IOMIPhysicalResource 
{
	  // Getter method for the objectLocation property.
	  // @return An LString describing the physical location for this physical resource.
	  // @exception ISMException if the physical location cannot be obtained for any reason.
	  //
	  LString getObjectLocation()
	                                throws ISMException;
	
	  // Setter method for the objectLocation property.
	  // @param newObjectLocation - the new physical location. This is an LString
	  //      qualified object location for this information resource.
	  // @exception ISMException if the physical location cannot be set for any reason.
	  //
	  void setObjectLocation(com.wm.app.b2b.server.mon.LString newObjectLocation)
	                           throws ISMException;

}
