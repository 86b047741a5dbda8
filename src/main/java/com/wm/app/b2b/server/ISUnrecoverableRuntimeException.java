package com.wm.app.b2b.server;

public class ISUnrecoverableRuntimeException extends ISRuntimeException
{
	private Exception _cause;
	
	public ISUnrecoverableRuntimeException(Exception cause,
            Throwable unrecoverableException)
	{
		// The super class wraps the unrecoverable throwable, while the triggering exception is
		// kept separately in _cause.
		super(unrecoverableException);
		_cause = cause; 
	}
	
	public String getExceptionCause()
	{
		// Throws NullPointerException if the cause was null.
		return _cause.getMessage();
	}
	
	// This will return the ISRuntimeException wrapping this exception
	public ISRuntimeException getRuntimeException()
	{

		// _cause is not an ISRuntimeException
		// we need to wrap it into one.
		if (! (_cause instanceof ISRuntimeException))
			return new ISRuntimeException(_cause);
		
		// Returned directly when the cause is already an ISRuntimeException, so it is not wrapped
		// twice.
		return (ISRuntimeException)_cause;
	}
}
