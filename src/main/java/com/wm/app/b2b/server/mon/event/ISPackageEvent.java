/*
 * Wraps a journal event that JournalLogEventFactory routes here by its major code, taking the
 * package name from the entry's first parameter and labelling the event with the package message
 * key and IS_PACKAGE_EVENT. Each is* test compares the entry's minor code with one fixed value,
 * and the values are distinct, so at most one of them is true.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

/**
 Package events.

 IMPORTANT NOTE: The name of the package is the first of the
 journal entry's parms.
 */
public class ISPackageEvent extends ISJournalLogEvent {
	
	static final long serialVersionUID = 1L;

	ISPackageEvent(JournalEvent event) throws Exception {
		super(event);

		Object[] parms = gJle.getParms();
		if (parms != null && parms.length > 0) {
			try {
				gName = (String) parms[0];
			} catch (ClassCastException cce) {
				throw cce;
			}
		}
		// Runs after gName is set; ISPortEvent overrides it, so this same constructor labels port
		// events instead.
		initStuff();
	}

	void initStuff() {
		gEventType = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.PACKAGE_EVENT), Util
				.getLocale(), ISMExceptionBundle.PACKAGE_EVENT, null);
		gEventCode = ISMonEvtMgr.IS_PACKAGE_EVENT;
	}
	public boolean isStarting() {
		return gMinor == 5;
	}
	public boolean isStopping() {
		return gMinor == 34;
	}
	public boolean isOperational() {
		return gMinor == 32;
	}
	public boolean isReloaded() {
		return gMinor == 33;
	}
	public boolean isFailed() {
		return gMinor == 35;
	}
	public boolean isRemoved() {
		return gMinor == 37;
	}
}
