/*
 * Axis2 dispatcher that hands service and operation lookup to WMDispatcherUtil when the message
 * has a To address, and returns null without one. The handler's phase name selects which dispatch
 * rules apply.
 */
package com.wm.app.b2b.server.wss;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.engine.AbstractDispatcher;

/**
 * This is the dispatcher for Service and Operation dispatching
 */
public class WMUriBasedDispatcher extends AbstractDispatcher  {

    public AxisOperation findOperation(AxisService service, MessageContext messageContext) throws AxisFault {
        if (messageContext.getTo() != null) {
            // Phase comes from the handler rules; the addressing flag is always false for this
            // dispatcher.
            boolean isTransportPhase = "Transport".equals(getHandlerDesc().getRules().getPhaseName());
            boolean isDispatchPhase = "Dispatch".equals(getHandlerDesc().getRules().getPhaseName());
            return WMDispatcherUtil.findOperation(service,messageContext,isTransportPhase,false,isDispatchPhase);
        }
        return null;
    }

    public AxisService findService(MessageContext messageContext) throws AxisFault {
        if (messageContext.getTo() != null) {
            return WMDispatcherUtil.findService(messageContext);
        }
        return null;
    }

    public void initDispatcher() {
        // Registers the handler description under which the dispatcher is identified.
        init(new HandlerDescription("WmRequestURIBasedDispatcher"));
    }
}
