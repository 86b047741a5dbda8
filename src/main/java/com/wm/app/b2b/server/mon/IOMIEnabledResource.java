package com.wm.app.b2b.server.mon;

/**
 * A resource whose enabled state can be read and toggled.
 */
interface IOMIEnabledResource 
{
	  // Getter method for the enabled property.
	  // @return A boolean indicating if the resource is enabled/disabled.
	  //
	  boolean getEnabled()
	                            ;
	
	  // Sets the enabled property. This will enable/disable the resource.
	  // @param enabled - The boolean value indicating enabled status as enabled/disabled
	  //        of the resource
	  //
	  void setEnabled(boolean enabled)
	                       ;

}
