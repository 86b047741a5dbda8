/*
 * Walks an IData tree and sends begin-tag, namespace, attribute, text and end-tag calls to a
 * serializer. Keys name elements, possibly namespace-qualified, and keys starting with "*" carry
 * metadata: "*namespace" declarations, "*instance" xsi attributes, "*attributes", "*simple" text
 * and "*any" wildcards. convertItem calls itself on each element's value. Around each element it
 * pushes and pops a NamespaceContext frame, keyed by a counter, so prefix lookups see every
 * declaration in scope. URIs that still lack a prefix are collected for each element and given
 * generated "nsN" prefixes. convert runs the walk and then returns the serializer's result.
 */
package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.XmlDataHelper;
import com.wm.data.util.NamespaceContext;
import com.wm.util.xform.StringDT;

import java.util.ArrayList;

public class  XmlDataToDocumentService {

	XmlDataToXmlInfosetSerializer serializer;

	/**
	 * Counter incremented once per element; it keys the push and the pop of that element's
	 * namespace frame.
	 */
	int id = 0;

	boolean encode = false;

	/**
	 * Scratch list that is cleared for each element before the recursive call, so nested calls can
	 * reuse it.
	 */
	ArrayList<String> tempList = new ArrayList<String>();

	NamespaceContext nscxt = new NamespaceContext(); 

	static final String XML_INSTANCE_URI = "http://www.w3.org/2001/XMLSchema-instance";
	static final String XML_NAMESPACE_URI = "http://www.w3.org/XML/1998/namespace";

	public XmlDataToDocumentService(XmlDataToXmlInfosetSerializer serializer) {
		this.serializer=serializer;
	}

	public Object convert(IData xmlData) {
		convertItem(xmlData);
		try {
			return serializer.getResult();
		} catch(Exception e) {
			return null;
		}
	}

	public Object convert(IData xnldata, XmlDataToXmlInfosetSerializer serializer) {
		return null;
	}

	public void setEncode(boolean b) {
		encode = b;
	}

