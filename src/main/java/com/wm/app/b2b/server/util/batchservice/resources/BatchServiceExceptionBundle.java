/*
 * Resource bundle that maps two numeric message keys to English texts for batch service errors. In
 * the cache manager text, {0} receives the manager's name.
 */
package com.wm.app.b2b.server.util.batchservice.resources;

import com.wm.util.B2BListResourceBundle;

public class BatchServiceExceptionBundle extends B2BListResourceBundle {

    public static final String CACHE_CACHE_MANAGER_NOT_INITIALIZED = String.valueOf(9001);
    public static final String BATCH_SERVICE_RESULTSETKEY_MISSING = String.valueOf(9002);
    
	@Override
	public String getProdComponent() {
		return "S";
	}
	
	@Override
	public int getFacility() {
		return 86;
	}
	
	@Override
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Keys are numbers held as strings, for example "9001", and they match the constants passed to
	 * ServiceException.
	 */
	static final Object[][] contents = {
	    	{ CACHE_CACHE_MANAGER_NOT_INITIALIZED, "Cache manager {0} is not loaded or initialized."},
	    	{ BATCH_SERVICE_RESULTSETKEY_MISSING, "The \"resultSetKey\" input parameter is required."}
	};
}
