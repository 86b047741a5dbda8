package com.zallador.wsstack.client.impl;

import com.zallador.wsstack.client.api.IWSEndpointReference;
import com.zallador.wsstack.client.api.IWSOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.Header;

/**
 * Stand-in for the web-service stack's client options: Axis2 client Options themselves,
 * layered over the given options (what is not set here is read from them).
 */
public class WSOptionsImpl extends Options implements IWSOptions {

	public WSOptionsImpl() {
		super();
	}

	public WSOptionsImpl(Options parent) {
		super(parent);
	}

	private static EndpointReference toAxis(IWSEndpointReference epr) {
		if (epr == null) {
			return null;
		}
		if (epr instanceof WSEndpointReferenceImpl) {
			return ((WSEndpointReferenceImpl) epr).getInternalEndpointReference();
		}
		return new EndpointReference(epr.getAddress());
	}

	public IWSEndpointReference getToEPR() {
		EndpointReference to = getTo();
		return to == null ? null : new WSEndpointReferenceImpl(to);
	}

	public void setTo(IWSEndpointReference to) {
		setTo(toAxis(to));
	}

	public void setFrom(IWSEndpointReference from) {
		setFrom(toAxis(from));
	}

	public void setReplyTo(IWSEndpointReference replyTo) {
		setReplyTo(toAxis(replyTo));
	}

	public void setFaultTo(IWSEndpointReference faultTo) {
		setFaultTo(toAxis(faultTo));
	}

	@SuppressWarnings("unchecked")
	public void setHttpHeader(String name, String value) {
		Object current = getProperty(HTTPConstants.HTTP_HEADERS);
		List<Object> headers = new ArrayList<Object>();
		if (current instanceof List) {
			headers.addAll((List<Object>) current);
		}
		headers.add(new Header(name, value));
		setProperty(HTTPConstants.HTTP_HEADERS, headers);
	}

	public void setTimeoutMs(long timeout) {
		setTimeOutInMilliSeconds(timeout);
	}
}
