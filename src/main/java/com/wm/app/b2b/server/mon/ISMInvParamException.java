/*
 * Reports a bad argument with the bundle's invalid-parameter message, formatted with that argument
 * in the current locale.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

public class ISMInvParamException extends ISMException  {
	
	public ISMInvParamException(Object arg) {
		super("com.wm.app.b2b.server.mon.resources.ISMExceptionBundle", 
				ISMExceptionBundle.INVALID_PARAMETER, Util.getLocale(), new Object[] { arg });
	}
}
