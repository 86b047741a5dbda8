package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoderContext;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.wsdl.MEPType;
import com.wm.util.QName;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPVersion;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.util.MessageContextBuilder;

/**
 * Runs a provider web service operation for a SOAP request: the request envelope is decoded with
 * the coder of the binding's style and use into the service's input, the operation's service is
 * invoked and, for request-response operations, its output is encoded into the response envelope.
 */
public class ISAdapter {

    private final MessageContext _in;
    private final MessageContext _out;

    public ISAdapter(MessageContext inMsgContext, MessageContext outMsgContext) {
        _in = inMsgContext;
        _out = outMsgContext;
    }

    public void execute(MEPType mepType) throws AxisFault {
        SOAPEnvelope request = _in.getEnvelope();
        SOAPVersion version = request.getVersion();
        WSStackUtils.PropertyAccessor pa = new WSStackUtils.PropertyAccessor(_in);
        NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(pa);
        WSBinder binder = WSStackUtils.getWSBinder(pa);
        WSOperation operation = WSStackUtils.getWSOperation(pa);
        // A missing SOAP action becomes empty text, so the not-found message always has an
        // argument to show.
        String soapAction = _in.getSoapAction() == null ? "" : _in.getSoapAction();
        // The descriptor, binder and operation come from properties set on the request context
        // when it was dispatched. If any one is absent, no operation was matched, and the client
        // gets a sender fault naming the SOAP action.
        if (wsd == null || binder == null || operation == null) {
            ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SERVICE_NOT_FOUND, "", new Object[] { soapAction });
            throw new AxisFault(version.getSenderFaultCode(), se.getLocalizedMessage(), null);
        }
        BaseService service = Namespace.getService(operation.getServiceName());
        if (service == null) {
            ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SERVICE_NOT_FOUND, "", new Object[] { soapAction });
            throw new AxisFault(version.getSenderFaultCode(), se.getLocalizedMessage(), null);
        }
        // The envelope is read in full, attachments included, before the coder walks it. This is
        // done only when MTOM or SwA is in use and the envelope is not yet complete.
        if (!request.isComplete() && (_in.isDoingMTOM() || _in.isDoingSwA())) {
            request.buildWithAttachments();
        }

        CoderConstants.STYLE_USE styleAndUse = SoapUtil.deriveStyleAndUse(binder.getBindingStyle(), binder.getBindingUse());
        AxiomSoapCoder coder = SoapCoderFactory.createAxiomSoapCoder(styleAndUse);
        coder.setAxiomSoapCoderContext(new AxiomSoapCoderContext(wsd, WSStackUtils.getSOAPProtocol(request), true, true, false,
                WSStackUtils.getEncoding(request), false));
        // an RPC reply is wrapped in the operation's response element
        if ("rpc".equals(binder.getBindingStyle()))
            coder.getAxiomSoapCoderContext().setRootElementName(QName.create(wsd.getTargetNamespace(), operation.getOperationName() + "Response"));

        IData pipeline;
        try {
            NSRecord inputSig = operation.getWSRequest() != null && operation.getWSRequest().getWSBody() != null
                    ? operation.getWSRequest().getWSBody().getNSRecord() : null;
            pipeline = coder.decodeSOAPEnvelope(request, inputSig);
            // A decoder that returns null still leaves the service an empty pipeline to work with.
            if (pipeline == null) {
                pipeline = IDataFactory.create();
            }
        } catch (Exception e) {
            ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.INTERNAL_SERVER_ERROR, "", e,
                    new String[] { e.getMessage() });
            // A request that cannot be decoded is the sender's fault. A response that cannot be
            // encoded, further down, is a receiver fault.
            throw new AxisFault(version.getSenderFaultCode(), se.getLocalizedMessage(), e);
        }
        InvokeState state = InvokeState.getCurrentState();
        // The stateless flag is recorded only when the thread has a current invoke state.
        if (state != null) {
            state.setSOAPServiceStatelessStatus(service.isStateless());
        }

        IData output = invokeEndpointService(state, service, pipeline, _in, version);

        // Only in-out operations that have a response context get an encoded reply. Other exchange
        // patterns end once the service has run.
        if (_out != null && mepType == MEPType.MEP_URI_IN_OUT) {
            try {
                NSRecord outputSig = operation.getWSResponse() != null && operation.getWSResponse().getWSBody() != null
                        ? operation.getWSResponse().getWSBody().getNSRecord() : null;
                _out.setEnvelope(coder.encodeSOAPEnvelope(output, outputSig));
            } catch (Exception e) {
                ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.INTERNAL_SERVER_ERROR, "", e,
                        new String[] { e.getMessage() });
                throw new AxisFault(version.getReceiverFaultCode(), se.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Invokes the service with the pipeline in the current invoke state; a failure of the service
     * becomes a receiver fault.
     */
    public static IData invokeEndpointService(InvokeState state, BaseService service, IData pipeline, Object context,
                                              SOAPVersion version) throws AxisFault {
        try {
            IData out = Service.doInvoke(service.getNSName(), pipeline);
            // When the service returns no output, its input pipeline is encoded as the reply.
            return out == null ? pipeline : out;
        } catch (AxisFault af) {
            throw af;
        } catch (Exception e) {
            throw new AxisFault(version.getReceiverFaultCode(), e.getLocalizedMessage(), e);
        }
    }

    /** The message context of the fault response to a request. */
    public static MessageContext createFaultMessageContext(MessageContext inMsgContext, AxisFault fault) throws AxisFault {
        return MessageContextBuilder.createFaultMessageContext(inMsgContext, fault);
    }
}
