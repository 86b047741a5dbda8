package com.zallador.wsstack.client.api;

import java.util.List;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;

/**
 * Stand-in for the web-service stack's WS-Addressing endpoint reference, over the Axis2
 * endpoint reference.
 */
public interface IWSEndpointReference {

	String getAddress();

	void setAddress(String address);

	void addAttribute(OMAttribute attribute);

	void setAddressAttributes(List<OMAttribute> attributes);

	void addReferenceParameter(OMElement referenceParameter);

	void addMetaData(OMElement metadata);

	void setMetadataAttributes(List<OMAttribute> attributes);

	void addExtensibleElement(OMElement element);
}
