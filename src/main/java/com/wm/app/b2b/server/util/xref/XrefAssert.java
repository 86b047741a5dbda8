package com.wm.app.b2b.server.util.xref;

import com.wm.app.b2b.server.resources.XrefExceptionBundle;

/**
 * Class to do assertions and throw XrefException exceptions where needed
 */
class XrefAssert
{
	/**
	 * nonNull asserts argument is not null and throws an exception otherwise
	 * @param obj
	 * @param paramName
	 * @throws XRefException exception if obj is null
	 */
	static void nonNull(Object obj, String paramName) throws XRefException
	{
		// An empty sourceId is passed to every exception built in this class.
		if (obj == null)
		{
			throw new XRefException(XrefExceptionBundle.class, XrefExceptionBundle.PARAM_IS_NULL, "", paramName);
		}	
	}

	/**
	 * nonNullAndEmpty asserts argument is not null & not empty and throws an exception 
	 * otherwise
	 * @param obj
	 * @param paramName
	 * @throws XRefException exception if obj is null or empty
	 */
	static void nonNullAndEmpty(String obj, String paramName) throws XRefException
	{
		if (obj == null)
		{
			throw new XRefException(XrefExceptionBundle.class, XrefExceptionBundle.PARAM_IS_NULL, "", paramName);
		}
		// Trimmed first, so whitespace-only strings count as empty and get PARAM_IS_EMPTY rather
		// than PARAM_IS_NULL.
		if(obj.trim().equals(""))
		{
			throw new XRefException(XrefExceptionBundle.class, XrefExceptionBundle.PARAM_IS_EMPTY, "", paramName);
		}
	}

	/**
	 * nonNullLatch asserts argument is not null and throws a LatchException
	 * @param obj
	 * @param paramName
	 * @throws LatchException exception if obj is null
	 */
	static void nonNullLatch(Object obj, String paramName) throws LatchException
	{
		if (obj == null)
		{
			// Mirrors nonNull but throws LatchException so latch methods keep their declared
			// exception type.
			throw new LatchException(XrefExceptionBundle.class, XrefExceptionBundle.PARAM_IS_NULL, "", paramName);
		}	
	}
	/**
	 * nonNullAndEmptyLatch asserts argument is not null and not empty. Throws an 
	 * exception otherwise
	 * @param obj
	 * @param paramName
	 * @throws LatchException exception if obj is null or empty
	 */
	static void nonNullAndEmptyLatch(String obj, String paramName) throws LatchException
	{
		if (obj == null)
		{
			throw new LatchException(XrefExceptionBundle.class, XrefExceptionBundle.PARAM_IS_NULL, "", paramName);
		}
		// Same whitespace-as-empty rule as nonNullAndEmpty.
		if(obj.trim().equals(""))
		{
			throw new LatchException(XrefExceptionBundle.class, XrefExceptionBundle.PARAM_IS_EMPTY, "", paramName);
		}
	}
	

	/**
	 * wmAssert asserts condition is true, or throws an XRefException otherwise
	 * @param cond
	 * @throws XRefException if condition is not true.
	 */
	static void wmAssert(boolean cond) throws XRefException
	{
		if (!cond)
		{
			// No detail about the failed condition is carried beyond the ASSERTION_FAIL key.
			throw new XRefException(XrefExceptionBundle.class, XrefExceptionBundle.ASSERTION_FAIL, "");
		}
	}
}
