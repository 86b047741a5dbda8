/*
 * Receives Axis2 messages for Integration Server services and runs them either on the calling
 * thread or on a separate ISAxisThread. receive decides which. invokeBusinessLogic then hands the
 * message to ISAdapter, to the wrapped in-out receiver when a reply context is needed, or to
 * ISResponseAdapter for asynchronous responses. Cached MTOM files are deleted after the message
 * finishes on either path.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.wss.addressing.ISAddressingHelper;
import com.wm.app.b2b.server.wss.mtomstreaming.MTOMCachedFilesManager;
import com.wm.lang.wsdl.MEPType;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.AddressingHelper;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.receivers.AbstractInOutMessageReceiver;
import org.apache.axis2.receivers.AbstractMessageReceiver;

/**
 * MessageReceiver for IS implementation.
 */
public class ISDynamicMessageReceiver extends AbstractMessageReceiver {

    /**
     * Used only for the in-out pattern, so that the Axis2 in-out base class creates the outgoing
     * message context that is passed to ISAdapter.
     */
    AbstractInOutMessageReceiver inOutMessageReceiver = null;

    public ISDynamicMessageReceiver() {
        inOutMessageReceiver = new AbstractInOutMessageReceiver() {

            public void invokeBusinessLogic(MessageContext inMsgContext, MessageContext outMsgContext) throws AxisFault {
                new ISAdapter(inMsgContext, outMsgContext).execute(WSStackUtils.getMEPType(inMsgContext));
            }
        };
    }

    /**
     * Invokes the IS service.
     */
    protected void invokeBusinessLogic(MessageContext inMsgContext) throws AxisFault {
        try {
            MEPType mepType = WSStackUtils.getMEPType(inMsgContext);

            if (!ISAddressingHelper.isHandlingAsynchronousResponse(inMsgContext)) {
                if (mepType == MEPType.MEP_URI_IN_OUT) {
                    inOutMessageReceiver.invokeBusinessLogic(inMsgContext);
                } else {
                    new ISAdapter(inMsgContext, null).execute(mepType);
                }
            } else {
                new ISResponseAdapter(inMsgContext).execute(mepType);
            }
        } catch (AxisFault af) {
            // Asynchronous responses get no fault message context. For other messages the fault
            // message context is attached to the fault before the fault is rethrown.
            if (!ISAddressingHelper.isHandlingAsynchronousResponse(inMsgContext)) {
                // Set fault message in MessageContext
                WSStackUtils.setFaultMessageContext(af, ISAdapter.createFaultMessageContext(inMsgContext, af));
            }
            throw af;
        }
    }

    @Override
    public void receive(MessageContext inMsgContext) throws AxisFault {

        // Work goes to a background thread when replies and faults are both redirected, when a
        // robust in-only fault is redirected, for in-only messages, or when an asynchronous
        // response is being handled. Otherwise it runs here.
        if ((AddressingHelper.isReplyRedirected(inMsgContext) &&
                AddressingHelper.isFaultRedirected(inMsgContext)) ||
                (WSStackUtils.getMEPType(inMsgContext) == MEPType.MEP_URI_ROBUST_IN_ONLY &&
                        AddressingHelper.isFaultRedirected(inMsgContext)) ||
                (WSStackUtils.getMEPType(inMsgContext) == MEPType.MEP_URI_IN_ONLY) ||
                ISAddressingHelper.isHandlingAsynchronousResponse(inMsgContext)) {

            // The envelope is fully built before the thread starts, with attachments when MTOM or
            // SwA is in use, so the worker does not read from the incoming stream after this call
            // returns.
            if (inMsgContext.getEnvelope() != null
                    && (inMsgContext.getEnvelope().getBuilder() == null ||
                    (!inMsgContext.getEnvelope().getBuilder().isCompleted()))) {
                if (inMsgContext.isDoingMTOM() || inMsgContext.isDoingSwA()) {
                    inMsgContext.getEnvelope().buildWithAttachments();
                } else {
                    inMsgContext.getEnvelope().build();
                }
            }
            new ISDynamicMessageReceiverThread(new AsyncMessageReceiverWorker(inMsgContext)).start();
        } else {
            try {
                super.receive(inMsgContext);
            } finally {
                MTOMCachedFilesManager.current().deleteCachedFiles(true);
            }
        }
    }

    private class ISDynamicMessageReceiverThread extends ISAxisThread {
        public ISDynamicMessageReceiverThread(AsyncMessageReceiverWorker messageReceiverWorker) {
            super(messageReceiverWorker);
        }

        @Override
        protected void execute() throws Exception {
            try{
                super.execute();
            }finally {
                MTOMCachedFilesManager.current().deleteCachedFiles(true);
            }
        }
    }
}
