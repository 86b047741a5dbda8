package com.wm.app.b2b.server.jaxrpc;

import com.webmethods.fabric.agent.handler.jaxrpc.JAXRPCFabricHandler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.app.b2b.server.soap.handler.AbstractContextServices;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.wss.OutboundCallbackServiceHandler;
import com.wm.lang.jaxrpc.JAXHandlerRegistry;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSHandler;
import com.wm.soap.handler.HandlerType;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.soap.SOAPFaultException;

import org.apache.axis2.context.OperationContext;

/**
 * Maintains a List of JAX-RPC Handler instances
 *
 */

public class HandlerChain {
    /**
     * Position within _handlers. After handleRequest it is one past the last handler that ran, so
     * handleResponse and handleFault can walk back over exactly those handlers.
     */
    private int index = 0;
    /**
     * Holds both javax.xml.rpc Handler and IHandler instances, so every call site tests the type.
     */
    private List<Object> _handlers = new ArrayList<Object>();

    /*
       When SOAPFaultException is throw from Handler Service or web service, this flag is set to true
     */
    private boolean _soapFault = false;

    /*
       When JAXRPCException is throw from Handler Service, this flag is set to true
     */
    private boolean _JAXRPCException = false;

    /*
       This flag is set to indicate inbound(PartnerService) handler is serviced upon.
    */
    private boolean _isInbound = false;

    /*
       Boolean indicator
    */
    private boolean _handleRequestSuccessful = true;
    
    private enum handlerSvc {handleRequest,handleResponse,handleFault};

    /**
     * Returns boolean indicating whether JAXRPC soap fault is thrown
     *
     * @return boolean value, true indicates SOAPFaultException thrown when executing
     * handler service.
     */
    public boolean isSoapFault() {
        return _soapFault;
    }

	public boolean isJAXRPCException() {
        return _JAXRPCException;
    }

	public boolean isHandleRequestSuccessful() {
		return _handleRequestSuccessful;
	}

    /**
     * HandlerChain is now created as construct so the same implementation may be used for JAX-RPC and
     * web service handlers.
     *
     * @param wsd - NSWSDescriptor
     *
     */
    public HandlerChain(NSWSDescriptor wsd) {
        this(wsd, false);
    }

	/**
	 * When isHandlingAsynchronousResponse is set, index starts past the last handler, so a
	 * response can walk back the whole chain without a request pass first.
	 */
	public HandlerChain(NSWSDescriptor wsd, boolean isHandlingAsynchronousResponse) {
        
        _isInbound = wsd.isInbound();

        WSHandler[] handlers = wsd.getHandlers();
        if (handlers != null) {
            
            JAXHandlerRegistry registery = JAXHandlerRegistry.current();

            for(int i=0; i < handlers.length;i++) {

                if (handlers[i] != null) {

                    String handlerName = handlers[i].getName();
                    // Handlers not found in the registry are dropped silently.
                    Object hndlr = registery.find(handlerName, _isInbound);

                    if (hndlr != null) {
                        // In compatibility mode every registered handler is kept; otherwise only
                        // IHandler implementations are.
                        if (wsd.isCompatibilityModeEnabled()) {
                            _handlers.add(hndlr);
                        }
                        else {
                            if (hndlr instanceof com.wm.lang.jaxrpc.IHandler) {
                                _handlers.add(hndlr);
                            }
                        }

                    }

                }
            }
            
            if (isHandlingAsynchronousResponse) {
            	index = _handlers.size();
            }
        }
    }


    /**
     * HandlerChain is now created as construct so the same implementation may be used for JAX-RPC and
     * web service handlers. This construct is being used for inbound handlers.
     *
     * @param isInbound
     *
     */
    public HandlerChain(boolean isInbound) {
        _isInbound = isInbound;
    }


