package com.wm.app.b2b.server.soap.coder;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import java.util.ArrayList;
import java.util.Vector;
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

	/**
	 * The arrays of a referenced document type are wrapped at each reference, record and data
	 * alike; the type itself stays as it is, also when the record given is a reference.
	 */
	@Test
	void arraysOfAReferencedDocumentTypeAreWrapped() {
		NSRecord inner = new NSRecord(null, "inner", NSField.DIM_SCALAR);
		inner.addField(new NSField(null, "tags", NSField.FIELD_STRING, NSField.DIM_ARRAY));
		NSRecord type = new NSRecord(null, "Address", NSField.DIM_SCALAR);
		type.setNSName(NSName.create("docs:Address"));
		type.addField(inner);
		NSRecord record = new NSRecord(null, "order", NSField.DIM_SCALAR);
		record.addField(new NSRecordRef(null, "billTo", type, NSField.DIM_SCALAR));
		record.addField(new NSRecordRef(null, "shipTo", type, NSField.DIM_SCALAR));
		SoapUtil.addWrappersForArrayTypes(record, new Vector<String>(), null, new ArrayList<NSName>());
		SoapUtil.addWrappersForArrayTypes(new NSRecordRef(null, "address", type, NSField.DIM_SCALAR), new Vector<String>(), null, new ArrayList<NSName>());
		IData in = IDataFactory.create(new Object[][] { { "tags", new String[] { "a", "b" } } });
		IData data = IDataFactory.create(new Object[][] { { "shipTo", IDataFactory.create(new Object[][] { { "inner", in } }) } });
		SoapUtil.addWrappersForArrayTypes(data, record);
		IData tags = IDataUtil.getIData(in.getCursor(), "tags");
		assertArrayEquals(new String[] { "a", "b" }, IDataUtil.getStringArray(tags.getCursor(), "ArrayOfstringItem"));
		assertEquals(NSField.DIM_ARRAY, inner.getField(0).getDimensions());
	}

	/** A string table of a wrapped record is encoded and decoded back into a table. */
	@Test
	void aStringTableOfAWrappedRecordIsDecodedBackIntoATable() throws Exception {
		NSRecord order = new NSRecord(null, "order", NSField.DIM_SCALAR);
		order.addField(new NSField(null, "table", NSField.FIELD_STRING, NSField.DIM_TABLE));
		NSRecord record = new NSRecord(null, "body", NSField.DIM_SCALAR);
		record.addField(order);
		Vector<String> stringTables = new Vector<String>();
		SoapUtil.addWrappersForArrayTypes(order, stringTables, null, new ArrayList<NSName>());
		String[][] table = { { "a", "b" }, { "c" } };
		IData data = IDataFactory.create(new Object[][] { { "order", IDataFactory.create(new Object[][] { { "table", table } }) } });
		SoapUtil.addWrappersForArrayTypes(data, record);
		ElementNode xml = SoapUtil.convertIDataToXMLNode(data, record, true, false, "UTF-8", false);
		IData back = SoapUtil.convertXMLToIData(xml, order, true, false, false, stringTables);
		SoapUtil.removeWrappersForArrayTypes(back);
		assertArrayEquals(table, (String[][]) IDataUtil.get(back.getCursor(), "table"));
	}
}
