package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.services.DocumentToRecordService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.Validator;
import com.wm.util.Values;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** XML posted to the server: parsed by the XML content handler, bound to a document, validated against a document type. */
class XmlToDocumentTest {
	static InvokeState state;
	static NSRecord orderType;

	@BeforeAll
	static void setUp() {
		// One InvokeState is shared by every parse in the class.
		state = new InvokeState();
		// order { id (string), line[] { sku (string) } }, as a document type of a package
		orderType = new NSRecord(null);
		NSRecord order = (NSRecord) orderType.addField("order", NSField.FIELD_RECORD, NSField.DIM_SCALAR);
		order.addField("id", NSField.FIELD_STRING, NSField.DIM_SCALAR);
		// DIM_ARRAY lets repeated line elements bind as an IData[].
		NSRecord line = (NSRecord) order.addField("line", NSField.FIELD_RECORD, NSField.DIM_ARRAY);
		line.addField("sku", NSField.FIELD_STRING, NSField.DIM_SCALAR);
	}

	static IData toDocument(String xml) throws Exception {
		Values in = new ContentHandler_XML("text/xml").getInputValues(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), state);
		// The content handler leaves the parsed tree under "node".
		Object node = in.get("node");
		assertNotNull(node, in.toString());
		return (IData) new DocumentToRecordService(null, false).bind(node);
	}

	static boolean valid(IData doc) throws Exception {
		IData result = Validator.create(doc, orderType, Validator.getDefaultOptions()).validate();
		IDataCursor c = result.getCursor();
		// A result without isValid counts as invalid.
		return c.first("isValid") && IDataUtil.getBoolean(c);
	}

	@Test
	void postedXmlBecomesAValidDocument() throws Exception {
		IData doc = toDocument("<?xml version=\"1.0\"?><order><id>A&amp;1</id>"
				+ "<line><sku>p</sku></line><line><sku>q</sku></line></order>");
		IData order = IDataUtil.getIData(doc.getCursor(), "order");
		// The entity &amp; comes back decoded as &.
		assertEquals("A&1", IDataUtil.getString(order.getCursor(), "id"));
		IData[] lines = IDataUtil.getIDataArray(order.getCursor(), "line");
		assertEquals(2, lines.length);
		assertEquals("q", IDataUtil.getString(lines[1].getCursor(), "sku"));
		assertTrue(valid(doc));
	}

	@Test
	void documentsThatBreakTheTypeAreInvalid() throws Exception {
		// missing required id
		assertFalse(valid(toDocument("<order><line><sku>p</sku></line><line><sku>q</sku></line></order>")));
		// a structure where a string is declared
		assertFalse(valid(toDocument("<order><id><x>1</x></id><line><sku>p</sku></line><line><sku>q</sku></line></order>")));
		// malformed XML gives no node
		Values bad = new ContentHandler_XML("text/xml").getInputValues(
				new ByteArrayInputStream("<order><id>1</order>".getBytes(StandardCharsets.UTF_8)), state);
		// Malformed input gives no node rather than an exception.
		assertNull(bad.get("node"));
	}
}