    /**
     * Implementation of <code>javax.xml.rpc.handler.HandlerChain
     * .handleRequest()</code>.
     * <p>
     * @param context <code>javax.xml.rpc.handler.MessageContext</code>
     * or Axis2 <code>MessageContext</code> instance
     * @return <code>true</code> if the <code>HandlerChain</code>
     * is processing normally; <code>false</code> if not.
     */
    public boolean handleRequest(Object context) {
        NSWSDescriptor wsd = null;
        if (context instanceof SOAPMessageContext) {
            wsd = ((SOAPMessageContext) context).getWebServiceDescriptor();
        }

        // Starts from the first handler on every call, so a repeated call re-runs the whole chain.
        try {
            // handleRequest() may be called more than once, so always
            // start again from the first handler.
            for (index=0; index < _handlers.size(); index++) {

                Object handler=_handlers.get(index);

                if (handler instanceof Handler) {
                    if (handler instanceof JAXRPCFabricHandler) {
                        if (wsd != null) {
                            // Runs the optional outbound callback service first, only for an
                            // outbound descriptor with a non-empty callback name.
                            if (wsd.getOutboundCallbackServiceName() != null &&
                                    !"".equals(wsd.getOutboundCallbackServiceName()) &&
                                    !wsd.isInbound()) {
                                // call the outbound callback service. It is optional.
                                OutboundCallbackServiceHandler.invokeCallbackService(wsd.getOutboundCallbackServiceName(),
                                                                                     (MessageContext)context,
                                                                                     false);
                            }
                        }
                    }
                    // A handler of neither type leaves _handleRequestSuccessful at its previous
                    // value.
                    _handleRequestSuccessful=((Handler)_handlers.get(index)).handleRequest((MessageContext)context);
                }
                else if (handler instanceof com.wm.lang.jaxrpc.IHandler)
                {
                    _handleRequestSuccessful= ((com.wm.lang.jaxrpc.IHandler)_handlers.get(index)).handleRequest(context);
                }


                //If the previous call on the handler was false, then add a fault, set  flag and break from loop.
                if (!_handleRequestSuccessful) {
                    // The handler service name is null unless the handler is a HandlerTemplate.
                    String svcName=getHandlerSvcName(handler, handlerSvc.handleRequest);
                    if (context instanceof MessageContext) {
                        addFaultToMessage(context, ((SOAPMessageContext) context).getResponseMessage(),svcName);
                    }
                    else if (context instanceof org.apache.axis2.context.MessageContext) {
                        addFaultToMessage(context,
                                          ((org.apache.axis2.context.MessageContext) context).getEnvelope(),
                                          svcName);

                    }
                    // Steps past the failed handler, then jumps straight to return, skipping the
                    // index++ after the try. Example: a failure at index 1 leaves index at 2, so
                    // handlers 1 and 0 are walked back.
                    index++;
                    break;
                }
            }
            return _handleRequestSuccessful;
        }
        catch (JAXRPCException jre) {
            Server.logError(jre);
            if (context instanceof MessageContext) {
                addFaultToMessage(context, ((SOAPMessageContext) context).getResponseMessage(),jre.getMessage());
            }
            else if (context instanceof org.apache.axis2.context.MessageContext) {
                addFaultToMessage(context,
                                  ((org.apache.axis2.context.MessageContext) context).getEnvelope(),
                                  jre.getMessage());
                Throwable tje = jre.getLinkedCause();
                if (tje != null) {
                    OperationContext oc =
                            ((org.apache.axis2.context.MessageContext) context).getOperationContext();
                    if (oc != null) {
                        oc.setProperty("$IS.ORIGINAL.EXCEPTION", tje);
                    }
                }
            }
            //change the flag
            _handleRequestSuccessful=false;
            // A JAXRPCException from a fabric handler is treated as a SOAP fault, so handleFault
            // will walk back; any other handler's exception blocks both the response and fault
            // walks.
            if (_handlers.get(index) instanceof JAXRPCFabricHandler) {
                _JAXRPCException = false;
                _soapFault = true;
            }
            else {
                _JAXRPCException = true;
                _soapFault = false;
            }
        } catch (SOAPFaultException sfe) {
            //change the flag
            _handleRequestSuccessful=false;
            _soapFault = true;
        }
        //Move past the failed handler so it is included when the chain is walked back.
        index++;

        // Reached only after an exception, with index moved past the handler that threw.
        return _handleRequestSuccessful;
    }

