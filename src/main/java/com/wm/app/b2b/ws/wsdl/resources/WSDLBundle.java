/*
 * Maps two fixed keys, "0" and "1", to texts saying a call returned results or a SOAP fault.
 */
package com.wm.app.b2b.ws.wsdl.resources;

import java.util.ListResourceBundle;

public class WSDLBundle extends ListResourceBundle {

	protected Object[][] getContents() {
		return contents;
	}

	/**
	 * These literal keys are compile-time constants, so callers inline them.
	 */
	public static final String COMMENT_SOAP_SUCCESS = "0"; //$NON-NLS-1$
	public static final String COMMENT_SOAP_FAULT = "1"; //$NON-NLS-1$


	static final Object[][] contents = {
		{COMMENT_SOAP_SUCCESS, "The server successfully returned the results."}, //$NON-NLS-1$ 
		{COMMENT_SOAP_FAULT, "The server returned a SOAP fault."} //$NON-NLS-1$
	};
}
