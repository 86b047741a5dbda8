/*
 * Encodes output by handing it to a CGIBinCoder and decodes input without reading it, returning
 * the raw stream under a fixed key; the reported content type is always plain text.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DefaultCoder extends Coder {
	public static final String KEY_INPUTSTREAM = "contentStream";
	
	String ctype = "text/plain";
	
	public DefaultCoder() {}

	public String getContentType() {
		return ctype;
	}

	@Override
	public void encode(OutputStream os, Values vals) throws InvalidDatatypeException, 
			IOException {
		CGIBinCoder cgicoder=new CGIBinCoder();
		cgicoder.encode(os, vals);
	}
	
	@Override
	public Values decode(InputStream contStream) 
			throws InvalidDatatypeException, 
				   IOException {
		
		Values inputValues = new Values();
		// The stream is stored unread, so consuming it is left to whoever receives the Values.
		inputValues.put(KEY_INPUTSTREAM, contStream);
		
		return inputValues;
	}
}
