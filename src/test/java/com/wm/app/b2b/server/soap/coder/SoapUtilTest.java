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

	/** The arrays of a referenced document type are wrapped, record and data alike, and the type itself stays as it is. */
	@Test
	void arraysOfAReferencedDocumentTypeAreWrapped() {
		NSRecord type = new NSRecord(null, "Item", NSField.DIM_SCALAR);
		type.addField(new NSField(null, "tags", NSField.FIELD_STRING, NSField.DIM_ARRAY));
		NSRecord record = new NSRecord(null, "order", NSField.DIM_SCALAR);
		record.addField(new NSRecordRef(null, "item", type, NSField.DIM_SCALAR));
		SoapUtil.addWrappersForArrayTypes(record, new Vector<String>(), null, new ArrayList<NSName>());
		IData item = IDataFactory.create(new Object[][] { { "tags", new String[] { "a", "b" } } });
		IData data = IDataFactory.create(new Object[][] { { "item", item } });
		SoapUtil.addWrappersForArrayTypes(data, record);
		IData tags = IDataUtil.getIData(item.getCursor(), "tags");
		assertArrayEquals(new String[] { "a", "b" }, IDataUtil.getStringArray(tags.getCursor(), "ArrayOfstringItem"));
		assertEquals(NSField.DIM_ARRAY, type.getField(0).getDimensions());
	}
}
