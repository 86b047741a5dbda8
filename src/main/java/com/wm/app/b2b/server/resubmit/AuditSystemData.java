package com.wm.app.b2b.server.resubmit;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * This is the default parser for the audit system data.
 * It is upto the audit implementation to use the services
 * provided by this parser, either partially or completely,
 * or parse the data as it wants.
 **/

public class AuditSystemData 
{
	/**
	 * This is a constant defining the 1.0 version of 
	 * this system data format.
	 **/	
	public static final String _SYSTEM_DATA_VERSION_60 = 
			                                   "1.0";

        /**
         * Read by createSystemData and replaced in part by updateSystemData and
         * updateProtocolData, so both directions act on the same invoke state.
         */
        protected InvokeState _invoke_state;

	/**
	 * Public Constructor
         * @param is - InvokeState Object
	 **/	
	public AuditSystemData(InvokeState is) 
	{
		_invoke_state = is;
	}
	
	/**
	 * This method will use invoke state object to create
         * system data in  1.0 format
         * @return (IData) Audit System Data in 1.0 format
	 **/	
	public IData createSystemData() 
	{
		// Writes "system_data_version" always, and "envelope_data", "protocol_id" and
		// "protocol_data" only when present. updateSystemData reads these same keys, so a rename
		// must be made on both sides.
		IData system_data = IDataFactory.create();
		IDataCursor system_data_cur = system_data.getCursor();
		
		system_data_cur.insertAfter("system_data_version", 
			_SYSTEM_DATA_VERSION_60);
		String business_context = null;
		
		// A null envelope leaves out the key, so on restore getIData returns null and the current
		// envelope stays as it is.
		IData env_data = _invoke_state.getIncomingMsgEnvelope();
		if (env_data != null)
			system_data_cur.insertAfter("envelope_data", 
				env_data);
		
		ProtocolInfoIf protocol_info = 
				_invoke_state.getProtocolInfoIf();
		if (protocol_info != null)
		{
		    String protocol_prop[] = 
		              protocol_info.getProtocolPropertyList();
		    // "protocol_id" is written only inside this branch. With no protocol info or no
		    // property list the key is absent, and updateSystemData falls back to 0.
		    if (protocol_prop != null)
		    {
		        IData protocol_data = IDataFactory.create();
		        IDataCursor protocol_data_cursor = 
                            protocol_data.getCursor();
                        
                        // store the protocol_id into the
                        // final system data
                        int protocol_id = 
                                _invoke_state.getProtocolID();
                        // Stored as a decimal string, for example 5 becomes "5", because
                        // updateSystemData reads it with getString and Integer.valueOf.
                        system_data_cur.insertAfter("protocol_id",
                                Integer.valueOf(protocol_id).toString());
		        for(int index = 0; 
                            index < protocol_prop.length; index++)
		        {
		                Object value = 
				   protocol_info.getProtocolProperty(
					protocol_prop[index]);
		                protocol_data_cursor.insertAfter(
					protocol_prop[index], value);
		        }
		        system_data_cur.insertAfter("protocol_data", 
                            protocol_data);
		     }
		}

		// Only the outer cursor is released here, after all inserts into system_data are done.
		system_data_cur.destroy();

		return system_data;
	}

	/**
	 * This method will parse the system data as per 1.0
         * format and then update necessary data into invoke state.
         * It will take care of generating protocol information.
         * @param system_data - Audit System Data
	 **/	
	public void updateSystemData(IData system_data)
	{
		// A null input leaves the invoke state untouched.
		if (system_data == null)
			return;
		
		IDataCursor system_data_cursor = 
				system_data.getCursor();
		
		String system_data_version = 
				IDataUtil.getString(
					system_data_cursor, 
					"system_data_version");

		// Any version other than "1.0" makes the whole restore a no-op. Envelope and protocol info
		// are then left as they were.
		if (system_data_version == null ||
			!system_data_version.equals(
			  _SYSTEM_DATA_VERSION_60))
			return;
			
		IData envelope_data = 
			IDataUtil.getIData(system_data_cursor,
				"envelope_data");
		if (envelope_data != null)			
			_invoke_state.setIncomingMsgEnvelope(
				envelope_data);
	
                // get protocol id as read from the system data	
                int protocol_id = 0;
                String protocol_id_string = 
			IDataUtil.getString(system_data_cursor,
                            "protocol_id");
		// If the key is absent the id stays 0. A non-numeric string throws NumberFormatException
		// from Integer.valueOf.
		if (protocol_id_string != null)
                    protocol_id = 
                    Integer.valueOf(protocol_id_string).intValue();

		IData protocol_data = 
			IDataUtil.getIData(system_data_cursor,
				"protocol_data");

                // Reached even when protocol_data is null, so once the version matches the invoke
                // state always gets a new, possibly empty, protocol info object.
                updateProtocolData(protocol_id, protocol_data);
	}

	/**
	 * This method will update the protocol information in
         * invoke state object
         * @param protocol_id 
         * @param protocol_data 
	 **/	
        public void updateProtocolData(int protocol_id,
                                 IData protocol_data)
	{
                // A new instance on every call replaces whatever ProtocolInfoIf the invoke state
                // held before.
                ResubmitProtocolInfoImpl resubmit_prtcl_impl =
                         new ResubmitProtocolInfoImpl();
                setProtocolProperties(resubmit_prtcl_impl,
                                protocol_data);
                _invoke_state.setProtocolInfoIf(resubmit_prtcl_impl);
	}

	/**
	 * This method will set the protocol properties into
         * ResubmitProtocolInfoImpl object
         * @param protocol_obj - Protocol Object
         * @param protocol_data - Protocol Data
	 **/	
        public void setProtocolProperties(
                        ResubmitProtocolInfoImpl protocol_obj,
                        IData protocol_data)
        {
                // If either argument is null nothing is copied and the object stays empty.
                if (protocol_obj == null || protocol_data == null)
                        return;

                IDataCursor data_cursor = protocol_data.getCursor();
                while (data_cursor.next())
                {
                        protocol_obj.setProtocolProperty(
                                data_cursor.getKey(),
                                data_cursor.getValue());
                }
        }
}
