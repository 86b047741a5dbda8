package com.wm.app.b2b.server.saaj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Map;
import javax.xml.namespace.QName;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import com.wm.app.b2b.server.InvokeState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A SOAP message built, written and read back through the server's own SAAJ factory. */
class SOAPMessageTest {

	@BeforeAll
	static void requestThread() {
		new InvokeState(); // SOAP runs on a request thread that holds an invoke state
	}

	@Test
	void messageBuiltWrittenAndParsedBack() throws Exception {
		javax.xml.soap.MessageFactory mf = MessageFactory.newInstance();
		javax.xml.soap.SOAPMessage msg = mf.createMessage();
		assertTrue(msg instanceof SOAPMessage);
		SOAPBodyElement op = msg.getSOAPBody().addBodyElement(new QName("urn:orders", "placeOrder", "o"));
		op.addChildElement("item").addTextNode("pen & ink");
		op.addChildElement("qty").addTextNode("3");
		msg.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		String xml = out.toString("UTF-8");
		assertTrue(xml.contains("http://schemas.xmlsoap.org/soap/envelope/"), xml);
		assertTrue(xml.contains("pen &amp; ink"), xml);

		MimeHeaders mh = new MimeHeaders();
		mh.addHeader("Content-Type", "text/xml; charset=UTF-8");
		javax.xml.soap.SOAPMessage back = mf.createMessage(mh, new ByteArrayInputStream(out.toByteArray()));
		SOAPBody body = back.getSOAPBody();
		SOAPElement got = first(body.getChildElements());
		assertEquals("placeOrder", got.getElementName().getLocalName());
		assertEquals("urn:orders", got.getElementName().getURI());
		Iterator<?> kids = got.getChildElements();
		SOAPElement item = first(kids);
		assertEquals("item", item.getElementName().getLocalName());
		assertEquals("pen & ink", item.getValue());
		assertEquals("3", first(kids).getValue());
	}