    /**
     * Implementation of <code>javax.xml.rpc.handler.HandlerChain
     * .handleResponse()</code>.
     * <p>
     * @param context <code>javax.xml.rpc.handler.MessageContext</code>
     * or Axis2 <code>MessageContext</code> instance
     * @return <code>true</code> if the <code>HandlerChain</code>
     * is processing normally; <code>false</code> if not.
     */
    public boolean handleResponse(Object context) {
        boolean success=true;
        NSWSDescriptor wsd = null;
        if (context instanceof SOAPMessageContext) {
            wsd = ((SOAPMessageContext) context).getWebServiceDescriptor();
        }

        try {
            //Walk back down the handler chain
            if (index > 0) {
                //reduce the index by one so that it can be used in loop correctly
                index--;
                for (; index >= 0; --index) {
                    // Once an exception or fault has been recorded, the loop still counts down but
                    // calls no handlers.
                    if (!_JAXRPCException && !_soapFault) {
                        Object handler = _handlers.get(index);

                        if (handler instanceof Handler) {
                            if (handler instanceof JAXRPCFabricHandler) {
                                if (wsd != null) {
                                    if (wsd.getOutboundCallbackServiceName() != null &&
                                        wsd.isInbound()) {
                                        // call the outbound callback service. It is optional.
                                        OutboundCallbackServiceHandler.invokeCallbackService(wsd.getOutboundCallbackServiceName(),
                                                                                             (MessageContext)context,
                                                                                             false);
                                    }
                                }
                            }    
                            success=((Handler)_handlers.get(index)).handleResponse((MessageContext)context);
                        }
                        else if (handler instanceof com.wm.lang.jaxrpc.IHandler) {
                            success= ((com.wm.lang.jaxrpc.IHandler)_handlers.get(index)).handleResponse(context);
                        }

                        //If something goes wrong with the current handler, set Fault message and complete.
                        if (!success) {

                            String svcName=getHandlerSvcName(handler, handlerSvc.handleResponse);
                            if (context instanceof MessageContext) {
                                addFaultToMessage(context, ((SOAPMessageContext) context).getMessage(),svcName);
                            }
                            else if (context instanceof org.apache
                                    .axis2.context.MessageContext) {
                                addFaultToMessage(context,
                                                  ((org.apache.axis2.context.MessageContext) context)
                                                  .getEnvelope(),svcName);
                            }

                            //preserve current status of index for a proper rollback of the responsehandler chain and get out
                            index--;
                            return success;

                        }
                    }
                }
            }
            return success;
        }
        catch (JAXRPCException jre) {
            Server.logError(jre);
            if (context instanceof MessageContext) {
                addFaultToMessage(context, ((SOAPMessageContext) context).getMessage(),jre.getMessage());
            }
            else if (context instanceof org.apache.axis2.context.MessageContext) {
                addFaultToMessage(context,
                                  ((org.apache.axis2.context.MessageContext) context).getEnvelope(),
                                  jre.getMessage());               
            }
            //change the flag
            success=false;
        } catch (SOAPFaultException sfe) {
            // A SOAPFaultException sets _soapFault, so a later handleFault call still walks back.
            Server.logError(sfe);
            if (context instanceof MessageContext) {
                addFaultToMessage(context, ((SOAPMessageContext) context).getMessage(),sfe.getMessage());
            }
            else if (context instanceof org.apache.axis2.context.MessageContext) {
                addFaultToMessage(context,
                                  ((org.apache.axis2.context.MessageContext) context).getEnvelope(),
                                  sfe.getMessage());                                
            }
            //change the flag
            success=false;
            _soapFault = true;

        }

        if (success) {
            // Resets only on success; after a failure index keeps its current value.
            index =0;
        }

        return success;
    }

    /**
     * Implementation of <code>javax.xml.rpc.handler.HandlerChain
     * .handleFault()</code>.
     * <p>
     * @param context <code>javax.xml.rpc.handler.MessageContext</code>
     * or Axis2 <code>MessageContext</code> instance
     * @return <code>true</code> if the <code>HandlerChain</code>
     * is processing normally; <code>false</code> if not.
     */
    public boolean handleFault(Object context) {
        boolean success=true;
        NSWSDescriptor wsd = null;
        if (context instanceof SOAPMessageContext) {
            wsd = ((SOAPMessageContext) context).getWebServiceDescriptor();
        }

        try {
            if (index > 0) {
                //reduce the index by one so that it can be used in loop correctly
                index--;
                for (; index >= 0; --index) {
                    // Handlers are called only when a SOAP fault was recorded and no
                    // JAXRPCException blocks them.
                    if (!_JAXRPCException && _soapFault) {
                        Object handler = _handlers.get(index);

                        if (handler instanceof Handler) {
                            if (handler instanceof JAXRPCFabricHandler) {
                                if (wsd != null) {
                                    if (wsd.getOutboundCallbackServiceName() != null &&
                                        !"".equals(wsd.getOutboundCallbackServiceName()) &&
                                        wsd.isInbound()) {
                                        // call the outbound callback service. It is optional.
                                        OutboundCallbackServiceHandler.invokeCallbackService(wsd.getOutboundCallbackServiceName(),
                                                                                             (MessageContext)context,
                                                                                             false);
                                    }
                                }
                            }                            
                            success=((Handler)_handlers.get(index)).handleFault((MessageContext)context);
                        }                        
                        else if (handler instanceof com.wm.lang.jaxrpc.IHandler) {
                            success= ((com.wm.lang.jaxrpc.IHandler)_handlers.get(index)).handleFault(context);
                        }

                        //If there is an error that could not be captured by the current handler then add fault
                        //and change index for rollback and get out of the loop.
                        if (!success) {
                            String svcName=getHandlerSvcName(handler, handlerSvc.handleFault);
                            if (context instanceof MessageContext) {
                                addFaultToMessage(context, ((SOAPMessageContext) context).getMessage(),svcName);
                            }
                            else if (context instanceof org.apache
                                    .axis2.context.MessageContext) {
                                addFaultToMessage(context,
                                                  ((org.apache.axis2.context.MessageContext) context)
                                                  .getEnvelope(),svcName);
                            }
                            index--;
                            break;
                        }
                    }
                }
            }
        }
        catch (JAXRPCException jre) {
            if (context instanceof MessageContext) {
                addFaultToMessage(context, ((SOAPMessageContext) context).getMessage(),jre.getMessage());
            }
            else if (context instanceof org.apache.axis2.context.MessageContext) {
                addFaultToMessage(context,
                                  ((org.apache.axis2.context.MessageContext) context).getEnvelope(),
                                  jre.getMessage());
            }
            success=false;
        }

        //Reset index so it can be used in the next request chain.
        index = 0;
        return success;
    }