	public void convertItem(Object data) {
		Object namespaceMeta = null;
		Object instanceMeta = null;
		if (data instanceof IData) {
			IData xmlData = (IData)data;
			IDataCursor c = xmlData.getCursor();
			boolean hasMore = false;
			// Metadata keys are recognised only before the first element key. A "*simple" entry is
			// emitted as text and ends the call, so any keys after it are ignored.
			while (c.next()) {
				if (c.getKey().equals("*namespace")) {
					namespaceMeta = c.getValue();
				} else {
					if (c.getKey().equals("*instance")) {
						instanceMeta = c.getValue();
					} else {
						if (c.getKey().equals("*attributes")) {
							continue;
						} else {
							if (c.getKey().equals("*simple")) {
								if (encode)
									serializer.addSimpleContent(StringDT.HTMLEncode((String)c.getValue()));
								else
									serializer.addSimpleContent((String)c.getValue());
							} else {
								hasMore = true;
								break;
							}
							return;
						}
					}
				}
			}
			// The cursor is already on the first element key; each step advances it, and the loop
			// stops when next() returns false.
			for (;hasMore; hasMore = c.next()) {

				id = id + 1;
				// The value is kept locally because the recursive calls below change the field.
				int _id = id;

				final String fullName   = c.getKey();
				final Object v          = c.getValue();

				final String ncName     = XmlDataHelper.getNCName(fullName); 
				final String nsName     = XmlDataHelper.getXmlNamespace(fullName);

				Object[]   valueList = null;

				// A repeated element is stored as an Object[], and each entry becomes its own
				// element with the same name.
				if(! (v instanceof Object[])){
					valueList = new Object[] { v };
				} else { 
					valueList = (Object[]) v; 
				}

				for (int k = 0; k<valueList.length; k++ ) {
					Object value = valueList[k];
					IData nsData = null;
					if (namespaceMeta != null) {
						IDataCursor mc = ((IData)namespaceMeta).getCursor();
						if (mc.first(fullName)) {
							Object temp = mc.getValue();
							if (temp instanceof IData) {
								// A single IData of declarations applies only to the first
								// occurrence; an array gives one entry per occurrence, matched by
								// index.
								if (k<1) 
									nsData = (IData)temp;
							} else if (temp instanceof Object[]) {
								Object[] tempa = (Object[])temp;
								if (k<tempa.length) 
									nsData = (IData)tempa[k];
							}
						}
					}
					IData isData = null;
					if (instanceMeta != null) {
						IDataCursor ic = ((IData)instanceMeta).getCursor();
						if (ic.first(fullName)) {
							Object temp = ic.getValue();
							if (temp instanceof IData) {
								if (k<1) 
									isData = (IData)temp;
							} else if (temp instanceof Object[]) {
								Object[] tempa = (Object[])temp;
								if (k<tempa.length) 
									isData = (IData)tempa[k];
							}
						}
					}
					String tNCName=ncName;
					String tNSName=nsName;
					// The "*any" wrapper supplies the real name, the namespace (null becomes "")
					// and the content.
					if(ncName.startsWith("*any")) {
						IData id = (IData) value;
						IDataCursor idc = id.getCursor();
						if (idc.first("*ncName")) {
							tNCName = (String) idc.getValue();
						}
						if (idc.first("*namespace")) {
							tNSName = (String) idc.getValue();
							if (tNSName == null) {
								tNSName = "";
							}
						}
						if (idc.first("*content")) {
							value = idc.getValue();
						}
						idc.destroy();
					}

					tempList.clear();
					preProcessAttributes(value, tempList);
					if (isData != null) {
						IDataCursor ic = isData.getCursor();
						String px = nscxt.getPrefixForNS(XML_INSTANCE_URI, false);
						if (px == null && !tempList.contains(XML_INSTANCE_URI)) {
							tempList.add(XML_INSTANCE_URI);
						}
						while (ic.next()) {
							String nkey = ic.getKey();
							String nvalue = (String) ic.getValue();
							if (nkey.equals("type")) {
								// An xsi:type value has the form "name#uri", so for "addr#urn:a"
								// the URI "urn:a" also needs a prefix. The test x > 0 skips values
								// with an empty name.
								int x = nvalue.indexOf("#");
								if (x > 0) {
									String ns = nvalue.substring(x + 1);
									String pxx = nscxt.getPrefixForNS(ns, true);
									if (pxx == null) {
										px = findKeyForValue(ns, nsData, true);
										if (px == null && !tempList.contains(ns)) {
											tempList.add(ns);
										}
									}
								}
							}
						}
					}
					boolean mustDeclareNS = false;
					int elementLoc = -1;
					// An element namespace with no prefix in scope goes first in the list, and
					// only that entry may reuse an empty (default) key from the supplied
					// declarations.
					if (!tNCName.startsWith("*")) {
						if (tNSName!=null && !tNSName.isEmpty()) {
							String p = nscxt.getPrefixForNS(tNSName, true);
							if (p == null) {
								mustDeclareNS = true;
								if (!tempList.contains(tNSName)) {
									tempList.add(0, tNSName);
									elementLoc = 0;
								}
							}
						}
					}
					IData oldNsData = nsData;
					nsData = null;
					int i = -1;
					for (String s : tempList) {
						// A URI already bound in the supplied declarations is reused. Otherwise it
						// gets the prefix "ns" plus the first number not yet bound, for example
						// "ns2".
						String px = findKeyForValue(s, oldNsData, ++i == elementLoc);
						if (px != null)
							continue;
						// A clone is made only once a generated prefix is needed.
						if (nsData == null)
							nsData = IDataUtil.clone(oldNsData);
						IDataCursor idc = nsData.getCursor();
						int j = 0;
						// Tries ns0 to ns99. If all of them are taken, j ends at 100 and "ns100"
						// is used.
						for (; j<100; j++) {
							if (nscxt.getNSForPrefix("ns"+String.valueOf(j)) == null && !idc.first("ns"+String.valueOf(j)))
								break;
						}
						idc.last();
						idc.insertAfter("ns"+String.valueOf(j), s);
					}
					if (nsData == null)
						nsData = oldNsData;
					// The frame is pushed before the lookup so that a prefix generated just above
					// resolves for this element.
					nscxt.push(nsData, _id);
					String px = nscxt.getPrefixForNS(tNSName, true);
					serializer.beginStartTag(px, tNCName, tNSName, mustDeclareNS);
					if (nsData != null) {
						IDataCursor ic = nsData.getCursor();
						while (ic.next()) {
							String nkey = ic.getKey();
							Object val = ic.getValue();
							String nvalue = null;
							if (val instanceof String) {
								nvalue = (String) val;
							} else if (val instanceof String[]) {
								final String[] vala = (String[]) val;
								if (k<vala.length && vala[k] != null) {
									nvalue = vala[k];
								} else {
									nkey = "";
								}
							}
							serializer.addNamespaceDecl(nkey, nvalue);
						}
					}

					// add the element's own attributes
					processAttributes(value);

					// xsi attributes are added after the element's own attributes
					if (isData != null) {
						IDataCursor ic = isData.getCursor();
						String tpx = nscxt.getPrefixForNS(XML_INSTANCE_URI, false);
						while (ic.next()) {
							String nkey = ic.getKey();
							String nvalue = (String) ic.getValue();
							if (nkey.equals("type")) {
								int x = nvalue.indexOf("#");
								if (x > 0) {
									// "addr#urn:a" becomes "p:addr" when "urn:a" is bound to p, or
									// stays "addr" when it is bound to an empty prefix or not
									// bound at all.
									String name = nvalue.substring(0, x);
									String ns = nvalue.substring(x+1);
									String pxx = nscxt.getPrefixForNS(ns, false);
									if (pxx == null) pxx = nscxt.getPrefixForNS(ns, true);
									if (pxx != null && !pxx.isEmpty()) {
										nvalue = pxx+":"+name;
									} else {
										nvalue = name;
									}
								}
							}
							serializer.addAttribute(tpx, nkey, XML_INSTANCE_URI, nvalue);
						}
					}

					serializer.finishStartTag(px, tNCName, tNSName, mustDeclareNS);

					// move through the contents of the element: pass the element's Object in
					convertItem(value);

					// "*" names also reach beginStartTag, but they get no endTag call.
					if (!tNCName.startsWith("*")) {
						serializer.endTag(px, tNCName, tNSName);
					}
					// Pops with the same key that was pushed, after the children have been
					// converted.
					nscxt.pop(_id);
				}// end of for (int k = 0...
			}
			return;
		} else if (data instanceof String) {
			if (encode)
				serializer.addSimpleContent(StringDT.HTMLEncode((String)data));
			else 
				serializer.addSimpleContent((String)data);
		} else if (data == null) {
			return;
		} else {
			// Any other value type is reported through the serializer, and the walk goes on.
			serializer.error("!!Something totally unexpected: "+data.getClass().getName());
		}
	}

