package com.wm.app.b2b.server.wss;

import com.wm.lang.ns.NSWSDescriptor;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.dispatchers.AddressingBasedDispatcher;

/**
 * Addressing based dispatching for IS. It does operation level dispatching.
 *
 */
public class WMAddressingBasedDispatcher extends AddressingBasedDispatcher {

	public AxisOperation findOperation(AxisService axisService, MessageContext messageContext) throws AxisFault {
		NSWSDescriptor nsWSDescriptor = WSStackUtils.getNSWSDescriptor(new WSStackUtils.PropertyAccessor(messageContext));
		// No IS descriptor means a non-IS service, so the standard addressing-based lookup is
		// used.
		if(nsWSDescriptor == null ) {
			// that means it is a non-IS service dispatch
			// do AddressingBasedDispatcher's work
			return super.findOperation(axisService,messageContext);
		} 
		// For IS services, the operation is resolved by WMDispatcherUtil.
		return WMDispatcherUtil.findOperation(axisService,messageContext,false,true,false);		
	}
}
