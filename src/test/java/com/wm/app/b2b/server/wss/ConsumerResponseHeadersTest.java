package com.wm.app.b2b.server.wss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.CommonsTransportHeaders;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.Header;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The transport headers of a consumer's response as the client puts them in the pipeline. */
class ConsumerResponseHeadersTest {

	@TempDir
	static Path home;

	@Test
	void aRepeatedResponseHeaderKeepsEveryValue() throws Exception {
		// The client call below runs against a server home, so one is set up in the temporary
		// directory first.
		Server.setResources(new Resources(home.toFile(), true));
		MessageContext response = new MessageContext();
		// Set-Cookie appears twice with another header between the two. This shows whether the
		// second value replaces the first or both are kept, and in which order.
		response.setProperty(MessageContext.TRANSPORT_HEADERS, new CommonsTransportHeaders(new Header[] {
				new Header("Set-Cookie", "a=1"), new Header("Content-Type", "text/xml"), new Header("Set-Cookie", "b=2") }));
		response.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, Integer.valueOf(200));
		IData pipeline = IDataFactory.create();
		IDataCursor c = pipeline.getCursor();
		wssClientImpl.setResponseHeaders(new WSStackUtils.PropertyAccessor(response), c, false, true);

		// The lines record can hold one key several times. A lookup by key would find only one
		// value, so every entry is walked with the cursor.
		IDataCursor lines = IDataUtil.getIData(IDataUtil.getIData(c, "header").getCursor(), "lines").getCursor();
		List<Object> cookies = new ArrayList<Object>();
		while (lines.next())
			if ("Set-Cookie".equals(lines.getKey()))
				cookies.add(lines.getValue());
		// Both values must be kept, in the order the headers arrived.
		assertArrayEquals(new Object[] { "a=1", "b=2" }, cookies.toArray());
	}
}