	/**
	 * Returns the first key whose value equals val. An empty key, meaning the default namespace,
	 * counts only when allowEmpty is true. Returns null if the IData is null or has no match.
	 */
	String findKeyForValue(String val, IData id, boolean allowEmpty) {
		if (id  == null) return null;
		IDataCursor idc = id.getCursor();
		while (idc.next()) {
			if (val.equals(idc.getValue())) {
				if (allowEmpty || !idc.getKey().isEmpty()) {
					return idc.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * Adds the namespace of each qualified attribute that has no prefix in scope. The xml
	 * namespace is skipped because XML binds it implicitly.
	 */
	void preProcessAttributes(Object o, ArrayList<String> items) {
		if(!(o instanceof IData))
			return;
		String px = null;
		IData ida = (IData)o;
		IDataCursor idac = ida.getCursor();
		if(!idac.first("*attributes"))
			return;
		ida = (IData)idac.getValue();
		if(ida==null)
			return;
		idac = ida.getCursor();
		while(idac.next()) {
			final String fullName = idac.getKey();
			final String nsName = XmlDataHelper.getXmlNamespace(fullName);
			if (nsName.isEmpty())
				continue;
			px = nscxt.getPrefixForNS(nsName, false);
			if (px == null && !nsName.equals(XML_NAMESPACE_URI)){
				items.add(nsName);
			}
		}
	}

	/**
	 * Returns "" when an "*attributes" entry holds an IData, otherwise null; the caller ignores
	 * the result.
	 */
	String processAttributes(Object o) {
		if(!(o instanceof IData)) return null;
		String result = "";
		String px = null;
		IData ida = (IData)o;
		IDataCursor idac = ida.getCursor();
		if(!idac.first("*attributes")) {
			idac.destroy();
			return null;
		}
		ida = (IData)idac.getValue();
		idac.destroy();
		if(ida==null){
			return null;
		}
		idac = ida.getCursor();
		while(idac.next()){
			final String fullName = idac.getKey();
			final String ncName = XmlDataHelper.getNCName(fullName);
			final String nsName = XmlDataHelper.getXmlNamespace(fullName);

			px = null;
			px = nscxt.getPrefixForNS(nsName, false);

			if(encode) {
				serializer.addAttribute(px, ncName, nsName, attributeXMLEncode((String)idac.getValue()));
			} else {
				serializer.addAttribute(px, ncName, nsName, (String)idac.getValue());
			}
		}

		idac.destroy();
		return result;
	}

	/**
	 * Besides markup characters and quotes, tab, newline and carriage return are written as
	 * character references so that XML attribute-value normalization does not turn them into
	 * spaces; for example, "a<b" becomes "a&lt;b".
	 */
	public static String attributeXMLEncode(String inString){
		if(inString == null)
			return null;

		StringBuffer sb = new StringBuffer(30);

		int iLength = inString.length();

		for(int i = 0; i < iLength; i++){
			char c = inString.charAt(i);

			if(c == '>'){
				sb.append("&gt;");
			} else if(c == '<'){
				sb.append("&lt;");
			} else if(c == '&'){
				sb.append("&amp;");
			} else if(c == '"'){
				sb.append("&quot;");
			} else if(c == '\''){
				sb.append("&#39;");
			} else if(c == '\t'){
				sb.append("&#x9;");
			} else if(c == '\n'){
				sb.append("&#xA;");
			} else if(c == '\r'){
				sb.append("&#xD;");
			} else{

				sb.append(c);
			}
		}

		return sb.toString();
	}
}
