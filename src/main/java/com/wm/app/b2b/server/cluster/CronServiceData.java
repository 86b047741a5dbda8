package com.wm.app.b2b.server.cluster;

import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 * Holds the settings of a scheduled job: whether it persists, which user it runs as, its inputs
 * and whether it runs in the cluster.
 */
public class CronServiceData implements ValuesCodable, IDataPortable {
	private boolean persistJob;
	private java.lang.String runAsUser;
	private Values inputs;
	private boolean runInCluster;

	/**
	 * Constructor
	 * @param  persistJob
	 * @param  runAsUser  
	 * @param  inputs    
	 */
	public CronServiceData(boolean persistJob, String runAsUser, Values inputs) {
		this.persistJob = persistJob;
		this.runAsUser = runAsUser;
		this.inputs = inputs;
		// This constructor always leaves runInCluster false.
		this.runInCluster = false;
	}
	
	/**
	 * Constructor
	 * @param  persistJob
	 * @param  runAsUser  
	 * @param  inputs
	 * @param  runInCluster    
	 */
	public CronServiceData(boolean persistJob, String runAsUser, Values inputs, boolean runInCluster) {
		this.persistJob = persistJob;
		this.runAsUser = runAsUser;
		this.inputs = inputs;
		this.runInCluster = runInCluster;
	}

	/**
	 * Constructor
	 * @param  val Values to initialize fields from
	 */
	public CronServiceData(Values val) {
		initializeFromValues(val);
	}

	/**
	 * @return User who created this cronjob
	 */
	public String getRunAsUser() {
		return runAsUser;
	}

	/**
	 * @return boolean  Is this cron job persisted?
	 */
	public boolean isJobPersisted() {
		return persistJob;
	}

	/**
	 * @return Arguments to the service.
	 */
	public Values getInputs() {
		return inputs;
	}
	
	/**
	 * @return boolean  Does the cron job run in the cluster?
	 */
	public boolean isRunInCluster() {
		return runInCluster;
	}

	/**
	 * Return Values.
	 */
	public Values getValues() {
        // The booleans are stored as the strings "true" and "false", and initializeFromValues
        // reads them back with getBoolean.
        Object[][] o = { { "runAsUser", runAsUser },
                         { "persistJob", Boolean.toString(persistJob) },
                         { "runInCluster", Boolean.toString(runInCluster) },
                         { "inputs", inputs } };
		return new Values(o);
	}

	/**
	 * Take Values and initialize values locally.
	 */
	public void setValues(Values val) {
		initializeFromValues(val);
	}

	/**
	 * Obtain the required Values from the Values objects supplied.
	 */
	private void initializeFromValues(Values val) {
		// With a null Values, persistJob defaults to true and runInCluster to false. runAsUser and
		// inputs keep their earlier values, which are null when the object is being constructed.
		if(val == null) {
			persistJob = true;
			runInCluster = false;
			return;
		}
		// The user name is trimmed, so " admin " is stored as "admin".
		runAsUser = val.getString("runAsUser").trim();
		persistJob = val.getBoolean("persistJob");
		runInCluster = val.getBoolean("runInCluster");
		inputs = val.getValues("inputs");
	}

	/**
	 * Caller does not have an instance of this data object.
	 * @param v Values.
	 * @return  boolean  Does the cron job run in the cluster?
	 */
	public static boolean isRunInCluster( Values v ) {
		return v.getBoolean("runInCluster");
	}

	/**
	 * Caller does not have an instance of this data object.
	 * @param v Values.
	 * @return  boolean  Is this cron job persisted?
	 */
	public static boolean isJobPersisted( Values v ) {
		return v.getBoolean("persistJob");		
	}

	public IData getAsData() {
		return getValues().getIData();
	}

	public void setFromData(IData data) {
		setValues(Values.use(data));
	}
}
