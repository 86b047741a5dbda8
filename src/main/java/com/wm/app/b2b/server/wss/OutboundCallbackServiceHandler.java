/*
 * Runs the outbound callback service named on a message's web service descriptor, from an Axis2
 * handler for messages where Rampart is engaged. invokeCallbackService can also be called directly
 * with either an Axis2 or a jaxrpc context. It records the callback phase, fills web service
 * invocation properties for Axis2 contexts (initializeContext), and then invokes the service with
 * the context in its pipeline. The invocation runs under a temporary InvokeState that copies the
 * caller's user, session and protocol info, and the saved state is restored afterwards. Exceptions
 * from the callback service are logged, not rethrown.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jaxrpc.HandlerTemplate;
import com.wm.app.b2b.server.jaxrpc.SOAPMessageContext;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.soap.handler.AbstractContextServices;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSOperation;
import com.wm.util.JournalLogger;
import com.wm.util.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;

public class OutboundCallbackServiceHandler extends AbstractHandler {

    @Override
    public InvocationResponse invoke(final MessageContext msgContext)
            throws AxisFault {
        
        // Without Rampart the handler does nothing. Every return path gives CONTINUE, so the
        // handler never halts the chain by its result.
        if (!msgContext.isEngaged("rampart")) {
            return InvocationResponse.CONTINUE;
        }

        // Check if Outbound Callback Service to be invoked
        NSWSDescriptor wsd = (NSWSDescriptor) msgContext.getProperty("$IS.WSD");
        // A null or empty name means no callback is configured.
        if ((wsd != null) && (wsd.getOutboundCallbackServiceName() != null)
                && (!"".equals(wsd.getOutboundCallbackServiceName()))) {
            // false selects the PRESECURITY phase.
            invokeCallbackService(wsd.getOutboundCallbackServiceName(), msgContext, false);
        }

        return InvocationResponse.CONTINUE;
    }
            
    /**
     * invokeCallbackService
     * 
     * @param svcName
     * @param msgContext MessageContext object can either be com.wm.app.b2b.server.jaxrpc.MessageContext or org.apache.axis2.context.MessageContext
     * @param isTransportPhase - flag indicate that callback service is to be invoked from transport phase or not.
     */
    public static void invokeCallbackService(String svcName, Object msgContext, boolean isTransportPhase) {

        // A null name does nothing. The phase is "TRANSPORT" when isTransportPhase is true and
        // "PRESECURITY" otherwise, and it is stored under CallbackPhase.
        if (svcName != null) {
            String callbackPhase = "PRESECURITY";
            if (isTransportPhase) {
                callbackPhase = "TRANSPORT";
            }
            // A jaxrpc context is cast to SOAPMessageContext; contexts of any other type get no
            // phase property.
            if (msgContext instanceof MessageContext) {
                ((MessageContext) msgContext).setProperty("CallbackPhase", callbackPhase);
                initializeContext((MessageContext) msgContext);                
            } else if (msgContext instanceof com.wm.app.b2b.server.jaxrpc.MessageContext) {
                ((SOAPMessageContext) msgContext).setProperty("CallbackPhase", callbackPhase);
            }
            
            // The pipeline holds only the context, under the HandlerTemplate.MESSAGECONTEXT key.
            IData data = IDataFactory.create();
            IDataCursor dataCursor = data.getCursor();
            IDataUtil.put(dataCursor, HandlerTemplate.MESSAGECONTEXT, msgContext);
            dataCursor.destroy();
            
            // Adjust the ACL check for service invocation based on the service ACL
            InvokeState savedState = InvokeState.getCurrentState();
            // A fresh InvokeState replaces the thread's state for the call. It has retry disabled
            // and MTOM cached-file cleanup turned off.
            ServerThread svr_thread = (ServerThread) Thread.currentThread();
            InvokeState newState = new InvokeState();
            svr_thread.setInvokeState(newState);
            newState.setDisableRetry(true);
            newState.setUser( savedState.getUser() );
            newState.setSession( savedState.getSession() );
            newState.setProtocolInfoIf( savedState.getProtocolInfoIf() );
            newState.setCleanUpMTOMCachedFiles(false);
            NSName callbackService = NSName.create(svcName);
            BaseService service = Namespace.getService( callbackService );
            // Access checking stays on when the service is not found. It is turned off only when
            // checkAclsInternally returns false.
            boolean isACLCheckRequired = true;
            if( service != null  ){
                isACLCheckRequired = service.checkAclsInternally();
            }
            if( !isACLCheckRequired  ){
                newState.setCheckAccess(false);
            }
            // The finally block puts the caller's saved state back even when the call fails;
            // failures are logged with the exception message only.
            try {
                Service.doInvoke(callbackService, null, data);
            } catch (Exception e){
                JournalLogger.logError(9998, 88, e.getMessage());
            } finally {
                svr_thread.setInvokeState( savedState );
            }
        }
    }
    
    /**
     * Reads the descriptor, binder and operation stored on the context under the $IS keys.
     */
    private static void initializeContext(MessageContext msgContext){
        // Populate the web service invocation properties of the Axis2 context
        NSWSDescriptor wsd = (NSWSDescriptor) msgContext.getProperty("$IS.WSD");
        WSBinder binder=(WSBinder) msgContext.getProperty("$IS.BINDER");
        WSOperation operation=(WSOperation) msgContext.getProperty("$IS.OPERATION");
        boolean inBound = false;
        // IN_FLOW and IN_FAULT_FLOW fall through to mark the message inbound; every other flow
        // stays outbound.
        switch (msgContext.getFLOW()) {
            case MessageContext.IN_FLOW:
            case MessageContext.IN_FAULT_FLOW:
                inBound = true;
            default:
                break;
        }

        String soapActionFromBinderOperation = null;
        // The SOAP action is looked up for the operation's name, so the binder must be present
        // whenever an operation is.
        if (operation != null){
            soapActionFromBinderOperation = binder.findSOAPAction(operation.getOperationName());
        }


        // Construct webServiceInvocationProperties for the message context of Axis2
        // to be processed by target webservice.
        try {
            AbstractContextServices contextService
                    = AbstractContextServices.getContextService(MessageContextType.AXIS2_MESSAGE_CONTEXT);
            contextService.populateWebServiceInvocationPropertiesInContext(msgContext, inBound, soapActionFromBinderOperation,
                    wsd, binder, operation, (QName)msgContext.getProperty("$IS.RPC.METHOD.NAME"));
            Object servicePipeline = contextService.getProperty(msgContext, "servicePipeline");
            // Sets an empty pipeline when none exists, so later reads of servicePipeline find one.
            if (servicePipeline == null) {
                contextService.setProperty(msgContext, "servicePipeline",IDataFactory.create());
            }
        } catch (ServiceException se) {
            // A ServiceException is logged, and the context keeps whatever was populated before
            // it.
            JournalLogger.logError(9998, 88, se.getMessage());
        }
    }

}
