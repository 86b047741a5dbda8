/*
 * Runs one batch publish of REST descriptors to API-Portal over a single connection and records
 * one result per name. The constructor leaves the event WAITING. execute moves it to STARTED, logs
 * the batch and checks the connection. It then hands each name to an RSDPublisherImpl and collects
 * an APIPortalPublishResult marked processed, with "true" or "false". getResults and getState
 * expose the shared list and the current state.
 */
package com.zallador.is.metadata.apiportal.publish;

import com.zallador.is.metadata.apiportal.APIPortalConnection;
import com.zallador.is.metadata.apiportal.beans.APIPortalPublishResult;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;

import java.util.ArrayList;
import java.util.List;

public class APIPortalPublishEvent implements PublishEvent {
	/** the list of RSDs to be processed */
	private String[] rsdNames;
	
	/**
	 * Filled by execute in the same order as rsdNames; it starts empty, so it is empty until
	 * execute runs.
	 */
	private List<APIPortalPublishResult> results;
	
	/** type of publish request */
	private String type;
	private PublishState state;
	private APIPortalConnection connection;
	
	/** 
	 * Constructor
	 * @param connection -- the API-Portal connection to publish to
	 * @param type -- type of publish request
	 * @param rsdNames -- the list of RSDs
	 */
	public APIPortalPublishEvent(APIPortalConnection connection,  String type, String[] rsdNames){
		this.connection = connection;
		this.rsdNames = rsdNames;
		this.type  = type;
		this.results = new ArrayList<APIPortalPublishResult>();
		this.setState(PublishState.WAITING);
	}
	
	
	@Override
	public void execute() {
		setState(PublishState.STARTED);
		logInitiation();	
		if (!connection.canCommunicate()) {
        	setState(PublishState.CONNECTION_ERROR);
        }
        RSDPublisher publisher = new RSDPublisherImpl(connection);
        for (String rsdName : rsdNames) {
        	APIPortalPublishResult result = new APIPortalPublishResult();
    		result.setRsdName(rsdName);
    		result.setProcessed(true);
    		boolean publishResult = false;
    		// After a failed connection check no publish call is made, but every name still gets a
    		// result, with "false".
    		if (!getState().equals(PublishState.CONNECTION_ERROR)){
    			publishResult = publisher.publish(rsdName, type);
    		}
    		result.setResult(Boolean.toString(publishResult));
		    results.add(result);
        }
	   // Reached on both paths, so a connection failure also ends in COMPLETED, with every result
	   // "false".
	   setState(PublishState.COMPLETED);
	}
	
	@Override
	public List<APIPortalPublishResult> getResults() {
		return results;
	}
	
	@Override
	public PublishState getState() {
		return state;
	}

	private void setState(final PublishState state) {
		this.state = state;
	}
	
	/**
	 * logs the list of rsds to be processed. */
	private void logInitiation() {
		if (rsdNames == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (String temp : rsdNames) {
			// A comma goes before every name but the first, e.g. a, b, c gives "a,b,c".
			if (sb.length() != 0) {
				sb.append(',');
			}
			sb.append(temp);
		}
		APLog.debugPlus(APMessageBundle.API_PORTAL_PUBLISH_INITIATED, connection.getUserName(), sb.toString());
	}

}
