package com.wm.lang.ns.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the namespace's exceptions.
 */
public class NSExceptionBundle extends B2BListResourceBundle
{
	/**
	 * The keys are the message numbers as strings; each must have a row in contents.
	 */
	public static final String ILLEGAL_PATH_NULL      = String.valueOf( 101 );
	public static final String ILLEGAL_ARGUMENT_PATH  = String.valueOf( 102 );
	public static final String VERSION_TAG_MISMATCH   = String.valueOf( 103 );
	public static final String NOT_WELL_FORMED        = String.valueOf( 104 );
	public static final String NODE_NOT_FOUND         = String.valueOf( 105 );
	public static final String NODE_EXISTS            = String.valueOf( 106 );

	//Return the product SKU component
	public String getProdComponent()
	{
	    return "S";
	}
	//Return the integer facility for the messages in this subclass of ListResourceBundle
	public int getFacility()
	{
	    return 82;
	}
	public Object[][] getContents()
	{
	    return contents;
	}

	/**
	 * {0} marks where the message's first argument goes.
	 */
	static final Object[][] contents = {
		{ILLEGAL_PATH_NULL,     "Path must not be null" },
		{ILLEGAL_ARGUMENT_PATH, "Illegal path: {0}" },
		{VERSION_TAG_MISMATCH,  "The path's version tag does not match" },
		{NOT_WELL_FORMED,       "The expression {0} is not well formed" },
		{NODE_NOT_FOUND,        "Node {0} does not exist" },
		{NODE_EXISTS,           "Node {0} already exists" }
		};
}
