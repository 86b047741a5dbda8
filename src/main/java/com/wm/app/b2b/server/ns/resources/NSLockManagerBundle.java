package com.wm.app.b2b.server.ns.resources;

import com.wm.util.B2BListResourceBundle;

public class NSLockManagerBundle extends B2BListResourceBundle
{

	/**
	 * Message keys are the decimal strings of the ids, so each key must stay unique within the
	 * contents table below.
	 */
	public static final String NS_NODE_NOT_EXIST      = String.valueOf( 9001 );
	public static final String NS_NO_WRITE_PRIVS      = String.valueOf( 9002 );
	public static final String NS_UNABLE_TO_LOCK      = String.valueOf( 9003 );

	//Return the product SKU component
	public String getProdComponent()
	{
	    return "S";
	}
	//Return the integer facility for the messages in this subclass of ListResourceBundle
	public int getFacility()
	{
	    return 81;
	}
	public Object[][] getContents() 
	{
	    return contents;
	}

	/**
	 * Each {0} and {1} is a positional argument filled in by the caller when the message is
	 * formatted; the lock message expects two.
	 */
	static final Object[][] contents = {
		{NS_NODE_NOT_EXIST, "Node {0} does not exist" },
		{NS_NO_WRITE_PRIVS, "Cannot perform operation without Write ACL privileges on {0}" },
		{NS_UNABLE_TO_LOCK, "Unable to lock: {0}. It has been locked by user {1}. " }
		};
}
