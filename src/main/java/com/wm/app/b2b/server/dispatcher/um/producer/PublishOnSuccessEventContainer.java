package com.wm.app.b2b.server.dispatcher.um.producer;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.resources.MessagingBundle;

import java.util.Vector;

/**
 * Contains events that are to be published to a broker channel only after
 * a service can be invoked successfully.
 */
public final class PublishOnSuccessEventContainer  {

	/** Name of the <code>UMConnectionAlias</code> from which the events were created. */
	String _aliasName;
	/** Name of the  broker channel to which the events in this container will be sent to.*/
	String _channelName;
	/** Events that will be published to broker channel defined by the combination of _alias and _channel name*/
	Vector<nConsumeEvent> _vevents;

	/**
	 * Both names are required and must be non-empty, since every added event is checked against
	 * them.
	 */
	public PublishOnSuccessEventContainer(String aliasName, String channelName) throws MessagingSubsystemException {
		if (aliasName == null || aliasName.length() < 1) {
			throw new MessagingSubsystemException( MessagingBundle.MISSING_REQUIRED_PARAMETER, "aliasName" );
		}
		if (channelName == null || channelName.length() < 1) {
			throw new MessagingSubsystemException( MessagingBundle.MISSING_REQUIRED_PARAMETER, "channelName" );
		}
		_aliasName = aliasName;
		_channelName = channelName;
		_vevents = new Vector<nConsumeEvent>();
	}
	
	/**
	 * The target check runs before the null check. An event aimed at another alias or channel
	 * fails the call even when the event is null.
	 */
	public void addEvent(nConsumeEvent event, String aliasName, String channelName) throws MessagingSubsystemException {
		if ((!(_aliasName.equals(aliasName)))
				|| (!(_channelName.equals(channelName)))) {
			Exception error = new Exception(
							"All DelayUntilServiceSuccess events must be sent to the same alias and channel."); 
			throw new 
				MessagingSubsystemException(error);
		}
		
		if ( event == null ) {
			throw new MessagingSubsystemException( MessagingBundle.MISSING_REQUIRED_PARAMETER, "UM event" );
		}
		
		_vevents.add(event);
	}
	
	/****************** ACCESSOR ***********************/
	
	/** Returns the name of the <code>UMConnectionAlias</code> from which the events were created. */
	public String getAliasName() { return _aliasName; }
	/** Returns the name of the  broker channel to which the events in this container will be sent to.*/
	public String getChannelName() { return _channelName; } 
	/** returns the vector of <code>nConsumeEvents</code> in this container. */
	public Vector<nConsumeEvent> getEvents() { return _vevents; }

}
