/*
 * Callback contract for turning an IS document into XML; the AXIOM implementation expects init,
 * then per element startElement, attributes and namespaces, startElementEnd, body and endElement,
 * and finally getResult or getString.
 */
package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.util.LocalizedException;

import java.io.IOException;

public interface ISDocumentToXMLSerializer {
	public void init(IData in);
	public Object getResult() throws Exception;
	public void close() throws IOException;
	public void startHeader(boolean addHeader);
	public void endHeader() throws LocalizedException;
	public void addAttribute(String attrName, String attrValue);
	public void addNamespace(String prefix, String uri);
	/**
	 * Returns an int status; the AXIOM implementation ignores its arguments and returns 0.
	 */
	public int addDTDHeader(String rootLocalName, String rootNSPrefix, String publicID, String systemID);
	public void startElement(String elementName);
	public void startElementEnd();
	public void endElement(String key);
	public void addBody(Object bodyValue, NSField field) throws IOException;
	public String getString() throws Exception;
}
