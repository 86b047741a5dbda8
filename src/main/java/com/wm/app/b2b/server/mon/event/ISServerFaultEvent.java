/*
 * Exposes a journal log entry as a monitor event: every getter forwards to the stored entry, and
 * the event id passed up to ISEvent is null.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.log.JournalLogEntry;

import java.text.DateFormat;
import java.util.Locale;

public class ISServerFaultEvent extends ISEvent {
	JournalLogEntry _jle;

	/**
	 * jle must be non-null for any getter to work, since each getter dereferences it.
	 */
	ISServerFaultEvent(Object source, JournalLogEntry jle) {
		super(null, source);
		_jle = jle;
	}

	public String getSystemId() {
		return _jle.getSystemId();
	}

	public String getProductId() {
		return _jle.getProductId();
	}

	public int getMajor() {
		return _jle.getMajor();
	}

	public int getMinor() {
		return _jle.getMinor();
	}

	public String getDefaultText() {
		return _jle.getDefaultText();
	}

	public int getLevel() {
		return _jle.getLevel();
	}

	public Object[] getParms() {
		return _jle.getParms();
	}

	public String getMessage(Locale loc, ClassLoader ldr, DateFormat df) {
		return _jle.getMessage(loc, ldr, df);
	}
}