	/** A message with an attachment, written, then given another envelope: the new one is written. */
	@Test
	void envelopeReplacedAfterAWriteIsWrittenWithTheAttachment() throws Exception {
		javax.xml.soap.SOAPMessage msg = MessageFactory.newInstance().createMessage();
		msg.getSOAPBody().addBodyElement(new QName("urn:orders", "placeOrder", "o"));
		msg.addAttachmentPart(msg.createAttachmentPart("order note", "text/plain"));
		msg.writeTo(new ByteArrayOutputStream());
		((com.wm.app.b2b.server.SOAPMessage) msg).setValue("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<SOAP-ENV:Body><o:cancelOrder xmlns:o=\"urn:orders\"/></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		String written = out.toString("UTF-8");
		assertTrue(written.contains("cancelOrder") && !written.contains("placeOrder") && written.contains("order note"), written);
	}

	@Test
	void attachmentContentThatFailsToReadIsRefused() throws Exception {
		javax.xml.soap.AttachmentPart part = MessageFactory.newInstance().createMessage().createAttachmentPart();
		java.io.InputStream broken = new java.io.SequenceInputStream(new ByteArrayInputStream("order".getBytes()), new java.io.InputStream() {
			public int read() throws java.io.IOException {
				throw new java.io.IOException("connection reset");
			}
		});
		assertThrows(javax.xml.soap.SOAPException.class, () -> part.setRawContent(broken, "text/plain"));
	}

	@Test
	void headerElementNamedByAQNameOnSoap12() throws Exception {
		javax.xml.soap.SOAPMessage msg = MessageFactory.newInstance("SOAP 1.2 Protocol").createMessage();
		msg.getSOAPHeader().addHeaderElement(new QName("urn:orders", "trace", "o")).addTextNode("t-1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		String xml = out.toString("UTF-8");
		assertTrue(xml.contains("<o:trace xmlns:o=\"urn:orders\">t-1</o:trace>"), xml);
	}

	@Test
	void faultIsWrittenInTheEnvelopeAndABrokenEnvelopeRefused() throws Exception {
		javax.xml.soap.MessageFactory mf = MessageFactory.newInstance();
		javax.xml.soap.SOAPMessage msg = mf.createMessage();
		javax.xml.soap.SOAPFault fault = msg.getSOAPBody().addFault(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server"), "no stock");
		fault.addDetail().addDetailEntry(new QName("urn:orders", "reason", "o")).addTextNode("sold out");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		String xml = out.toString("UTF-8");
		assertTrue(xml.contains("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>no stock</faultstring>"), xml);
		assertTrue(xml.contains("<o:reason xmlns:o=\"urn:orders\">sold out</o:reason>"), xml);
		MimeHeaders mh = new MimeHeaders();
		mh.addHeader("Content-Type", "text/xml");
		javax.xml.soap.SOAPBody body = mf.createMessage(mh, new ByteArrayInputStream(out.toByteArray())).getSOAPBody();
		assertTrue(body.hasFault());
		javax.xml.soap.SOAPFault read = body.getFault();
		assertEquals("SOAP-ENV:Server", read.getFaultCode());
		assertEquals("no stock", read.getFaultString());
		javax.xml.soap.DetailEntry entry = read.getDetail().getDetailEntries().next();
		assertEquals("urn:orders", entry.getElementName().getURI());
		assertEquals("sold out", entry.getValue());

		byte[] notSoap = "<a><b>1</b></a>".getBytes("UTF-8");
		assertThrows(javax.xml.soap.SOAPException.class, () -> mf.createMessage(mh, new ByteArrayInputStream(notSoap)).getSOAPBody());
	}

	/** addFault(Name, text) then writeTo: the fault holds its code and string on SOAP 1.1 and 1.2. */
	@Test
	void faultAddedByNameIsWrittenWithItsCodeAndString() throws Exception {
		String[][] cases = { { "SOAP 1.1 Protocol", "http://schemas.xmlsoap.org/soap/envelope/", "Server" },
				{ "SOAP 1.2 Protocol", "http://www.w3.org/2003/05/soap-envelope", "Receiver" } };
		for (String[] c : cases) {
			javax.xml.soap.SOAPMessage msg = MessageFactory.newInstance(c[0]).createMessage();
			msg.getSOAPBody().addFault(Name.create(c[2], "SOAP-ENV", c[1]), "no stock");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			msg.writeTo(out);
			String xml = out.toString("UTF-8");
			assertTrue(xml.contains(">SOAP-ENV:" + c[2] + "<"), xml);
			assertTrue(xml.contains(">no stock<"), xml);
		}
	}

	@Test
	void soap12FaultReadFromBytesGivesItsCodeAndString() throws Exception {
		String xml = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body><env:Fault>"
				+ "<env:Code><env:Value>env:Receiver</env:Value></env:Code>"
				+ "<env:Reason><env:Text xml:lang=\"en\">no stock</env:Text></env:Reason></env:Fault></env:Body></env:Envelope>";
		javax.xml.soap.SOAPFault fault = soap12Fault(xml.getBytes("UTF-8"));
		assertEquals("env:Receiver", fault.getFaultCode());
		assertEquals("no stock", fault.getFaultString());
	}

	/** SOAP 1.2 reason texts of a fault added and of the same fault read back. */
	@Test
	void soap12FaultReasonTextsPerLocale() throws Exception {
		javax.xml.soap.SOAPMessage msg = MessageFactory.newInstance("SOAP 1.2 Protocol").createMessage();
		javax.xml.soap.SOAPFault fault = msg.getSOAPBody().addFault(new QName("http://www.w3.org/2003/05/soap-envelope", "Receiver"), "x");
		fault.setFaultString("no stock", java.util.Locale.ENGLISH);
		fault.addFaultReasonText("leer", java.util.Locale.GERMAN);
		fault.addFaultReasonText("kein Lager", java.util.Locale.GERMAN);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		javax.xml.soap.SOAPFault read = soap12Fault(out.toByteArray());
		for (javax.xml.soap.SOAPFault f : new javax.xml.soap.SOAPFault[] { fault, read }) {
			assertEquals(java.util.Arrays.asList("no stock", "kein Lager"), list(f.getFaultReasonTexts()));
			assertEquals(java.util.Arrays.asList(java.util.Locale.ENGLISH, java.util.Locale.GERMAN), list(f.getFaultReasonLocales()));
			assertEquals("kein Lager", f.getFaultReasonText(java.util.Locale.GERMAN));
		}
	}

	/** A SOAP 1.2 detail is written in the envelope namespace, as another parser reads it. */
	@Test
	void soap12DetailWrittenInTheEnvelopeNamespace() throws Exception {
		javax.xml.soap.SOAPMessage msg = MessageFactory.newInstance("SOAP 1.2 Protocol").createMessage();
		javax.xml.soap.SOAPFault fault = msg.getSOAPBody().addFault(new QName("http://www.w3.org/2003/05/soap-envelope", "Receiver"), "no stock");
		fault.addDetail().addDetailEntry(new QName("urn:orders", "reason", "o")).addTextNode("sold out");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
		org.w3c.dom.NodeList details = doc.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Detail");
		assertEquals(1, details.getLength(), out.toString("UTF-8"));
		assertEquals("sold out", details.item(0).getTextContent());
	}

	/** A subcode's prefix is declared on its Value element: appended, and read back from bytes. */
	@Test
	void soap12SubcodeKeepsTheNamespaceDeclaredOnItsValue() throws Exception {
		javax.xml.soap.SOAPMessage msg = MessageFactory.newInstance("SOAP 1.2 Protocol").createMessage();
		javax.xml.soap.SOAPFault fault = msg.getSOAPBody().addFault(new QName("http://www.w3.org/2003/05/soap-envelope", "Receiver"), "busy");
		fault.appendFaultSubcode(new QName("urn:m", "Busy", "m"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		javax.xml.soap.SOAPFault read = soap12Fault(out.toByteArray());
		for (javax.xml.soap.SOAPFault f : new javax.xml.soap.SOAPFault[] { fault, read }) {
			assertEquals(java.util.Arrays.asList(new QName("urn:m", "Busy")), list(f.getFaultSubcodes()));
		}
	}

	/** A fault whose code's prefix is declared on the Fault element itself, read from bytes on SOAP 1.1 and 1.2. */
	@Test
	void faultCodePrefixDeclaredOnTheFaultIsResolved() throws Exception {
		String xml = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault xmlns:p=\"urn:x\">"
				+ "<faultcode>p:Server</faultcode><faultstring>down</faultstring></s:Fault></s:Body></s:Envelope>";
		MimeHeaders mh = new MimeHeaders();
		mh.addHeader("Content-Type", "text/xml");
		javax.xml.soap.SOAPFault fault = MessageFactory.newInstance().createMessage(mh, new ByteArrayInputStream(xml.getBytes("UTF-8"))).getSOAPBody().getFault();
		assertEquals(new QName("urn:x", "Server"), fault.getFaultCodeAsQName());
		String xml12 = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body><env:Fault xmlns:p=\"urn:x\">"
				+ "<env:Code><env:Value>p:Receiver</env:Value></env:Code>"
				+ "<env:Reason><env:Text xml:lang=\"en\">down</env:Text></env:Reason></env:Fault></env:Body></env:Envelope>";
		assertEquals(new QName("urn:x", "Receiver"), soap12Fault(xml12.getBytes("UTF-8")).getFaultCodeAsQName());
	}

	/** A message written over several lines keeps its header and body entries when read. */
	@Test
	void indentedMessageKeepsItsHeaderAndBodyEntries() throws Exception {
		String xml = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n <SOAP-ENV:Header>\n"
				+ "  <o:trace xmlns:o=\"urn:orders\">t-1</o:trace>\n </SOAP-ENV:Header>\n <SOAP-ENV:Body>\n"
				+ "  <o:placeOrder xmlns:o=\"urn:orders\"/>\n </SOAP-ENV:Body>\n</SOAP-ENV:Envelope>";
		MimeHeaders mh = new MimeHeaders();
		mh.addHeader("Content-Type", "text/xml");
		javax.xml.soap.SOAPMessage msg = MessageFactory.newInstance().createMessage(mh, new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals("t-1", first(msg.getSOAPHeader().getChildElements()).getValue());
		assertEquals("placeOrder", first(msg.getSOAPBody().getChildElements()).getElementName().getLocalName());
	}

	/** An entry whose text comes before its child elements is added whole to the header and to the body. */
	@Test
	void entryWithLeadingTextIsAddedWhole() throws Exception {
		com.wm.app.b2b.server.SOAPMessage msg = (com.wm.app.b2b.server.SOAPMessage) MessageFactory.newInstance().createMessage();
		String entry = "<o:note xmlns:o=\"urn:orders\">rush <o:by>today</o:by></o:note>";
		msg.addHeaderElement(new com.wm.lang.xml.Document(entry));
		msg.addBodyElement(new com.wm.lang.xml.Document(entry));
		String xml = msg.toString();
		assertTrue(xml.contains("<SOAP-ENV:Header>" + entry + "</SOAP-ENV:Header>"), xml);
		assertTrue(xml.contains("<SOAP-ENV:Body>" + entry + "</SOAP-ENV:Body>"), xml);
	}

	/** A child added by local name and a declared prefix is in that prefix's namespace. */
	@Test
	void childAddedByPrefixIsInItsNamespace() throws Exception {
		javax.xml.soap.SOAPMessage msg = MessageFactory.newInstance().createMessage();
		SOAPBodyElement op = msg.getSOAPBody().addBodyElement(new QName("urn:orders", "placeOrder", "o"));
		op.addChildElement("item", "o");
		assertTrue(list(op.getNamespacePrefixes()).contains("o"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		assertTrue(out.toString("UTF-8").contains("<o:placeOrder xmlns:o=\"urn:orders\"><o:item/></o:placeOrder>"), out.toString("UTF-8"));
	}

	/** An element renamed to a prefix not declared in scope is written with that prefix declared for its namespace. */
	@Test
	void elementGivenAnUndeclaredPrefixIsWrittenWithItDeclared() throws Exception {
		javax.xml.soap.SOAPMessage msg = MessageFactory.newInstance().createMessage();
		SOAPBodyElement op = msg.getSOAPBody().addBodyElement(new QName("urn:orders", "placeOrder", "o"));
		op.setElementQName(new QName("urn:orders", "placeOrder", "p"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		assertTrue(out.toString("UTF-8").contains("<p:placeOrder xmlns:o=\"urn:orders\" xmlns:p=\"urn:orders\"/>"), out.toString("UTF-8"));
	}

	/** The value of an entry with text before a child element cannot be set, and the child stays. */
	@Test
	void valueOfAnEntryWithTextAndAChildIsRefused() throws Exception {
		javax.xml.soap.SOAPMessage msg = MessageFactory.newInstance().createMessage();
		SOAPBodyElement note = msg.getSOAPBody().addBodyElement(new QName("urn:orders", "note", "o"));
		note.addTextNode("rush ");
		note.addChildElement("by", "o").addTextNode("today");
		assertThrows(IllegalStateException.class, () -> note.setValue("later"));
		assertTrue(msg.getSOAPBody().toString().contains("<o:by>today</o:by>"), msg.getSOAPBody().toString());
	}

	/** An attribute set in the default namespace of its element is written with a prefix of that namespace. */
	@Test
	void attributeInTheDefaultNamespaceIsWrittenWithAPrefix() throws Exception {
		String xml = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><placeOrder xmlns=\"urn:orders\"/></SOAP-ENV:Body></SOAP-ENV:Envelope>";
		MimeHeaders mh = new MimeHeaders();
		mh.addHeader("Content-Type", "text/xml");
		javax.xml.soap.SOAPMessage msg = MessageFactory.newInstance().createMessage(mh, new ByteArrayInputStream(xml.getBytes("UTF-8")));
		SOAPElement op = first(msg.getSOAPBody().getChildElements());
		op.setAttributeNS("urn:orders", "o:id", "7");
		assertTrue(msg.getSOAPBody().toString().contains("o:id=\"7\""), msg.getSOAPBody().toString());
	}

	@Test
	void factoryMakesAFaultFromAQNameCode() throws Exception {
		javax.xml.soap.SOAPFault fault = new SOAPFactory().createFault("no stock", new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server", "SOAP-ENV"));
		assertEquals("SOAP-ENV:Server", fault.getFaultCode());
		assertEquals("no stock", fault.getFaultString());
	}

	/** A plain element of the server's XML tree becomes a SOAP element with its children. */
	@Test
	void factoryMakesASoapElementFromAPlainElement() throws Exception {
		com.wm.lang.xml.Document doc = new com.wm.lang.xml.Document("<order><item>pen</item></order>");
		SOAPElement made = new SOAPFactory().createElement((org.w3c.dom.Element) doc.getDocumentElement());
		assertEquals("order", made.getElementName().getLocalName());
		assertEquals("<order><item>pen</item></order>", made.toString());
	}

	/** The factory makes header and fault parts from their QNames. */
	@Test
	void factoryMakesHeaderAndFaultPartsFromQNames() throws Exception {
		SOAPFactory f = new SOAPFactory();
		assertTrue(f.createElement(new QName("HeaderElement")) instanceof javax.xml.soap.SOAPHeaderElement);
		assertTrue(f.createElement(new QName("Detail")) instanceof javax.xml.soap.Detail);
	}

	/** A detail entry that follows an empty one is read. */
	@Test
	void detailEntryAfterAnEmptyOneIsRead() throws Exception {
		String xml = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault><faultcode>s:Server</faultcode>"
				+ "<faultstring>down</faultstring><detail><o:code xmlns:o=\"urn:orders\"/><o:reason xmlns:o=\"urn:orders\">sold out</o:reason>"
				+ "</detail></s:Fault></s:Body></s:Envelope>";
		MimeHeaders mh = new MimeHeaders();
		mh.addHeader("Content-Type", "text/xml");
		javax.xml.soap.Detail detail = MessageFactory.newInstance().createMessage(mh, new ByteArrayInputStream(xml.getBytes("UTF-8"))).getSOAPBody().getFault().getDetail();
		Iterator<?> entries = detail.getDetailEntries();
		first(entries);
		assertEquals("sold out", first(entries).getValue());
	}

	/** A SOAP 1.2 header's role and a NotUnderstood entry are written in the envelope namespace. */
	@Test
	void soap12RoleAndNotUnderstoodWrittenInTheEnvelopeNamespace() throws Exception {
		String env = "http://www.w3.org/2003/05/soap-envelope";
		javax.xml.soap.SOAPMessage msg = MessageFactory.newInstance("SOAP 1.2 Protocol").createMessage();
		msg.getSOAPHeader().addHeaderElement(new QName("urn:orders", "trace", "o")).setRole("urn:r");
		msg.getSOAPHeader().addNotUnderstoodHeaderElement(new QName("urn:orders", "audit", "o"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
		org.w3c.dom.Element trace = (org.w3c.dom.Element) doc.getElementsByTagNameNS("urn:orders", "trace").item(0);
		assertEquals("urn:r", trace.getAttributeNS(env, "role"), out.toString("UTF-8"));
		assertEquals(1, doc.getElementsByTagNameNS(env, "NotUnderstood").getLength(), out.toString("UTF-8"));
	}

	@Test
	void envelopeMadeWithoutArgumentsTakesBodyEntries() throws Exception {
		javax.xml.soap.SOAPEnvelope env = new SOAPEnvelope();
		assertEquals("http://schemas.xmlsoap.org/soap/envelope/", env.getNamespaceURI());
		env.getBody().addBodyElement(new QName("urn:orders", "placeOrder", "o"));
		assertEquals("placeOrder", first(env.getBody().getChildElements()).getElementName().getLocalName());
	}

	/** The fault of a SOAP 1.2 message read from bytes. */
	private static javax.xml.soap.SOAPFault soap12Fault(byte[] bytes) throws Exception {
		MimeHeaders mh = new MimeHeaders();
		mh.addHeader("Content-Type", "application/soap+xml; charset=UTF-8");
		return MessageFactory.newInstance("SOAP 1.2 Protocol").createMessage(mh, new ByteArrayInputStream(bytes)).getSOAPBody().getFault();
	}

	private static java.util.List<Object> list(Iterator<?> it) {
		java.util.List<Object> out = new java.util.ArrayList<Object>();
		it.forEachRemaining(out::add);
		return out;
	}

	private static SOAPElement first(Iterator<?> it) {
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof Map.Entry) { // the server's SOAPElement wraps each child in a Map.Entry
				o = ((Map.Entry<?, ?>) o).getValue();
			}
			if (o instanceof SOAPElement) {
				return (SOAPElement) o;
			}
		}
		fail("no element");
		return null;
	}
}
