/*
 * An Axis2 handler that enforces access control on web service descriptor invocations when the
 * authorization module is engaged on the message. The public invoke finds the descriptor through
 * the context's properties and decides whether the current flow needs a check. The protected
 * invoke then checks the descriptor's ACL and, unless the message is a reliable messaging
 * operation, the ACLs of the handler chain. A failure surfaces as an AxisFault carrying a sender
 * fault code. Before that fault is rethrown, the context gets the "$IS.ACCESS.DENIED" property and
 * the current InvokeState records the failed authentication.
 */
package com.wm.app.b2b.server.wss.auth;

import com.zallador.wsstack.adapter.api.AdapterContext;
import com.zallador.wsstack.adapter.api.AdapterContextException;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.server.wss.addressing.ISAddressingHelper;
import com.wm.app.b2b.server.wss.rm.ISReliableMessagingHelper;
import com.wm.app.b2b.ws.util.WSACLUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;

public class AuthorizationHandler extends AbstractHandler
{    
    public AuthorizationHandler()
    {
        super();
    }

    /**
     * Performs the authorization checks when the AuthorizationModule is
     * engaged and the message is in a flow that needs to be checked.
     */
    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault
    {
        // CONTINUE is the default, so messages without the module, without a descriptor, or on an
        // unchecked flow pass through untouched.
        InvocationResponse retval = InvocationResponse.CONTINUE;
        
        if(msgContext.isEngaged(AuthorizationModule.moduleName))
        {
            NSWSDescriptor desc = WSStackUtils.getNSWSDescriptor(new WSStackUtils.PropertyAccessor(msgContext));
            // Without a descriptor there is nothing to authorize against, so processing continues
            // with no check.
            if (desc == null)
                return retval; 
        
            try
            {
                // Outbound descriptors are checked on the out flow, or when the context carries
                // the asynchronous-response flag. Inbound descriptors are checked on the in flow
                // and the in-fault flow. For example, the out flow of an inbound descriptor is not
                // checked.
                if ((!desc.isInbound() && 
                        (msgContext.getFLOW() == MessageContext.OUT_FLOW ||                            
                           ISAddressingHelper.isHandlingAsynchronousResponse(msgContext)))
                        || 
                        (desc.isInbound() && 
                          (msgContext.getFLOW() == MessageContext.IN_FLOW
                            || msgContext.getFLOW() == MessageContext.IN_FAULT_FLOW ))){
                    
                        retval = invoke(msgContext, desc);
                }                                                   
            }
            catch(AxisFault af)
            {
                // set a flag here to say access was denied.  This allows
                // the error handler to know that the user doesn't have permission.
                setAccessDenied(msgContext);
                // The invoke state may be null when none is bound to the current thread, so it is
                // marked only when present.
                InvokeState invokeState = InvokeState.getCurrentState();
            
                if (invokeState != null)
                {
                    invokeState.setAuthFailedOnSession();
                }
                
                // The fault is rethrown after marking, so Axis2 stops the flow and the error
                // handler can consult wasAccessDenied.
                throw af;
            }
        }
        
        return retval;
    }
    
    /**
     * Returns CONTINUE only after every check passes, and throws an AxisFault otherwise. It is
     * called only from the public invoke, which supplies a non-null descriptor.
     */
    protected InvocationResponse invoke(MessageContext msgContext, NSWSDescriptor desc) throws AxisFault
    {
        InvocationResponse retval = InvocationResponse.ABORT;      
        
        //Authorize 
        boolean allowed = true;    

        // Inbound descriptors and asynchronous responses are checked as top level invocations
        boolean isTopLevel = desc.isInbound() || 
                             (!desc.isInbound() && ISAddressingHelper.isHandlingAsynchronousResponse(msgContext));
        
        // The check goes through the overridable isAuthorized. isTopLevel is true for inbound
        // descriptors and for asynchronous responses, and false for ordinary outbound calls.
        allowed = isAuthorized(desc.getNSName().getFullName(), isTopLevel);
        
        if (!allowed) 
        {
           // The AccessException is built only to supply the localized message and the cause of
           // the fault; it is never thrown itself.
           AccessException ae = new AccessException(SOAPExceptionBundle.class, SOAPExceptionBundle.WSD_ACCESS_DENIED, "", desc.getNSName().getFullName());
           throw new AxisFault(msgContext.getEnvelope().getVersion().getSenderFaultCode(), ae.getLocalizedMessage(), ae);
        }
        
        // Reliable messaging operations skip the handler chain check and go straight to clearing
        // the service's own ACL check.
        if (!ISReliableMessagingHelper.isReliableMessagingOpertaion(msgContext)) {
            //check access on handler chain
            StringBuffer svcNameAclCheckFailed = new StringBuffer();
            // When the check fails, the buffer is filled with the name of the service whose ACL
            // failed, and the fault message then uses that name.
            allowed = WSACLUtil.isHandlerChainAuthorized(desc, svcNameAclCheckFailed, msgContext);
            
            if (!allowed)
            {
              AccessException ae = new AccessException(SOAPExceptionBundle.class, SOAPExceptionBundle.SERVICE_HANDLER_ACCESS_DENIED, "", svcNameAclCheckFailed.toString());
              throw new AxisFault(msgContext.getEnvelope().getVersion().getSenderFaultCode(), ae.getLocalizedMessage(), ae);
            }
        }
        
        // Reached only when every check passed, so telling the state to skip its own check does
        // not bypass anything.
        InvokeState state = InvokeState.getCurrentState();        
        
        // Tell the Service that an ACL check has already been performed so that the Service doesn't
        // perform the ACL check again.
        if (state != null)
            state.setCheckAccess(false);
         
        retval = InvocationResponse.CONTINUE;
                     
        return retval;
    }
    
    protected NSWSDescriptor getWSD(NSName node)
    {        
        return Namespace.getWebServiceDescriptor(node);
    }
       
    protected BaseService getService(String serviceName)
    {        
        return Namespace.getService(NSName.create(serviceName));
    }   
   
    protected boolean doExecuteAclCheck(String name)
    {
    	return WSACLUtil.doExecuteAclCheck(name);
    }
    
    /**
     * Public delegate to WSACLUtil. Because the protected invoke calls it, a subclass that
     * overrides it changes how the descriptor check is decided.
     */
    public boolean isAuthorized(String name, boolean isTopLevel)
    {
    	return WSACLUtil.isAuthorized(name, isTopLevel);
	}  
     
    /**
     * Only the presence of the property matters, since wasAccessDenied tests for non-null and not
     * for the value "true".
     */
    public static void setAccessDenied(MessageContext ctx)
    {
        ctx.setProperty("$IS.ACCESS.DENIED", "true");
    }

    public static boolean wasAccessDenied(MessageContext ctx) 
    {
        if (ctx.getProperty("$IS.ACCESS.DENIED") != null)
            return true;
        
        return false;
    }
    
    /**
     * The AdapterContext variant swallows AdapterContextException, so marking access as denied
     * never raises an error for its caller.
     */
    public static void setAccessDenied(AdapterContext in)
    {
        try
        {
            in.setProperty("$IS.ACCESS.DENIED", "true");
        }
        catch(AdapterContextException ace)
        {
            // no-op
        }
    }
}
