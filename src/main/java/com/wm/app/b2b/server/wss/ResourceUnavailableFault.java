/*
 * An AxisFault carrying only a message, whose own type lets callers catch it separately.
 */
package com.wm.app.b2b.server.wss;

import org.apache.axis2.AxisFault;

public class ResourceUnavailableFault extends AxisFault {

	public ResourceUnavailableFault(String message) {
		super(message);
	}

}
