/*
 * Exception raised by the latch operations. It pairs a localized message, taken from
 * LocalizedException, with an integer severity that starts at QUIET and changes only through
 * setSeverity.
 */
package com.wm.app.b2b.server.util.xref;

import com.wm.util.LocalizedException;

public class LatchException extends LocalizedException
{
	public static final int QUIET = 0;
	public static final int ALARM = 1;

	/**
	 * Every constructor leaves this at QUIET. setSeverity stores any int without checking it
	 * against QUIET or ALARM.
	 */
	private int severity = QUIET;

	public LatchException(String msg)
	{
		super(msg);
	}

	public LatchException()
	{
	}

	public LatchException(Throwable t)
	{
		super(t);
	}

	public LatchException(
		Class bundleClass,
		String bundleKey,
		String sourceId,
		String parameter)
	{
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public LatchException(Class bundleClass, String bundleKey, String sourceId)
	{
		super(bundleClass, bundleKey, sourceId);
	}

	public LatchException(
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
