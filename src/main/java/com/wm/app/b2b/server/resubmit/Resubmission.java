package com.wm.app.b2b.server.resubmit;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ResubmitExceptionBundle;
import com.wm.lang.ns.NSName;
import com.wm.util.text.UUID;

/**
 * This class  support resubmission of service to execute with the specified 
 * input pipeline. It support resubmission of one or many service.It performs 
 * this by queuing an asynchronous call to the specified service with input 
 * pipeline and system data to restore system context before invoking service.
 **/

public class Resubmission 
{
	
	/**
 	* This method accepts a ResubmitData object as input, validates it and
        * persists into storage using PersistenceManager for further processing.
        * @param resubmit_data Object containing service name to be resubmitted,
        * input pipeline for service and other required information.
 	* @throws ResubmitException thrown if validation fails or an error
 	* occurs during persistence.
 	**/

	public void setServiceResubmitData(ResubmitData resubmit_data) 
                                                   throws ResubmitException
	{
	 	if(resubmit_data == null)
                     throw new ResubmitException(ResubmitExceptionBundle.class,
			ResubmitExceptionBundle.RESUBMIT_DATA_NULL," ");

		// Validation runs before any id is made, so invalid data is never persisted.
		validateResubmitData(resubmit_data);
	
		// The three arrays are parallel: index i holds the message id, sequence and data of one
		// item.
		String[] msgid = new String[1];
		msgid[0] =  new String(makeUniqueID());
		long[] seq= new long[1];
		seq[0] = 1;
		ResubmitData[] resubmit_array = new ResubmitData[1];
		resubmit_array[0]= resubmit_data;		
		try{
                	PersistenceManager.persistResubmitData(msgid, seq, 
                                                        resubmit_array);
		}
		catch(Exception ex){
			// Every persistence failure reaches callers only as a ResubmitException with the
			// original as cause.
			throw new ResubmitException(ex);
		}
	}

	/**
 	* This method accepts an array of ResubmitData object, validates each 
 	* array elements and persists into storage using PersistenceManager for
        * further processing.
        * @param resubmit_data Array containing service name to be resubmitted,
        * input pipeline for service and other required information.
 	* @throws ResubmitException thrown if validation fails or an error occurs 
        * during persistence.
 	**/
	public void setServiceResubmitData(ResubmitData[] resubmit_data) throws ResubmitException
	{
		// A null array is rejected. An empty array passes the loop and goes to persistence as
		// three empty arrays.
		if(resubmit_data == null)
                     throw new ResubmitException(ResubmitExceptionBundle.class, ResubmitExceptionBundle.RESUBMIT_DATAARRAY_NULL, " ");
		
		String[] msgid = new String[resubmit_data.length];
		long[] seq= new long[resubmit_data.length];
	
		for(int count=0; count<resubmit_data.length;count++){
			// The first invalid element throws before persistResubmitData runs, so nothing from
			// the batch is stored. A null element gives RESUBMIT_DATA_NULL.
			validateResubmitData(resubmit_data[count]);
			msgid[count] =  new String(makeUniqueID());
			// The sequence equals the index: three items get 0, 1 and 2, each with its own UUID.
			seq[count] = count;
		}

		try{
	        	PersistenceManager.persistResubmitData(msgid,seq,resubmit_data);
		}
		catch(Exception ex){
			throw new ResubmitException(ex);
		}
	}



	/**
	 * Runs the resubmission of the given data on a separate thread.
	 **/
	public static void invokeServiceResubmission(ResubmitData resubmit_data)
	{

		// Returns as soon as the task is handed off. Failures while running it do not reach the
		// caller.
		ResubmitTask newtask = new ResubmitTask(resubmit_data);
		
		ThreadManager.runTarget(newtask);
	}


	/**
	 * Checks that audit contexts, service name, pipeline and user are present,
	 * that the service exists and that the user may access it.
	 **/
	void validateResubmitData(ResubmitData resub_data) throws ResubmitException
	{
		if (resub_data == null)
		{
		     throw new ResubmitException(ResubmitExceptionBundle.class, ResubmitExceptionBundle.RESUBMIT_DATA_NULL, " ");
		}
		// The order of the checks sets which error is reported when several fields are bad. The
		// service lookup comes before the pipeline and user checks.
		if(resub_data._auditContexts==null || resub_data._auditContexts.length==0)
		{	
		     throw new ResubmitException(ResubmitExceptionBundle.class, ResubmitExceptionBundle.RESUBMIT_AUDITCONTEXT_NULL, " ");
		}
		if(resub_data._service_name==null || resub_data._service_name.length()==0) 
		{       
		     throw new ResubmitException(ResubmitExceptionBundle.class, ResubmitExceptionBundle.RESUBMIT_SERVICENAME_NULL," ");
		}
		Namespace.current();
		BaseService se = Namespace.getService(NSName.create(resub_data._service_name));	
		if(se == null)
		{
			throw new ResubmitException(ResubmitExceptionBundle.class, ResubmitExceptionBundle.RESUBMIT_NONEXISTANT_SERVICE," ");
		}
		if((resub_data._pipeline ==  null))
		{
		     throw new ResubmitException(ResubmitExceptionBundle.class, ResubmitExceptionBundle.RESUBMIT_INPUTPIPELINE_NULL," ");
		}
		if(resub_data._user==null || resub_data._user.length()==0)
		{
		     throw new ResubmitException(ResubmitExceptionBundle.class, ResubmitExceptionBundle.RESUBMIT_USERNAME_NULL," ");
		}
		// An unknown user name is not rejected. A bare User of that name is built and must still
		// pass the ACL check.
		User user = UserManager.getUser(resub_data._user);
		if (user == null)
			user = new User(resub_data._user);
		String aclGroup = se.getAclGroup();
		if (!ACLManager.allow(aclGroup, user)) 
		{
			throw new ResubmitException(ResubmitExceptionBundle.class, ResubmitExceptionBundle.RESUBMIT_USERACCESS_DENIED, " ");
		}
	}


	/**
	 * One new UUID string per persisted item, used as its message id.
	 */
	public static String makeUniqueID() {
		return UUID.generate();
	}

}
