package com.wm.app.b2b.server.invoke;

/**
 * <p>Callback Interface for registering for Hot Deployment Callback Events</p>
 * 
 * <p>Used for notifying Hot Deployment related callbacks  </p>
 * <p>Invoked when Hot Deployment Starts / ends / Cancelled for a package/service which handler is part of</p>
 */
public interface HotDeploymentLifecycleHandler {
	
	/** <p>Method to be invoked upon Hot Deployment Start of package which handler is part of</p> */	
	public void hotDeploymentStarted();
	
	/** <p>Method to be invoked upon Hot Deployment Finished/Completed of package which handler is part of</p> */
	public void hotDeploymentEnded();

	/** <p>Method to be invoked upon Hot Deployment Cancellation invoked from another thread</p> */	
	public void hotDeploymentCancelled();
	
}
