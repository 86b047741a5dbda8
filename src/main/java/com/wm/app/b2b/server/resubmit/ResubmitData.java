package com.wm.app.b2b.server.resubmit;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 * This class are used as a container for information required to 
 * execute the specified service with specified input pipeline.
 */

public class ResubmitData implements IDataPortable, ValuesCodable {


        /**
         * These keys are used by both getAsData and setFromData. Changing one stops stored data
         * written under the old key from being read back.
         */
        public static final  String RESUBMIT_USERNAME = "userName";

        public static final  String RESUBMIT_SERVICENAME = "serviceName";

        public static final  String  RESUBMIT_PIPELINE = "pipeline";

	  public static final  String  RESUBMIT_SYSTEMDATA = "systemData";

	public static final  String  RESUBMIT_AUDITCONTEXT = "auditContext";

	public static final String RESUBMIT_AUDITEDCONTEXT = "auditedContext";  

	/**
	 * Package-private fields, read directly by Resubmission and ResubmitTask.
	 */
	String[] _auditContexts;
	String[] _auditedContexts;
        String _user;

        String _service_name;

        IData _pipeline;

	IData _system_data;



        /**
         *Default constructor
         */
	public ResubmitData() 
        {
		_auditContexts = null; 
    		_auditedContexts = null;  
                _user = null;
                _service_name = null;
                _pipeline = null;
		_system_data = null;
        }

	
        /**
         * Constructor. Accepts audit contexts, user name, service name,
         * input pipeline and system data.
         * @param inAuditContexts The context string used by services to
                relate audit data to it.
         * @param userName Represents user for whom specified service is to 
         * run.
         * @param serviceName Name of the service which is to be run.
         * @param pipeline Input pipeline for service execution.
         * @param systemData Audit system data used to restore the invoke state.
         */
		
	public ResubmitData(String[] inAuditContexts, String userName, 
                        String serviceName, IData pipeline, IData systemData)
        {
	       // Audited contexts are left null.
	       this(inAuditContexts, null, userName, serviceName, pipeline, systemData);
        }


	 public ResubmitData(String[] inAuditContexts, String[] inAuditedContexts, String userName, 
                        String serviceName, IData pipeline, IData systemData)
        {
                _auditContexts = inAuditContexts;
		_auditedContexts = inAuditedContexts;
                _user=userName;
                _service_name = serviceName; 
                _pipeline = pipeline;
		_system_data = systemData;
        } 

	/**
	* Return this object in IData form.
	*/
	public IData getAsData() 
	{

		// Null fields are still put under their keys, with null values.
		Object[][] arr = {{RESUBMIT_AUDITCONTEXT, _auditContexts}, 
				  {RESUBMIT_AUDITEDCONTEXT, _auditedContexts}, 
				  {RESUBMIT_USERNAME, _user},
				  {RESUBMIT_SERVICENAME, _service_name},
				  {RESUBMIT_PIPELINE, _pipeline},
				  {RESUBMIT_SYSTEMDATA, _system_data}};
			
		return IDataFactory.create(arr);
	}		
	
 	/**
   	* Set this object from IData form.
   	*/							
	
	public void setFromData(IData data) 
        {
		// A null argument throws NullPointerException here. Missing keys give null fields, and a
		// value of another type throws ClassCastException.
		IDataCursor cur = data.getCursor();
		_auditContexts = (String[])IDataUtil.get(cur,RESUBMIT_AUDITCONTEXT);
		_auditedContexts = (String[])IDataUtil.get(cur,RESUBMIT_AUDITEDCONTEXT);
		_user = IDataUtil.getString(cur, RESUBMIT_USERNAME );
		_service_name = IDataUtil.getString(cur, RESUBMIT_SERVICENAME );
		_pipeline = (IData)IDataUtil.get(cur, RESUBMIT_PIPELINE );
		_system_data = (IData)IDataUtil.get(cur, RESUBMIT_SYSTEMDATA );
		cur.destroy();
	}




	/**
	* Return this object in Values form.
	*/

	public Values getValues() {
		// Values form of getAsData. setValues reverses it through setFromData.
		return Values.use(getAsData());
	}


	public void setValues(Values vals) {
		setFromData(vals.getIData());
	}	

}
