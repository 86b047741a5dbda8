package com.wm.app.b2b.server.soap.coder;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import org.junit.jupiter.api.Test;

class SoapUtilTest {

	/** The element unwrapped from a wrapper keeps the prefix declared on the wrapper when it is placed elsewhere. */
	@Test
	void unwrappedElementKeepsTheWrappersPrefix() throws Exception {
		ElementNode wrapper = (ElementNode) new Document("<w xmlns:p=\"urn:p\"><p:order><p:id>1</p:id></p:order></w>").getDocumentElement();
		ElementNode order = SoapUtil.unwrapElement(wrapper);
		ElementNode body = (ElementNode) new Document("<body/>").getDocumentElement();
		body.addChild(order);
		assertEquals("urn:p", order.lookupNamespaceURI("p"));
	}
}
