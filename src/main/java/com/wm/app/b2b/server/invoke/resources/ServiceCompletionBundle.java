package com.wm.app.b2b.server.invoke.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message resources for service completion.
 * 
 */
public class ServiceCompletionBundle extends B2BListResourceBundle {
	/**
	 * Resource Keys
	 */
    public static final String INVOKE_STATE_NOT_PRESENT = String.valueOf(9001);
    /**
     * Product component and facility identify this bundle's messages; together with the numeric
     * key they name each message.
     */
    public String getProdComponent() { return "S"; }
    public int getFacility() { return 5; }

	
	/**
	 * Returns the resource table.
	 */
	public Object[][] getContents() {
		return contents;
	}
	/**
	 * Initializes and builds resource table.
	 */
	static final Object[][] contents =
		{
            { INVOKE_STATE_NOT_PRESENT,"The Invoke State doesn't exist." },
		};
}
