package com.wm.lang.flow.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the flow interpreter.
 */
public class FlowExceptionBundle extends B2BListResourceBundle
{
	/**
	 * Keys are message numbers as strings. The texts' {0} and {1} are filled by the caller with
	 * MessageFormat; FlowState fills TIMEOUT with the step's name.
	 */
	public static final String FAILED_INPUT_VALIDATION   = String.valueOf( 101 );
	public static final String FAILED_OUTPUT_VALIDATION  = String.valueOf( 102 );
	public static final String REQUEST_TO_TERMINATE      = String.valueOf( 103 );
	public static final String TIMEOUT                   = String.valueOf( 104 );
	/**
	 * This message is the given text alone.
	 */
	public static final String EXIT_FAILURE              = String.valueOf( 105 );
	public static final String SERVICE_NOT_FOUND         = String.valueOf( 106 );
	public static final String NOT_AN_ARRAY              = String.valueOf( 107 );

	//Return the product SKU component
	public String getProdComponent()
	{
	    return "S";
	}
	//Return the integer facility for the messages in this subclass of ListResourceBundle
	public int getFacility()
	{
	    return 84;
	}
	public Object[][] getContents()
	{
	    return contents;
	}

	/**
	 * Each key must appear here exactly once for its message to be found.
	 */
	static final Object[][] contents = {
		{FAILED_INPUT_VALIDATION,  "Input validation for service {0} failed: {1}" },
		{FAILED_OUTPUT_VALIDATION, "Output validation for service {0} failed: {1}" },
		{REQUEST_TO_TERMINATE,     "Flow terminated at the request of {0}" },
		{TIMEOUT,                  "Flow step {0} timed out" },
		{EXIT_FAILURE,             "{0}" },
		{SERVICE_NOT_FOUND,        "Service {0} not found" },
		{NOT_AN_ARRAY,             "Loop input {0} is not a list" }
		};
}
