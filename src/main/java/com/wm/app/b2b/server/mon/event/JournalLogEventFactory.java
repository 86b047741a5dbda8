package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.JournalEvent;

class JournalLogEventFactory {

	static boolean _dbg = false;

	/**
	 * A generic journal event is built first only to read its major and minor codes, then replaced
	 * by a specific subclass.
	 */
	static ISJournalLogEvent create(JournalEvent in_event) throws Exception {
		ISJournalLogEvent evt = new ISJournalLogEvent(in_event);
		int major = evt.getJournalLogEntry().getMajor();
		int minor = evt.getJournalLogEntry().getMinor();
		// Major 28 means package, 70 or 51 with minor 8 means port, 33 means cluster; anything
		// else stays generic.
		if (major == 28) {			// Is this a package event?
			return new ISPackageEvent(in_event);
		} else if (major == 70 || (major == 51 && minor == 8)) {
			// Is this a port event?
			return new ISPortEvent(in_event);
		} else if (major == 33) {	// Is this a cluster event?
			return new ISClusterEvent(in_event);
		} else {
			return evt;
		}
	}
}
