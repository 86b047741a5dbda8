package com.wm.app.b2b.server.mon;

/**
 * A system resource backed by an operating system process, exposing its id and command line as
 * LStrings.
 */
interface IOMISystemProcess extends  IOMISystemResource
{
	  // Getter method for the processId property.
	  // @return An LString representing the processId for the Operating System Process
	  //    represented by this interface object.
	  // @exception ISMException if the process Id cannot be obtained for any reason.
	  //
	  public LString getProcessId()
	                               throws ISMException;
	
	  // Getter method for the commandLine property.
	  // @return An LString representing the commandLine for the Operating System process
	  //    represented by this interface object.
	  // @exception ISMException if the commandLine cannot be obtained for any reason.
	  //
	  public LString getCommandLine()
	                                 throws ISMException;

}
