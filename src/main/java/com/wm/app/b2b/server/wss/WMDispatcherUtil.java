/*
 * Resolves the Axis2 service and operation for an incoming SOAP message from a web service
 * descriptor in the server namespace. findService turns the request's To address into a
 * WSDServiceName and loads the matching descriptor. It stores the descriptor, its name and the
 * service name as message context properties, sets addressing properties, and then looks up the
 * AxisService by NCName. findOperation relies on those properties: it has
 * initializeContextWithBinderAndOperation find and cache a binder, endpoint and operation, then
 * maps the operation to an Axis binding operation. In the dispatch phase, a missing binder,
 * operation or binding operation becomes a sender fault that is recorded on the context and
 * thrown; other phases get null instead.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.wss.addressing.ISAddressingHelper;
import com.wm.app.b2b.server.wss.rm.ISReliableMessagingHelper;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.BinderLookupInfo;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.websvc.WSOperation;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisBindingOperation;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;

public final class WMDispatcherUtil {

	/**
	 * Attribute of the SOAP encoding namespace that marks a body element as the root, read by
	 * findOperationNameFromMsg to pick the operation element.
	 */
	private static final QName ROOT_QNAME = new QName("http://schemas.xmlsoap.org/soap/encoding/", "root");


	/**
	 * The three flags name the calling phase; they change the lookup flags passed to the binder
	 * and decide whether a failed lookup throws. Returns null at once when the context holds no
	 * descriptor.
	 */
	public static AxisOperation findOperation(AxisService axisService, MessageContext messageContext, boolean isTransportPhase, boolean isAddressingPhase, boolean isDispatchPhase) throws AxisFault {

		WSStackUtils.PropertyAccessor propertyAccessor = new WSStackUtils.PropertyAccessor(messageContext);
		NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(propertyAccessor);
		if (wsd == null) {
			return null;
		}

		// populate $IS.BINDER and $IS.OPERATION
		initializeContextWithBinderAndOperation(messageContext, axisService, isTransportPhase, isAddressingPhase, isDispatchPhase);

		// now available binder and operation are cached in the context
		WSBinder binder = WSStackUtils.getWSBinder(propertyAccessor);
		WSOperation operation = WSStackUtils.getWSOperation(propertyAccessor);

		// Set by initializeContextWithBinderAndOperation when it finds a binder, so it is null
		// whenever no binder was found.
		AxisEndpoint endpoint = (AxisEndpoint) messageContext.getProperty("endpoint");

		// Reliable messaging messages are matched on the SOAP action against the service's action
		// map, bypassing the binder; a reply action such as "CreateSequenceResponse" that has no
		// match is retried as "CreateSequence", cut at its last "Response". If neither matches,
		// the normal binder path below is used.
		if (ISReliableMessagingHelper.isReliableMessagingOpertaion(messageContext)) {
			String action = messageContext.getSoapAction();

			AxisOperation axisOperation = messageContext.getAxisService().getOperationByAction(action);

			if (axisOperation == null && action.endsWith("Response")) {
				axisOperation = messageContext.getAxisService().getOperationByAction(action.substring(0, action.lastIndexOf("Response")));
			}

			if (axisOperation != null) {
				return axisOperation;
			}
		}

		// Each fault here uses the sender fault code of the envelope's SOAP version and is stored
		// as the failure reason before it is thrown.
		if (isDispatchPhase) {
			if (binder == null) {
				ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.BINDER_NOT_FOUND, "",
						new Object[]{messageContext.getSoapAction()});
				AxisFault af = new AxisFault(messageContext.getEnvelope().getVersion().getSenderFaultCode(), se.getLocalizedMessage(), null);
				messageContext.setFailureReason(af);
				throw af;
			}
			if (operation == null) {
				ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.OPERATION_NOT_FOUND, "",
						new Object[]{messageContext.getSoapAction()});
				AxisFault af = new AxisFault(messageContext.getEnvelope().getVersion().getSenderFaultCode(), se.getLocalizedMessage(), null);
				messageContext.setFailureReason(af);
				throw af;
			}
		}

		if (endpoint != null && operation != null) {

			// If no binding operation matches the operation name, the binding's first child is
			// used instead.
			AxisBindingOperation axisBindingOperation = findBindingOperation(wsd, endpoint, operation.getOperationName());
			if (axisBindingOperation == null) {
				axisBindingOperation = endpoint.getBinding().getChildren().next();
			}

			if (axisBindingOperation != null) {
				return axisBindingOperation.getAxisOperation();
			}
		}

		// Reached when the endpoint, the operation or the binding operation could not be found.
		if (isDispatchPhase) {
			ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.BINDING_OPERATION_NOT_FOUND, "",
					new Object[]{messageContext.getTo().getAddress(), messageContext.getSoapAction()});
			AxisFault af = new AxisFault(messageContext.getEnvelope().getVersion().getSenderFaultCode(), se.getLocalizedMessage(), null);
			messageContext.setFailureReason(af);
			throw af;
		}

		return null;
	}

	/**
	 * The descriptor name comes from the To address together with the service context path.
	 * Returns null if the namespace has no such descriptor, and throws a sender fault if the Axis
	 * configuration has no service under the NCName.
	 */
	public static AxisService findService(MessageContext messageContext) throws AxisFault {
		AxisService service = null;
		if (messageContext.getTo() != null) {

			ConfigurationContext configurationContext = messageContext.getConfigurationContext();
			WSDServiceName wsdServiceName = WSDServiceName.createWSDServiceName(messageContext.getTo().getAddress(), configurationContext.getServiceContextPath());

			NSWSDescriptor wsd = Namespace.getWebServiceDescriptor(wsdServiceName.getWsdNSName());
			if (wsd == null) {
				return null;
			}

			// findOperation reads these properties back and returns null without "$IS.WSD", so
			// this method must run first.
			messageContext.setProperty("$IS.WSD", wsd);
			messageContext.setProperty("$IS.WSD.NAME", wsd.getNSName().getFullName());

			messageContext.setProperty("$IS.WSD.SERVICE.NAME", wsdServiceName);
			ISAddressingHelper.setServerSideProperty(wsdServiceName, wsd, messageContext);
			ISAddressingHelper.setAddressingVersion(messageContext, wsd);

			AxisConfiguration registry = configurationContext.getAxisConfiguration();
			service = registry.getService(wsdServiceName.getNCName());
		}

		if (service == null) {

			ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.ENDPOINT_SERVICE_NOT_FOUND, "",
					new Object[]{messageContext.getTo().getAddress()});
			AxisFault af = new AxisFault(messageContext.getEnvelope().getVersion().getSenderFaultCode(), se.getLocalizedMessage(), null);
			messageContext.setFailureReason(af);
			throw af;
		}

		return service;
	}

	/**
	 * Tries the exact QName in the descriptor's target namespace first, then scans the binding
	 * comparing local parts only, so a binding operation in another namespace still matches.
	 * Returns null if nothing matches.
	 */
	private static AxisBindingOperation findBindingOperation(NSWSDescriptor wsd, AxisEndpoint endpoint, String operationName) {

		AxisBindingOperation axisBindingOperation = (AxisBindingOperation) endpoint.getBinding().getChild(new QName(wsd.getTargetNamespace(), operationName));

		if (axisBindingOperation == null) {
			Iterator<?> axisBindingOperationIterator = endpoint.getBinding().getChildren();
			while (axisBindingOperationIterator.hasNext()) {
				axisBindingOperation = (AxisBindingOperation) axisBindingOperationIterator.next();

				if (!axisBindingOperation.getName().getLocalPart().equals(operationName)) {
					// Reset on each mismatch so that a scan ending without a match returns null
					// rather than the last element.
					axisBindingOperation = null;
				} else {
					break;
				}
			}
		}
		return axisBindingOperation;
	}

	/**
	 * Fills "$IS.BINDER", "$IS.BINDER.NAME", "endpoint", "$IS.OPERATION" and "$IS.OPERATION.NAME".
	 * A binder already in the context is reused, but the operation is identified again on every
	 * call using that phase's flags.
	 */
	private static void initializeContextWithBinderAndOperation(final MessageContext messageContext, AxisService axisService, boolean isTransportPhase, boolean isAddressingPhase, boolean isDispatchPhase) throws AxisFault {

		WSDServiceName wsdServiceName = (WSDServiceName) messageContext.getProperty("$IS.WSD.SERVICE.NAME");
		
		WSStackUtils.PropertyAccessor propertyAccessor = new WSStackUtils.PropertyAccessor(messageContext);
		NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(propertyAccessor);
		String action = messageContext.getSoapAction();
		final SOAPEnvelope envelope = messageContext.getEnvelope();

		WSBinder binder = WSStackUtils.getWSBinder(propertyAccessor);

		if (binder == null) {
			// find out binder based on the QName of the operation element below body
			BinderLookupInfo infoForBinder = new BinderLookupInfo(wsdServiceName, action, WSStackUtils.getSOAPProtocol(messageContext.getEnvelope()), true, true, true, !wsd.isInbound()) {
				@Override
				public QName getFirstElementName() {
					return findOperationNameFromMsg(envelope);
				}
			};

			binder = wsd.findBinder(infoForBinder);
			if (binder != null) {
				messageContext.setProperty("$IS.BINDER", binder);
				messageContext.setProperty("$IS.BINDER.NAME", binder.getBinderName());

				AxisEndpoint endpoint = axisService.getEndpoint(binder.getPortName());
				// Falls back to the service's default endpoint when the binder's port has none.
				if (endpoint == null) {
					endpoint = axisService.getEndpoint(axisService.getEndpointName());
				}
				messageContext.setProperty("endpoint", endpoint);
			}
		}

		boolean isAddressingEngaged = messageContext.isEngaged("addressing");
		// With no SOAP action, the transport phase with addressing engaged returns before
		// "$IS.OPERATION" is set; every other case looks up with an empty action.
		if (action == null) {
			if (isTransportPhase && isAddressingEngaged) {  //from addressing
				// let it be NULL
				return;
			} else {
				action = "";
			}
		}

		WSOperation operation = null;
		String soapProtocol = WSStackUtils.getSOAPProtocol(messageContext.getEnvelope());
		boolean inboundTransport = isTransportPhase && wsd.isInbound();
		boolean transportOrAddressing = isTransportPhase || isAddressingPhase;
		// True only for inbound descriptors, and then only for transport without addressing,
		// addressing with addressing engaged, or dispatch. For example, the transport phase with
		// addressing engaged gives false.
		boolean checkValue = (isTransportPhase && !isAddressingEngaged || isAddressingPhase && isAddressingEngaged || isDispatchPhase) && wsd.isInbound();

		BinderLookupInfo infoForOperation = new BinderLookupInfo(wsdServiceName, action, soapProtocol, inboundTransport, transportOrAddressing, checkValue, !wsd.isInbound()) {
			@Override
			public QName getFirstElementName() {
				return findOperationNameFromMsg(envelope);
			}
		};

		if (binder != null) {
			operation = binder.identify(infoForOperation);
		}
		// Stored even when null, which replaces any operation set by an earlier phase.
		messageContext.setProperty("$IS.OPERATION", operation);
		if (operation != null) {
			messageContext.setProperty("$IS.OPERATION.NAME", operation.getOperationName());
		}
	}

	/**
	 * Get the QName of the operation message from SOAP message, i.e. the first body element
	 * marked as root, or else the last element below the body.
	 *
	 * @param envelope
	 * @return QName for operation message.
	 */
	static QName findOperationNameFromMsg(SOAPEnvelope envelope) {
		if (envelope == null) {
			return null;
		}

		QName retval = null;

		SOAPBody body = envelope.getBody();

		if (body != null) {
			// examine the child elements of the Body looking for an rpc representation..
			Iterator<?> bodyElements = body.getChildElements();

			while (bodyElements.hasNext() && retval == null) {
				OMElement bodyElement = (OMElement) bodyElements.next();

				String rootValue = bodyElement.getAttributeValue(ROOT_QNAME);

				// Example: for body children A then B with no root marker, A is skipped because
				// more elements follow, and B is returned; if A carries root="true", A is returned
				// and the loop stops.
				if ((rootValue != null && (rootValue.equals("1") || rootValue.equalsIgnoreCase("true")))
						|| !bodyElements.hasNext()) { // Last element below body

					retval = bodyElement.getQName();
				}
			}
		}

		return retval;
	}
}
