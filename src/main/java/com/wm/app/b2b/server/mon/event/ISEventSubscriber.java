package com.wm.app.b2b.server.mon.event;

/**
* <i>ISEventSubscriber</i> is an interface for event 
* subscribers to implement.  Classes implementing this interface can
* subscribe to events.
*/
public interface ISEventSubscriber
{
	/**
	 * The method {@link #processEvent} is invoked for each event that the class is
	 * a subscriber for.
	 *
	 * @param event the event to process
	 */
	public void processEvent (ISEvent event);
}
