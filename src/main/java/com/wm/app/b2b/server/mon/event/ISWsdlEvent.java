/*
 * Builds a WSDL event from an audit payload. It copies five single-valued string entries by key
 * and splits two entries, each holding several values in one whitespace-separated string, into
 * arrays. Everything is read once in the constructor; a null payload or an absent key leaves the
 * field null. The getters return the stored values, arrays included, directly.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.StringTokenizer;

/**
 * Wrapper for ISWsdlEvent query interface
 *
 */
public class ISWsdlEvent extends ISAuditEvent {
	String gServiceName;
	String gInterfaceDefinitionUrl;
	String gInterfaceSchemaUrl;
	String gInterfaceDefinition;
	String gInterfaceSchema;
	String[] gInvocationUrl;
	String[] gInvocationProtocol;

	public ISWsdlEvent(IData payload) {
		super(payload);
		gEventType = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.WSDL_EVENT), Util.getLocale(), ISMExceptionBundle.WSDL_EVENT, null);
		gEventCode = ISMonEvtMgr.IS_WSDL_EVENT;
		if (null == payload)
			return;
		IDataCursor idc = payload.getCursor();
		if (idc.first("ServiceName"))
			gServiceName = (String) idc.getValue();
		if (idc.first("InterfaceDefinitionUrl"))
			gInterfaceDefinitionUrl = (String) idc.getValue();
		if (idc.first("InterfaceSchemaUrl"))
			gInterfaceSchemaUrl = (String) idc.getValue();
		if (idc.first("InterfaceDefinition"))
			gInterfaceDefinition = (String) idc.getValue();
		if (idc.first("InterfaceSchema"))
			gInterfaceSchema = (String) idc.getValue();
		// Process multiple occurences
		if (idc.first("InvocationUrl")) {
			String concat = (String) idc.getValue();

			// Split here by whitespace
			StringTokenizer st = new StringTokenizer(concat);
			// countTokens sizes the array before the loop consumes the tokens, so index i ends
			// exactly at the array's length.
			gInvocationUrl = new String[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens()) {
				gInvocationUrl[i++] = (String) st.nextElement();
			}
		}
		// Process multiple occurences split here by whitespace
		if (idc.first("InvocationProtocol")) {
			String concat = (String) idc.getValue();

			// Same split as for the URLs; the two arrays are built independently, so their lengths
			// need not match.
			StringTokenizer st = new StringTokenizer(concat);
			gInvocationProtocol = new String[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens())
				gInvocationProtocol[i++] = (String) st.nextElement();
		}
	}

	public String getServiceName() {
		return gServiceName;
	}

	public String getInterfaceDefinitionUrl() {
		return gInterfaceDefinitionUrl;
	}

	public String getInterfaceSchemaUrl() {
		return gInterfaceSchemaUrl;
	}

	public String getInterfaceDefinition() {
		return gInterfaceDefinition;
	}

	public String getInterfaceSchema() {
		return gInterfaceSchema;
	}

	public String[] getInvocationUrl() {
		return gInvocationUrl;
	}

	public String[] getInvocationProtocol() {
		return gInvocationProtocol;
	}
}
