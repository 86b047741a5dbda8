package com.wm.app.b2b.server.invoke;

import com.wm.util.ServerException;

/**
 * Service completion notifier.
 */
public interface IServiceCompletionInfo extends InvokeChainProcessor {

    /**
     * Adds a listener.
     *
     * @param l The listener.
     * @throws ServerException
     */
    public void addListener(IServiceCompletionListener  l) throws ServerException;

    /**
     * removes a listener.
     *
     * @param l The listener.
     */
    public void removeListener(IServiceCompletionListener l);

	/**
	 * Notifies listeners when a service has completed.
	 *
	 * @param success True if the service completed 
	 * 
	 * @throws ServerException
	 */
	public void serviceCompleted(boolean success) throws ServerException;
	
}
