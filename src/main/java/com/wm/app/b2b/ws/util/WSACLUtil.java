/*
 * Decides whether the current user may run the services tied to a web service descriptor's handler
 * chain, and checks single service names against their ACLs. isHandlerChainAuthorized uses the
 * descriptor's direction, its compatibility mode, the message flow and the exchange pattern to
 * choose which of each handler's request, response and fault services to check. It then calls
 * isAuthorized for each non-null name. isAuthorized decides from the namespace node whether a
 * check applies, runs it through doExecuteAclCheck and writes a journal error when access is
 * refused.
 */
package com.wm.app.b2b.ws.util;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.jaxrpc.HandlerTemplate;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.server.wss.addressing.ISAddressingHelper;
import com.wm.lang.jaxrpc.IHandler;
import com.wm.lang.jaxrpc.JAXHandlerRegistry;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSHandler;
import com.wm.lang.wsdl.MEPType;
import com.wm.util.JournalLogger;

import org.apache.axis2.addressing.AddressingHelper;
import org.apache.axis2.context.MessageContext;

public final class WSACLUtil {

    
    /**
     * Returns false for a null descriptor and true when the descriptor has no handlers; the true
     * case returns early and leaves svcNameAclCheckFailed untouched. Otherwise it stops at the
     * first refused service, and the buffer receives the last name read, which is the refused one
     * when the result is false.
     */
    public static boolean isHandlerChainAuthorized(NSWSDescriptor wsd, StringBuffer svcNameAclCheckFailed, MessageContext msgContext) {
        if (wsd == null) {
            return false;
        }

        // With no message context the exchange is taken as in-out, so for an inbound descriptor
        // the response and fault services are still checked.
        MEPType mepType = MEPType.MEP_URI_IN_OUT;
        if (msgContext == null) {
            // no message context: treat the operation as in-out
        }else{
            mepType = WSStackUtils.getMEPType(msgContext);
        }

        boolean allowed = true;

        WSHandler[] handlers = wsd.getHandlers();
        String svcName = null;
        if (handlers == null) {
            return true;
        } else {
            boolean checkRequestHandlerSvcACL = false;
            // Request handler services are checked for inbound descriptors; for outbound ones only
            // in compatibility mode or on the out flow.
            if (wsd.isInbound()) {	// req resp and oneway ops
                checkRequestHandlerSvcACL = true;
            }else{
                // consumer scenario
                // Out
                if(wsd.isCompatibilityModeEnabled() || msgContext.getFLOW() == MessageContext.OUT_FLOW){
                    checkRequestHandlerSvcACL = true;
                }
            }

            boolean checkRespHandlerSvcACL = false;
            // Inbound: response services are skipped only for an in-only exchange outside
            // compatibility mode. Outbound: checked in compatibility mode, on an out flow that
            // allows both synchronous replies and faults, or while handling an asynchronous
            // response.
            if (wsd.isInbound()) {
                if(wsd.isCompatibilityModeEnabled() || (! MEPType.MEP_URI_IN_ONLY.equals(mepType))){
                    checkRespHandlerSvcACL = true;
                }
            }else{
                // Consumer scenario
                // In
                if(wsd.isCompatibilityModeEnabled()){
                    checkRespHandlerSvcACL = true;
                }else{
                    if(msgContext.getFLOW() == MessageContext.OUT_FLOW
                            && AddressingHelper.isSyncReplyAllowed(msgContext)
                            && AddressingHelper.isSyncFaultAllowed(msgContext)){
                        checkRespHandlerSvcACL = true;
                    } else if (ISAddressingHelper.isHandlingAsynchronousResponse(msgContext)) {
                        checkRespHandlerSvcACL = true;
                    }
                }
            }

            //Service associated with fault handler has similar restrictions as response handler.
            boolean checkFaultHandlerSvcACL = checkRespHandlerSvcACL;
            for (WSHandler handler : handlers) { 
                // Looks up the handler registered under this name for the same direction; a
                // handler that is not both an IHandler and a HandlerTemplate is skipped and adds
                // no check.
                Object jaxHandler = JAXHandlerRegistry.current().find(handler.getName(), wsd.isInbound());
                if (jaxHandler instanceof IHandler  && jaxHandler instanceof HandlerTemplate) {
                    HandlerTemplate handlerTemplate = (HandlerTemplate)jaxHandler;
                    if (checkRequestHandlerSvcACL) {
                        svcName = handlerTemplate.getRequestServiceName();
                        // Passing false lets the service's own checkAclsInternally setting decide
                        // whether the ACL is checked at all.
                        if (svcName != null && (!isAuthorized(svcName, false))) {
                            allowed = false;
                            break;
                        }
                    }
                    if (checkRespHandlerSvcACL) {
                        svcName = handlerTemplate.getResponseServiceName();
                        if (svcName != null && (!isAuthorized(svcName, false))) {
                            allowed = false;
                            break;
                        }
                    }
                    if (checkFaultHandlerSvcACL) {
                        svcName = handlerTemplate.getFaultServiceName();
                        if (svcName != null && (!isAuthorized(svcName, false))) {
                            allowed = false;
                            break;
                        }
                    }
                }
            }
        }
        if (svcNameAclCheckFailed != null) {
            // Cleared first so the caller sees only this call's service name. A null svcName is
            // appended as the text "null".
            svcNameAclCheckFailed.setLength(0);
            svcNameAclCheckFailed.append(svcName);
        }
        return allowed;
    }

    /**
     * A top-level name is always checked. Otherwise a check runs only for a service or descriptor
     * that checks ACLs internally; a name not found in the namespace passes. For example, a name
     * with no node sets doAclCheck to false and returns true without logging.
     */
    public static boolean isAuthorized(String name, boolean isTopLevel) {

        boolean retval = true;
        boolean doAclCheck = true;
        if (!isTopLevel) {
            NSNode node = Namespace.current().getNode(name);
            if (node != null && node.getNodeTypeObj().equals(NSService.TYPE)) {
                doAclCheck = ((BaseService) node).checkAclsInternally();
            } else if (node != null
                    && node.getNodeTypeObj().equals(NSWSDescriptor.TYPE)) {
                doAclCheck = ((NSWSDescriptor) node).checkAclsInternally();
            } else {
                //node not found or neither a service nor a descriptor: no check
                doAclCheck = false;
            }
        }
        if (doAclCheck) {
            retval = doExecuteAclCheck(name);
        }
        if (!retval) {
            // Refusals are journaled with the current user's source name and the refused service
            // name.
            JournalLogger.logError(1,
                    7, InvokeState
                            .getCurrentUser().getSourceName(), name);
        }
        return retval;
    }
    
    
    /**
     * Single point where the ACL is evaluated, through ACLManager.executeAcl.
     */
    public static boolean doExecuteAclCheck(String name) {
        return ACLManager.executeAcl(name);
    }
    
    
    
}
