package com.wm.app.b2b.server.dispatcher;

/**
 * Represents an exception that occurs when there is a problem initializing the join manager
 *
 */
public class JoinManagerInitException extends Exception
{
	static final long serialVersionUID = 1L;

	public JoinManagerInitException() {}

	public JoinManagerInitException(String message)
	{
		super(message);
	}

	public JoinManagerInitException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public JoinManagerInitException(Throwable cause)
	{
		super(cause);
	}
}
