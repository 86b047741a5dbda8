/*
 * Monitor event for a server shutdown, stamped with its construction time and carrying the
 * time-to-shutdown value that was handed in.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

import java.util.Date;

public class ISShutdownEvent extends ISEvent {
	int gTimeToShutdown;

	public ISShutdownEvent(String eventId, Object source, int timeToShutdown) {
		super(eventId, source);
		gWhen = new Date(System.currentTimeMillis());
		gEventType = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.SERVER_SHUTDOWN_EVENT),
				Util.getLocale(), ISMExceptionBundle.SERVER_SHUTDOWN_EVENT, null);
		// Stored as given, with no range or sign check.
		gTimeToShutdown = timeToShutdown;
	}

	public int getTimeToShutdown() {
		return gTimeToShutdown;
	}
}
