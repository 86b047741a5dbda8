/*
 * Uses the bundle's unimplemented message in the current locale with no parameters; only this
 * package can construct it.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

public class ISMUnimplementedException extends ISMException  {
	
	ISMUnimplementedException() {
		super("com.wm.app.b2b.server.mon.resources.ISMExceptionBundle", 
				ISMExceptionBundle.UNIMPLEMENTED_EXCEPTION, Util.getLocale(), null); 
	}
}
