package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An RPC/encoded SOAP call through the server's SOAP content handler: request decoded to a document, response document encoded. */
class SOAPEncodingTest {
	/**
	 * Shared by both tests and created once, so each request is decoded with the same invoke
	 * state.
	 */
	static InvokeState state;
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	@BeforeAll
	static void requestThread() {
		state = new InvokeState();
	}

	static NSRecord sig(String doc, String... fields) {
		// Builds a signature with one document field that holds the named string fields.
		NSRecord sig = new NSRecord(null);
		NSRecord d = (NSRecord) sig.addField(doc, NSField.FIELD_RECORD, NSField.DIM_SCALAR);
		for (String f : fields) {
			// A name ending in "[]" becomes a string list without the suffix: "sku[]" gives field
			// "sku" with DIM_ARRAY, and "id" stays a scalar string.
			boolean list = f.endsWith("[]");
			d.addField(list ? f.substring(0, f.length() - 2) : f, NSField.FIELD_STRING, list ? NSField.DIM_ARRAY : NSField.DIM_SCALAR);
		}
		return sig;
	}

	static Values post(String xml) throws Exception {
		return new ContentHandler_SOAP().getInputValues(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), state);
	}

	@Test
	void rpcCallIsDecodedAndItsResponseEncoded() throws Exception {
		// The escaped "A&lt;1" must come back as "A<1", and the two repeated sku elements must
		// become one list in document order.
		Values in = post("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV + "\"><SOAP-ENV:Body>"
				+ "<ns:placeOrder xmlns:ns=\"urn:shop\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<order><id>A&lt;1</id><sku>p</sku><sku>q</sku></order></ns:placeOrder></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		// No $error means the handler parsed the envelope.
		assertNull(in.get("$error"));
		IData call = SoapCoderFactory.create(SoapCoderFactory.VERSION_1_1).decode(
				(com.wm.app.b2b.server.saaj.SOAPMessage) in.get("soapRequestData"), sig("order", "id", "sku[]"));
		IData order = IDataUtil.getIData(call.getCursor(), "order");
		assertEquals("A<1", IDataUtil.getString(order.getCursor(), "id"));
		assertArrayEquals(new String[] { "p", "q" }, IDataUtil.getStringArray(order.getCursor(), "sku"));

		// the service's output, kept on the response message as the RPC processor keeps it
		IData conf = IDataFactory.create();
		IDataCursor cc = conf.getCursor();
		// "<" and "&" must be escaped by the encoder and restored by the decoder, which the round
		// trip checks.
		cc.insertAfter("id", "A<1");
		cc.insertAfter("status", "OK & done");
		cc.destroy();
		IData out = IDataFactory.create();
		IDataUtil.put(out.getCursor(), "confirmation", conf);
		NSRecord outSig = sig("confirmation", "id", "status");
		com.wm.app.b2b.server.saaj.SOAPMessage resp = (com.wm.app.b2b.server.saaj.SOAPMessage) in.get("soapResponseData");
		// putOutputValues reads the service output from this response message in "in", so this
		// must come before it.
		resp.saveRPCInfo(out, NSName.create("shop:placeOrder"), outSig, QName.create("urn:shop", "placeOrderResponse"),
				Name.create("urn:shop"));
		com.wm.util.ByteOutputBuffer os = new com.wm.util.ByteOutputBuffer();
		ContentHandler_SOAP handler = new ContentHandler_SOAP();
		handler.putOutputValues(os, in, state);
		String xml = new String(os.toByteArray(), StandardCharsets.UTF_8);
		assertTrue(xml.contains("placeOrderResponse") && xml.contains("encodingStyle"), xml);

		// The encoded response is posted back as a request, so the same SOAP 1.1 decoder checks it
		// against outSig.
		Values back = post(xml);
		IData decoded = SoapCoderFactory.create(SoapCoderFactory.VERSION_1_1).decode(
				(com.wm.app.b2b.server.saaj.SOAPMessage) back.get("soapRequestData"), outSig);
		IData c2 = IDataUtil.getIData(decoded.getCursor(), "confirmation");
		assertEquals("A<1", IDataUtil.getString(c2.getCursor(), "id"));
		assertEquals("OK & done", IDataUtil.getString(c2.getCursor(), "status"));
	}

	/** A SOAP-encoded array argument (SOAP-ENC:Array) declared as a string list decodes into that list. */
	@Test
	void encodedArrayDecodesIntoTheDeclaredStringList() throws Exception {
		// arrayType declares 2 items, the same number as the item elements that follow.
		Values in = post("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV + "\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><SOAP-ENV:Body>"
				+ "<ns:join xmlns:ns=\"urn:shop\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<skus xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:string[2]\"><item xsi:type=\"xsd:string\">p</item>"
				+ "<item xsi:type=\"xsd:string\">q</item></skus></ns:join></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		// Unlike sig(), the list is a top-level field with no enclosing document.
		NSRecord sig = new NSRecord(null);
		sig.addField("skus", NSField.FIELD_STRING, NSField.DIM_ARRAY);
		IData call = SoapCoderFactory.create(SoapCoderFactory.VERSION_1_1).decode(
				(com.wm.app.b2b.server.saaj.SOAPMessage) in.get("soapRequestData"), sig);
		assertArrayEquals(new String[] { "p", "q" }, IDataUtil.getStringArray(call.getCursor(), "skus"));
	}
}
