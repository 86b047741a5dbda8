/*
 * Callback contract for emitting XML one piece at a time: open a start tag, add declarations and
 * attributes, close the start tag, add text, then end the tag. getResult yields whatever the
 * implementation built.
 */
package com.wm.app.b2b.services;

public interface XmlDataToXmlInfosetSerializer {
	
	/**
	 * Fixed URI of the xml prefix. As an interface field it is implicitly static and final.
	 */
	public final String XML_NAMESPACE_URI = "http://www.w3.org/XML/1998/namespace";
	
	public Object getResult() throws Exception;

	public void addSimpleContent(String simple);

	public void beginStartTag(String prefix, String ncName, String namespace,
			boolean mustDecalreNS);

	public void addNamespaceDecl(String nkey, String nvalue);

	public void addAttribute(String px, String ncName, String nsName,
			String value);

	public void finishStartTag(String prefix, String ncName, String namespace,
			boolean mustDecalreNS);

	public void endTag(String prefix, String ncName, String nSName);

	public void error(String string);
}
