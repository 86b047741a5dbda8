package com.wm.app.b2b.server.cluster;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.Codable;

/**
 * Service that executes a service on a schedule.
 */
public class CronService implements Runnable, Codable, IDataPortable {
		
	/**
	 * Name of the Service to run.
	 */
	public NSName nsName;
	
	/**
	 * Data specific to this custom scheduler.
	 */
	public CronServiceData cust;
	
	/**
	 * Constructor; default values.
	 */
	public CronService() {
	}
	
	/**
	 * Constructor
	 */
	public CronService( String service, CronServiceData cust) {
		
		try {
			// An invalid service name is only logged, which leaves nsName null.
			nsName = NSName.create(service);
		} catch (Exception e) {
			Server.logError(e);
		} 
		
		this.cust = cust;
	}

	/**
	 * Run the required service.
	 */
	public void run() {
			
		// Get the user who owns this job and create
		// a new session context for any services
		// that are to be run.
		User u = UserManager.getUser(cust.getRunAsUser());
		// Each run gets its own session context owned by the job's run-as user. It is always
		// deleted in finally, even when the invoke fails.
		Session s = StateManager.createContext(2147483647L, "system", u);
		s.setUser(u);
		s.clearModified();
		
		try {			
			// Now invoke the service and drop the output
			s.invoke(UserManager.getUser(cust.getRunAsUser()),
			  nsName, Values.use(IDataUtil.deepClone( cust.getInputs())));
		} catch (Exception e) {
			Server.logError(e);
			return;
		} finally {
			StateManager.deleteContext(s.getSessionID());
		}
	}

	public Object getValue(String key) {
	    // Keys are matched ignoring case. An unknown key returns null, and setValue ignores it.
	    if(key.equalsIgnoreCase("name"))
	        return nsName.toString();
	    if(key.equalsIgnoreCase("cust"))
	        return cust;
		return null;
	}

	public void setValue(String key, Object value) {
	    if(key.equalsIgnoreCase("name"))
	        nsName = NSName.create((String)value);
	    else if(key.equalsIgnoreCase("cust")) {
	        // The "cust" value has to be a Values instance; it is wrapped into a new
	        // CronServiceData.
	        cust = new CronServiceData((Values)value);
	    }
	}

	public String[] getValueKeys() {
	    String[] s = {"name", "cust"};
	    return s;
	}

	/**
     * Set instance variables from a Values object.
     * @param values Values Object to initialize fields from.
     */
	
	void setValues(Values values) {
	    String[] valKeys = getValueKeys();
	    for(int i=0;i<valKeys.length;i++) {
	        setValue(valKeys[i], values.get(valKeys[i]));
	    }
	}

	/**
     * Get this object as a Values object.
     * @return Values A Value object representing the current object.
     */
	Values getValues() {
	    Values val = new Values();
	    String[] valKeys = getValueKeys();
	    for(int i=0;i<valKeys.length;i++) {
	        val.put(valKeys[i], getValue(valKeys[i]));
	    }
	    return val;
	}
	public IData getAsData() {
	    return getValues().getIData();
	}
	public void setFromData(IData data) {
	    setValues(Values.use(data));
	}		
}
