/*
 * Turns a sequence of serializer callbacks into XML text by appending each piece to one shared
 * StringBuilder, which getResult returns as a String. A caller opens an element with
 * beginStartTag, adds namespace declarations and attributes, closes the opening tag with
 * finishStartTag, then writes text and child elements before calling endTag. The class does not
 * check this order. Text and quoted values go through escape, while names and prefixes are written
 * exactly as passed. Elements whose local name starts with "*" produce no tags.
 */
package com.wm.app.b2b.services;

public class XmlDataToXMLStringSerializer implements XmlDataToXmlInfosetSerializer {

	/**
	 * Never cleared, so each getResult call returns all output appended so far.
	 */
	StringBuilder result = new StringBuilder();

	@Override
	public Object getResult() throws Exception {
		return result.toString();
	}

	@Override
	public void addSimpleContent(String simple) {
		result.append(escape(simple));
	}

	private static String escape(String s) {
		if (s == null)
			return s;
		// Sized to the input length, which is the smallest result; each entity adds 3 to 5
		// characters, so "a<b" becomes "a&lt;b" (6 characters).
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Values are written inside double quotes, so '"' must be escaped; a single quote
			// passes through unchanged.
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public void beginStartTag(String prefix, String ncName, String namespace, boolean mustDecalreNS) {
		// names starting with "*" are not written as tags
		if (ncName.startsWith("*"))
			return;
		if(prefix != null && !prefix.isEmpty())
			result.append("<"+prefix+":"+ncName);
		else
			result.append("<"+ncName);
		
	}

	@Override
	public void addNamespaceDecl(String nkey, String nvalue) {
		String npair = null;
		if(nkey.isEmpty()) {
			npair = " xmlns=\""+escape(nvalue)+"\"";
		}
		else {
			npair = " xmlns:"+nkey+"=\""+escape(nvalue)+"\"";
		}
		result.append(npair);
	}

	@Override
	public void addAttribute(String px, String ncName, String nsName, String value) {
		// An unprefixed attribute in the XML namespace gets the prefix "xml", so lang in that
		// namespace is written as xml:lang. Attributes in other namespaces stay unprefixed.
		if((nsName != null && !nsName.isEmpty()) && (px == null || px.isEmpty())) {
			if(nsName.equals(XML_NAMESPACE_URI)) {
				px = "xml";
			}
		}
		if(px != null && !px.isEmpty())
			ncName = px + ":" + ncName;
		result.append(" " + ncName + "=\"" + escape(value) + "\"");
	}

	@Override
	public void finishStartTag(String prefix, String ncName, String namespace, boolean mustDecalreNS) {
		// names starting with "*" are not written as tags
		if (ncName.startsWith("*"))
			return;
		result.append(">");
	}

	@Override
	public void endTag(String prefix, String ncName, String nSName) {
		// names starting with "*" are not written as tags
		if (ncName.startsWith("*"))
			return;
		if(prefix != null && !prefix.isEmpty())
			result.append("</"+prefix+":"+ncName+">");
		else
			result.append("</"+ncName+">");
	}

	@Override
	public void error(String string) {
		
	}

}
