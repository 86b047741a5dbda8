package com.wm.app.b2b.server.mon.event;

/**
* <i>IMatchEventSubscriber</i> is an interface that wraps the ISEventSubscriber
* interface with an additional capability to match/reject events using the
* match method
*
*/
public interface IMatchEventSubscriber extends ISEventSubscriber {
	/**
	 * The method {@link #match} is invoked for each event.  It is the implementers
	 * responsibility to match/reject the events. 
	 *
	 * @param event the event to check
	 * @return boolean whether the event was matched
	 */
	public boolean match(ISEvent event);
}
