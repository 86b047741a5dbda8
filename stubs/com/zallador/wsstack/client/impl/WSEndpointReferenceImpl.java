package com.zallador.wsstack.client.impl;

import com.zallador.wsstack.client.api.IWSEndpointReference;

import java.util.ArrayList;
import java.util.List;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.addressing.EndpointReference;

/**
 * Stand-in for the web-service stack's endpoint reference: hands on to an Axis2
 * EndpointReference.
 */
public class WSEndpointReferenceImpl implements IWSEndpointReference {

	private final EndpointReference epr;

	public WSEndpointReferenceImpl() {
		this.epr = new EndpointReference((String) null);
	}

	public WSEndpointReferenceImpl(String address) {
		this.epr = new EndpointReference(address);
	}

	public WSEndpointReferenceImpl(EndpointReference epr) {
		this.epr = epr;
	}

	protected EndpointReference getInternalEndpointReference() {
		return epr;
	}

	public String getAddress() {
		return epr.getAddress();
	}

	public void setAddress(String address) {
		epr.setAddress(address);
	}

	public void addAttribute(OMAttribute attribute) {
		epr.addAttribute(attribute);
	}

	public void setAddressAttributes(List<OMAttribute> attributes) {
		epr.setAddressAttributes(attributes == null ? null : new ArrayList<OMAttribute>(attributes));
	}

	public void addReferenceParameter(OMElement referenceParameter) {
		epr.addReferenceParameter(referenceParameter);
	}

	public void addMetaData(OMElement metadata) {
		epr.addMetaData(metadata);
	}

	public void setMetadataAttributes(List<OMAttribute> attributes) {
		epr.setMetadataAttributes(attributes == null ? null : new ArrayList<OMAttribute>(attributes));
	}

	public void addExtensibleElement(OMElement element) {
		epr.addExtensibleElement(element);
	}

	public String toString() {
		return epr.toString();
	}
}
