/*
 * Port events reuse the package event's construction, so the port name is the journal entry's
 * first parameter and getPort looks the port up by that name. JournalLogEventFactory creates these
 * for major code 70 and for major 51 with minor 8.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.mon.ISMException;
import com.wm.app.b2b.server.mon.ISPort;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

public class ISPortEvent extends ISPackageEvent {

	static final long serialVersionUID = 1L;

	ISPortEvent(JournalEvent event) throws Exception {
		super(event);
	}
	/**
	 * The ISPackageEvent constructor calls this through dynamic dispatch, so it replaces the
	 * package key and code with the port key and IS_PORT_EVENT.
	 */
	void initStuff() {
		gEventType = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.PORT_EVENT),
				Util.getLocale(), ISMExceptionBundle.PORT_EVENT, null);
		gEventCode = ISMonEvtMgr.IS_PORT_EVENT;
	}
	public boolean isStarting() {
		return gMinor == 23;
	}

	public boolean isStopping() {
		return gMinor == 24;
	}

	public boolean isOperational() {
		return gMinor == 17;
	}

	public boolean isStopped() {
		return gMinor == 18;
	}

	public boolean isFailed() {
		return gMinor == 26;
	}

	public boolean isSocketException() {
		return gMinor == 27;
	}

	public boolean isServiceAccessDenied() {
		return gMinor == 8;
	}
	
	public boolean isIPAccessDenied() {
		return gMinor == 25;
	}

	public boolean isRemoved() {
		return gMinor == 28;
	}

	public ISPort getPort() throws ISMException {
		return ISPort.getPort(gName);
	}
}