    /**
     * Adds soap fault to soap header.
     *
     * @param context (MessageContext, SoapData)
     * @param detailerrormsg String error message
     *
     */
    private void addFaultToMessage(Object context, Object soapData, String detailerrormsg) {
        try {
            MessageContextType contextType = AbstractContextServices.detectMessageContext(context);
            AbstractSOAPServices abstractSOAPServices = AbstractSOAPServices.getSOAPServices(contextType);
            // Fault text goes into the given SOAP data; which form is used depends on the detected
            // context type and the inbound flag.
            abstractSOAPServices.addFaultToMessage(soapData, detailerrormsg, _isInbound);
        }
        catch (Exception e) {
            // Failures here are only logged, so the caller's handling result stands.
            JournalLogger.logError(9998,88,e.getMessage());
        }
    }

    public static HandlerType getHandlerType(Object handler) {

        HandlerType handlerType=null;

        if (handler == null)
            return handlerType;

        // Only an IHandler that is also a HandlerTemplate counts as a service handler; every other
        // non-null object is reported as a JAX-RPC handler.
        if (handler instanceof com.wm.lang.jaxrpc.IHandler && handler instanceof com.wm.app.b2b.server.jaxrpc.HandlerTemplate) {
            handlerType=HandlerType.SERVICE_HANDLER;
        }
        else {
            handlerType = HandlerType.JAXRPC_HANDLER;
        }

        return handlerType;
    }


    private String getHandlerSvcName(Object handler, handlerSvc svc) {
        String svcName=null;
        // Only HandlerTemplate handlers have service names; all others give null.
        if(handler instanceof com.wm.lang.jaxrpc.IHandler && handler instanceof com.wm.app.b2b.server.jaxrpc.HandlerTemplate) {
            switch(svc) {
                case handleRequest:
                    svcName=((com.wm.app.b2b.server.jaxrpc.HandlerTemplate)handler).getRequestServiceName();
                    break;
                case handleResponse:
                    svcName=((com.wm.app.b2b.server.jaxrpc.HandlerTemplate)handler).getResponseServiceName();
                    break;
                case handleFault:
                    svcName=((com.wm.app.b2b.server.jaxrpc.HandlerTemplate)handler).getFaultServiceName();
                    break;
            }
        }

        return svcName;
    }


    /**
     * @return the number of handlers in this chain
     */
    public int size() {
        return _handlers.size();
    }

    /**
     * @param a array to fill, as in List.toArray(Object[])
     * @return the handlers of this chain
     */
    public Object[] toArray(Object[] a) {
        return _handlers.toArray(a);
    }


    /**
     * This is an accessor method that returns a Set of header blocks that
     * at least one handler in this HandlerChain want to handle.
     *
     * @return Set of header blocks (QName) that at least one handler in this
     *         HandlerChain wants to handle.
     * @see #handleFault
     * @see #handleRequest
     * @see #handleResponse
     * @see Handler#getHeaders
     */
    public Set<QName> getHeaderQNames() {
        // A set, so a header claimed by several handlers appears once.
        Set<QName> _headerQNames = new HashSet<QName>();

        for (Object handler: _handlers) {
            QName[] hdrs = null;

            if (handler instanceof javax.xml.rpc.handler.Handler) {
                hdrs = ((javax.xml.rpc.handler.Handler)handler).getHeaders();
            }
            else if (handler instanceof com.wm.lang.jaxrpc.IHandler) {
                hdrs=((com.wm.lang.jaxrpc.IHandler) handler).getHeaders();
            }

            if (hdrs != null &&  hdrs.length > 0) {
                _headerQNames.addAll(Arrays.asList(hdrs));
            }
        }
        return _headerQNames;
    }

}//end of class
