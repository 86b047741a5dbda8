/*
 * Reads cluster journal entries by their minor code: 109 means this server joined, 161 a failure,
 * and 165 or 166 another member joining or leaving, named by the first journal parameter.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

public class ISClusterEvent extends ISPackageEvent
{
	static final long serialVersionUID = 1;

	ISClusterEvent (JournalEvent event)
		throws Exception
	{
		super (event);
	}

	/**
	 * Labels the event as a cluster event in the thread's locale and sets event code 10.
	 */
	void initStuff()
	{
		gEventType = new MessageKey(
			Util.getStringFromBundle (ISMExceptionBundle.CLUSTER_EVENT), Util.getLocale (),
			ISMExceptionBundle.CLUSTER_EVENT, null);
		gEventCode = 10;
	}

	public boolean isCreated()
	{
		return isJoined();
	}

	public boolean isJoined()
	{
		return (gMinor == 109);
	}

	public String hasJoined()
	{
		// Returns null for any other minor code, when the parameter array is null, or when the
		// first parameter is not a String.
		if (gMinor == 165) {
			Object[] parms = gJle.getParms();
			try {
				return (String) parms[0];
			} catch (ClassCastException ex) {
				return null;
			} catch (NullPointerException ex) {
				return null;
			}
		}
		return null;
	}

	public String hasLeft()
	{
		if (gMinor == 166) {
			Object[] parms = gJle.getParms();
			try {
				return (String) parms[0];
			} catch (ClassCastException ex) {
				return null;
			} catch (NullPointerException ex) {
				return null;
			}
		}
		return null;
	}

	public boolean isDeleted()
	{
		return false;
	}

	public boolean isFailed()
	{
		return (gMinor == 161);
	}

	public boolean isOperational()
	{
		return true;
	}

}
