package com.zallador.is.metadata.apiportal.publish;

import com.zallador.is.metadata.apiportal.beans.APIPortalPublishResult;

import java.util.List;

/**
 * A batch publish job whose progress can be polled through its state.
 */
public interface PublishEvent {
	/**
	 * executes the event.
	 */
	void execute();
	
	/**
	 * returns the results.
	 * @return the publish results of the processed RSDs
	 */
	List<APIPortalPublishResult> getResults();
	
	/**
	 * returns the state of this event.
	 * 
	 * @see PublishState
	 * 
	 * @return the current publish state of this event.
	 */
	PublishState getState();
}
