package com.wm.app.b2b.server.mon;

/**
 * A managed object with a location that supports start, stop and restart. Each operation reports
 * success as true, and a failure to run it raises ISMException.
 */
interface IOMISystemResource extends  IOMIManagedObject , 
                                        IOMIPhysicalResource
{
	  // Executes the start operation on the managed resource.
	  // @return A boolean indicating the result of the operation. A value of 'true' indicates
	  //    the operation was successful.
	  // @exception ISMException if the operation cannot be executed for any reason.
	  //
	  boolean start()
	                       throws ISMException;
	
	  // Executes the stop operation on the managed resource.
	  // @return A boolean indicating the result of the operation. A value of 'true' indicates
	  //    the operation was successful.
	  // @exception ISMException if the operation cannot be executed for any reason.
	  //
	  boolean stop()
	                      throws ISMException;
	
	  // Executes the restart operation on the managed resource.
	  // @return A boolean indicating the result of the operation. A value of 'true' indicates
	  //    the operation was successful.
	  // @exception ISMException if the operation cannot be executed for any reason.
	  //
	  boolean restart()
	                         throws ISMException;

}
