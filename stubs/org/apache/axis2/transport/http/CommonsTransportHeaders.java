package org.apache.axis2.transport.http;

import org.apache.axis2.util.MultiValueMap;
import org.apache.commons.httpclient.Header;

/**
 * Stand-in for Axis2's CommonsTransportHeaders in the form the server's HTTP sender and web
 * service client use: the transport headers of a response, every value of a repeated header
 * kept (getAll), where the class of Axis2 1.6.4 keeps only the last one. It shadows that class.
 */
public class CommonsTransportHeaders extends MultiValueMap<Object, Object> {

	public CommonsTransportHeaders(Header[] headers) {
		for (int i = 0; headers != null && i < headers.length; i++) {
			put(headers[i].getName(), headers[i].getValue());
		}
	}
}
