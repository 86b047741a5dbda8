/*
 * Exception raised by the cross-reference operations, with the same members as LatchException. It
 * holds a localized message from LocalizedException and an integer severity that callers may raise
 * to ALARM.
 */
package com.wm.app.b2b.server.util.xref;

import com.wm.util.LocalizedException;

public class XRefException extends LocalizedException
{
	public static final int QUIET = 0;
	public static final int ALARM = 1;

	/**
	 * This stays QUIET whichever constructor built the exception. Only setSeverity changes it, and
	 * it accepts any int, not just the two constants.
	 */
	private int severity = QUIET;

	public XRefException(String msg)
	{
		super(msg);
	}

	public XRefException()
	{
	}

	public XRefException(Throwable t)
	{
		super(t);
	}

	public XRefException(
		Class bundleClass,
		String bundleKey,
		String sourceId,
		String parameter)
	{
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public XRefException(Class bundleClass, String bundleKey, String sourceId)
	{
		super(bundleClass, bundleKey, sourceId);
	}

	public XRefException(
		Class bundleClass,
		String bundleKey,
		String sourceId,
		Object[] subs)
	{
		super(bundleClass, bundleKey, sourceId, subs);
	}

	public String getMessage()
	{
		return super.getMessage();
	}
	public int getSeverity()
	{
		return severity;
	}

	public void setSeverity(int severity)
	{
		this.severity = severity;
	}

}
