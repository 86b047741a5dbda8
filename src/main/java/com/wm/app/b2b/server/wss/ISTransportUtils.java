package com.wm.app.b2b.server.wss;

import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.NameValuePair;

public class ISTransportUtils {

	/**
	 * Parses a Content-Type header value and records the full value together with its charset
	 * parameter. When the value has no charset parameter, the charset is stored as null.
	 */
	public static void setContentTypeInfo(MessageContext msgContext, String tmp) throws AxisFault {
		Header header = new Header(HTTPConstants.HEADER_CONTENT_TYPE, tmp);
		// Always true, because the header was just constructed.
		if (header != null) {
			HeaderElement[] headers = header.getElements();
			String contentType = null;
			String charSetEnc = null;
			
			//The MessageContext for which the content type and charset encoding values is set, will be the outbound MessageContext.
			//Hence get the inMessageContext from the outMessageContext.
			MessageContext inMessageContext = WSStackUtils.getInMsgContextFromOutMsgContext(msgContext);

			contentType = header.getValue();
			// No break, so when several elements carry a charset parameter, the last one wins.
			for (int i = 0; i < headers.length; i++) {
				NameValuePair charsetEnc = 
					headers[i].getParameterByName(HTTPConstants.CHAR_SET_ENCODING);
				if (charsetEnc != null) {
					charSetEnc = charsetEnc.getValue();
				}
			}
			//If the inbound MessageContext is there set the properties on the inbound MessageContext else set it on the outbound MessageContexts
			if (inMessageContext != null) {
				inMessageContext.setProperty("ContentType", contentType);
				inMessageContext.setProperty(org.apache.axis2.Constants.Configuration.CHARACTER_SET_ENCODING, charSetEnc);
			} else {
				// Replaces any map that was already on the outbound context instead of merging
				// with it.
				Map transportInfoMap = new HashMap();
				transportInfoMap.put("ContentType", contentType);
				transportInfoMap.put(org.apache.axis2.Constants.Configuration.CHARACTER_SET_ENCODING, charSetEnc);
				msgContext.setProperty("TransportInfoMap", transportInfoMap);
			}
		}
	}
	
	/**
	 * Looks on the outbound context's transport info map first, then on the inbound context.
	 * Returns null when neither holds a charset.
	 */
	public static String getCharsetEncoding(final MessageContext msgContext) throws AxisFault {
		String charset = null;
		Map transportInfoMap = (Map) msgContext.getProperty("TransportInfoMap");
		//First try to get the charset from the transport info map on the MessageContext on which this method is called. This is the outbound MessageContext.
		if (transportInfoMap != null) {
			charset = (String)transportInfoMap.get(org.apache.axis2.Constants.Configuration.CHARACTER_SET_ENCODING);
		}
		//If the charset was not found from the transport info map of the outbound MessageContext, then try to get it from the inbound MessageContext.
		if (charset == null) {
			MessageContext inMessageContext = WSStackUtils.getInMsgContextFromOutMsgContext(msgContext);
			if (inMessageContext != null) {
				charset = (String)inMessageContext.getProperty(org.apache.axis2.Constants.Configuration.CHARACTER_SET_ENCODING);
			}
		}
		return charset;
	}
}
