package com.wm.app.b2b.server.invoke;

import com.wm.data.IData;
import com.wm.util.ServerException;

/**
 * Service Completion Listener.
 */
public interface IServiceCompletionListener {

	/**
	 * @return int priority of listener.
	 */
	public int getPriorityID();
	/**
	 * service succeeded notification, called when a service is successful.
	 * 
	 * @param pipeline IData - The pipeline
	 * @exception ServerException
	 */
	public void serviceSucceeded(IData pipeline) throws ServerException;

	/**
	 * service failed notification, called when a service fails to execute.
	 * 
	 * @param input IData - The input pipeline
	 * @param error IData - The error document.
	 * @exception ServerException
	 */
	public void serviceFailed(IData input, IData error) throws ServerException;
	
}
