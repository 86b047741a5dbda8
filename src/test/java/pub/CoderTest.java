package pub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.wm.broker.coder.BrokerCoderFactory;
import com.wm.broker.coder.BrokerCoderRuntimeException;
import com.wm.broker.coder.IBrokerCoder;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.codec.BinaryCodec;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;

/**
 * Serialized objects in received documents: a value of the JDK still reads back, an object of a
 * class outside the JDK and the server (this test's own, so the test lives outside the server's
 * packages) is refused before it is read.
 */
class CoderTest {

	/** A plain serializable class that counts the times it is read. */
	static class Outside implements Serializable {
		private static final long serialVersionUID = 1L;
		static int reads;

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			reads++;
		}
	}

	static final Timestamp WHEN = new Timestamp(1000L);

	static IData document() {
		IData doc = IDataFactory.create();
		IDataCursor c = doc.getCursor();
		IDataUtil.put(c, "when", WHEN);
		IDataUtil.put(c, "other", new Outside());
		c.destroy();
		return doc;
	}

	static void assertRefused(IData doc) {
		IDataCursor c = doc.getCursor();
		assertEquals(WHEN, IDataUtil.get(c, "when"));
		assertNull(IDataUtil.get(c, "other"));
		c.destroy();
		assertEquals(0, Outside.reads);
	}

	@BeforeEach
	void reset() {
		Outside.reads = 0;
	}

	@Test
	void brokerEventDataRefusesOutsideClasses() throws Exception {
		IBrokerCoder coder = BrokerCoderFactory.create(BrokerCoderFactory.BINARY);
		IData doc = IDataFactory.create();
		IDataUtil.put(doc.getCursor(), "when", WHEN);
		assertEquals(WHEN, IDataUtil.get(coder.decodeFromBytes(BinaryCodec.encode(doc), null).getCursor(), "when"));
		assertThrows(BrokerCoderRuntimeException.class, () -> coder.decodeFromBytes(BinaryCodec.encode(document()), null));
		assertEquals(0, Outside.reads);
	}

	@Test
	void binaryDocumentRefusesOutsideClasses() throws Exception {
		IDataBinCoder coder = new IDataBinCoder();
		assertRefused(coder.decodeFromBytes(coder.encodeToBytes(document())));
	}

	@Test
	void xmlDocumentRefusesOutsideClasses() throws Exception {
		IDataXMLCoder coder = new IDataXMLCoder();
		assertRefused(coder.decodeFromBytes(coder.encodeToBytes(document())));
	}
}
