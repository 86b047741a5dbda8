package com.wm.app.b2b.server.wss;

import com.wm.net.HttpHeader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpMessage;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHeaderIterator;
import org.apache.http.params.HttpParams;

/**
 * Maps the HttpMessage header API onto an IS HttpHeader. Methods that return arrays give null
 * instead of an empty array when nothing matches.
 */
public abstract class HttpMessageAdapter implements HttpMessage {

    HttpHeader header;
	
	protected HttpMessageAdapter (HttpHeader header) {
		this.header = header;
	}
    
    public void addHeader(Header newHeader) {
		if (newHeader != null) {
			header.addField(newHeader.getName(), newHeader.getValue());
		}
	}

	public void addHeader(String name, String value) {
		header.addField(name, value);
	}

	public boolean containsHeader(String name) {
		// Presence is decided by a non-null value, so a field whose value is null counts as
		// absent.
		return header.getFieldValue(name) != null;
	}

	/**
	 * With no fields this returns null rather than an empty array.
	 */
	public Header[] getAllHeaders() {
		int size = header.getNumFields();
		Header[] retval = null;
		if (0 < size) {
			retval = new Header[size];
			for (int i = 0; i < size; i++) {
				retval[i] = new BasicHeader(header.getFieldName(i), header
						.getFieldValue(i));
			}
		}
		return retval;
	}

	public Header getFirstHeader(String name) {
		// The value comes from the header's own name lookup, which ignores case as getHeaders and
		// getLastHeader do.
		String value = header.getFieldValue(name);

		Header retval = null;
		if (value != null) {
			retval = new BasicHeader(name, value);
		}
		return retval;
	}

	public Header[] getHeaders(String name) {
		int size = header.getNumFields();
		Header[] retval = null;
		if (0 < size) {
			List<Header> list = new ArrayList<Header>(size);
			for (int i = 0; i < size; i++) {
				String fieldName = header.getFieldName(i);
				// The match ignores case: a request for "content-type" finds a field stored
				// as "Content-Type".
				if (name.equalsIgnoreCase(fieldName)) {
					list.add(new BasicHeader(name, header.getFieldValue(i)));
				}
			}

			size = list.size();
			if (0 < size) {
				retval = new Header[size];
				list.toArray(retval);
			}
		}
		return retval;
	}

	public HttpVersion getHttpVersion() {
		String ver = header.getVersion();
		// A null version string throws a NullPointerException here.
		if (ver.equals("HTTP/0.9")) {
			return HttpVersion.HTTP_0_9;
		} else if (ver.equals("HTTP/1.0")) {
			return HttpVersion.HTTP_1_0;
		}
		// Any other version is treated as HTTP/1.1
		return HttpVersion.HTTP_1_1;
	}

	public Header getLastHeader(String name) {
		Header retval = null;
		int size = header.getNumFields();
		// Scanning from the end returns the last occurrence; with three matching fields at 0, 2
		// and 4, the one at 4 is returned.
		for(int i = size-1; 0 <= i;  i--) {
			if (name.equalsIgnoreCase(header.getFieldName(i))) {
				retval = new BasicHeader(name, header.getFieldValue(i));
				break;
			}
		}
		return retval;
	}

	public HeaderIterator headerIterator() {
		return headerIterator(null);
	}

	public HeaderIterator headerIterator(String name) {
		// The iterator is built over a snapshot, so header changes made later are not seen. With
		// no headers the result is an empty iterator.
		Header[] headers = getAllHeaders();
		if (null != headers) {
			return new BasicHeaderIterator(headers, name);
		}
		return new BasicHeaderIterator(new Header[0], name);
	}

	public ProtocolVersion getProtocolVersion() {
		// This always returns null, even though getHttpVersion can report a version.
		return null;
	}

	public void removeHeader(Header headerToRemove) {
		// Only the header name is used to remove the field
		header.clearField(headerToRemove.getName());
	}

	public void removeHeaders(String name) {
		header.clearField(name);
	}

	public void setHeader(Header newHeader) {
		if (newHeader != null) {
			header.setField(newHeader.getName(), newHeader.getValue());
		}
	}

	public void setHeader(String name, String value) {
		header.setField(name, value);
	}

	public void setHeaders(Header[] headers) {
		//this should delete all the headers and set the new once to be used
		int size = header.getNumFields();
		// Fields are cleared from the highest index down so that removing one does not shift the
		// fields still to be cleared.
		for(int i = size-1; 0 <= i; i--) {
		    header.clearField(i);
		}
		if (null != headers) {
			for(Header hdr: headers) {
				header.addField(hdr.getName(), hdr.getValue());
			}
		}
	}

	public void setParams(HttpParams params) {
		// IGNORE
	}

	public HttpParams getParams() {
		// IGNORE
		return null;
	}
}
