/*
 * Builds an Axiom OMDocument from a stream of element events supplied through the
 * ISDocumentToXMLSerializer calls. startElement only records a name, and addAttribute and
 * addNamespace buffer declarations. startElementEnd turns those buffers into namespaces and
 * attributes, creates the element under currentElement and descends into it. After that, addBody
 * adds text, CDATA or MTOM-optimized binary, and endElement climbs back to the parent. Prefixes
 * resolve against pending declarations, then the element tree, or the init nsDecls before any
 * element exists; getResult returns the tree and getString serializes it.
 */
package com.wm.app.b2b.services;

import com.wm.app.b2b.server.soap.attachments.AttachmentsUtil;
import com.wm.app.b2b.util.QueryDocument;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.Values;
import com.wm.util.XOPObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.OMText;

public class ISDocumentToAXIOMSerializer implements ISDocumentToXMLSerializer
{

	private OMFactory omFactory;
	private OMDocument document;
	/**
	 * Element that new children and body text attach to; null until the first element is built.
	 */
	private OMElement currentElement = null;
	private boolean addHeader;
	/**
	 * Prefix-to-namespace map from the nsDecls input, consulted only while no element has been
	 * built.
	 */
	private LinkedHashMap<String, OMNamespace> nsDeclsMap = new LinkedHashMap<String, OMNamespace>();
	private ArrayList<OMAttribute> attrList = new ArrayList<OMAttribute>();
	private ArrayList<OMNamespace> namespaceAttrList = new ArrayList<OMNamespace>();
	private LinkedHashMap<String, String> attrMap = new LinkedHashMap<String, String>();
	/**
	 * Namespaces gathered by addNamespace, keyed by prefix with the first URI kept, declared on
	 * the root by getResult when setNamespaceURIsToRoot is on.
	 */
	private Map<String, OMNamespace> allNamespaces = new HashMap<String, OMNamespace>();
	private String newElementName = null;
    /**
     * Byte length a binary body must exceed to be sent as optimized MTOM content; set by init.
     */
    long threshold = 0;
    private String soapVersion = null;

    public ISDocumentToAXIOMSerializer(String soapVersion) {
		omFactory = OMAbstractFactory.getOMFactory();
		document = omFactory.createOMDocument();
		this.soapVersion = soapVersion;
	}
    
    public void addAttribute(String attrName, String attrValue) {
		attrMap.put(attrName, attrValue);
	}

	public void addBody(Object bodyValue, NSField field) throws IOException {
        String stringValue = null;
		String contentType = null;
		if (bodyValue instanceof XOPObject) {
			stringValue = ((XOPObject)bodyValue).getBase64EncodedContent();
			contentType = ((XOPObject)bodyValue).getContentType();
		}
		else
			stringValue = bodyValue.toString();
		 OMText body = null;
		 if ( stringValue != null ){
			 // A binary field whose text, as platform-default bytes, is longer than threshold is
			 // sent as optimized content only if it is in canonical form; with a threshold of 0
			 // any non-empty binary body qualifies.
			 if ((field != null) && (AttachmentsUtil.isBinaryField(field) && stringValue.getBytes().length > threshold ) ) {
	                if (AttachmentsUtil.isCanonical(stringValue))
					    body = omFactory.createOMText(stringValue, contentType, true);
					else
						// MTOM optimization only supported for content encoded in canonical form
						JournalLogger.logWarning(9321, 88);
				}
		         // Short, non-binary or non-canonical values fall back to plain text, split around
		         // CDATA sections.
		         if (body == null) {
		        	 addStringBody(stringValue, 0) ;
		        	 return;
		         }		        
		 }
		 else 
			 body = omFactory.createOMText(((XOPObject)bodyValue).getContentDataHandler(), true);
		 currentElement.addChild(body);
	}

	private void addStringBody(String stringValue, int index) {
		OMText body = null;
		// Splits the text at each complete CDATA section: for "a<![CDATA[b]]>c" it adds text "a",
		// then CDATA "b" (read from 9 characters after the marker start), then recurses from index
		// 14 to add text "c"; a marker with no later "]]>" stays plain text.
		int i = stringValue.indexOf("<![CDATA[", index);
		if (i > -1 && stringValue.indexOf("]]>", i) > i ) {
			if (i > 0) {
				String regularText = stringValue.substring(index, i);
				body = omFactory.createOMText(regularText);
				currentElement.addChild(body);				
			}
			String cdataVal = stringValue.substring(i+9, stringValue.indexOf("]]>", i));
			body = omFactory.createOMText(cdataVal, OMNode.CDATA_SECTION_NODE);
			currentElement.addChild(body);
			i = stringValue.indexOf("]]>", i) + 3;
			// Stops when the CDATA section ends the string, so no empty trailing text node is
			// added.
			if ( i == stringValue.length() )
				return;
			addStringBody(stringValue, i);
		}
		else {
			body = omFactory.createOMText(stringValue.substring(index));
			currentElement.addChild(body);
		}
	}

	public int addDTDHeader(String rootLocalName, String rootNSPrefix, String publicID, String systemID) {
		return 0;
	}

	public void close() throws IOException {

	}

	public void endElement(String key) {
		OMContainer parent = currentElement.getParent();
		// At the root the parent is the document, so currentElement stays on the root element.
		if( parent instanceof OMElement ) {
			currentElement = (OMElement) parent;
		}
	}

	public void endHeader() throws LocalizedException {

	}

	public Object getResult() throws Exception {
		if (RecordToDocumentService.setNamespaceURIsToRoot && allNamespaces != null) {
			OMElement omDocumentElement = document.getOMDocumentElement();	
			Set<Map.Entry<String, OMNamespace>> namespaceSet = allNamespaces.entrySet();
			Iterator<Map.Entry<String, OMNamespace>> iterator = namespaceSet.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, OMNamespace> oneNamespace = iterator.next();
				omDocumentElement.declareNamespace(oneNamespace.getValue());
				
			}
		}
		return document;
	}

	public void init(IData in) {
		IDataCursor idc = in.getCursor();
		if (idc.first("addHeader")) {
			addHeader = IDataUtil.getBoolean(idc);
		}
		if (idc.first("nsDecls")) {
			Object nsDeclsObj = idc.getValue();
			if (nsDeclsObj != null) {
				// Prefix and URI pairs from nsDecls become Axiom namespaces for resolving prefixes
				// before any element exists.
				Values nsDecls = QueryDocument.createNsDecls(nsDeclsObj, "recordToDocument");
			    IDataCursor nsDeclsCursor = nsDecls.getCursor();

			    while(nsDeclsCursor.next()){
			        String prefix = nsDeclsCursor.getKey();
			        String namespaceURI = nsDeclsCursor.getValue().toString();
					this.nsDeclsMap.put(prefix, omFactory.createOMNamespace(namespaceURI, prefix));
						
				}
			}
		 
		}
		idc.destroy();
        // The MTOMThreshold property is multiplied by 1024, so a value of 2 gives a threshold of
        // 2048 bytes; a non-numeric value makes parseInt throw NumberFormatException.
        threshold = 1024 * Integer.parseInt(Config.getProperty("0", "watt.server.SOAP.MTOMThreshold")); 
	}

	public void startElement(String elementName) {
		newElementName = elementName;
	}

	public void startElementEnd() {
		// No pending element name means the buffered attributes belong to the XML declaration, so
		// version, encoding and standalone are copied onto the document instead of creating an
		// element.
		if (newElementName == null) {
			extractNamespaces();
			addDocumentAttributes();
			newElementName = null;
			attrList.clear();
			namespaceAttrList.clear();
			attrMap.clear();
			return;
		}
		extractNamespaces();
		String prefix = "";
		String localPart = newElementName;
		int colonIndex = newElementName.indexOf(':');
		// An element name splits at its first colon, so "ns:item" gives prefix "ns" and local part
		// "item"; an unprefixed name uses prefix "", the default namespace.
		if (colonIndex > 0) {
			prefix = newElementName.substring(0, colonIndex);
			localPart = newElementName.substring(colonIndex + 1);
		}		
		OMNamespace omNamespace = findNamespaceURI(prefix);	
		OMElement childElement = omFactory.createOMElement(localPart, omNamespace);
		addAttributes(childElement);
		// The first element becomes the document root; later ones are nested under the current
		// element and become current until endElement.
		if (currentElement == null) {
			currentElement = childElement;
			document.addChild(currentElement);
		}
		else {
			currentElement.addChild(childElement) ;
			currentElement = childElement;
		}
		// Clearing the buffers here keeps one element's declarations and attributes from carrying
		// over to the next.
		newElementName = null;
		attrList.clear();
		namespaceAttrList.clear();
		attrMap.clear();
	}

	private void addDocumentAttributes() {
		for (int i = 0; i < attrList.size(); i++) {
			OMAttribute omAttribute = attrList.get(i);
			String attrName = omAttribute.getLocalName();
			String attrValue = omAttribute.getAttributeValue();
			if ("version".equals(attrName))
				document.setXMLVersion(attrValue);
			else if ("encoding".equals(attrName))
				document.setCharsetEncoding(attrValue);
			else if ("standalone".equals(attrName))
				document.setStandalone(attrValue);
		}
	}	
	/**
	 * Runs two passes so attributes can use prefixes declared on the same element: first xmlns
	 * entries become namespaces, then every other entry becomes an attribute whose prefix resolves
	 * through findNamespaceURI, unprefixed ones getting no namespace.
	 */
	private void extractNamespaces() {		
		String[] qNameParts;
		String localName, prefix;
		OMNamespace omNamespace;
		Set<Map.Entry<String, String>> attrSet = attrMap.entrySet();
		Iterator<Map.Entry<String, String>> attrEntries = attrSet.iterator();
		while (attrEntries.hasNext()) {
			Map.Entry<String, String> attr = attrEntries.next();
			String attrName = attr.getKey();
			qNameParts = parseName(attrName);
			prefix = qNameParts[0];
			localName = qNameParts[1];
			if ("xmlns".equals(prefix)) { //xmlns:abc=""
				// A bare xmlns declares the default namespace, kept with the empty prefix.
				namespaceAttrList.add(omFactory.createOMNamespace(attr.getValue(), localName == null ? "" : localName));
			}

		}
		attrEntries = attrSet.iterator(); //reset
		while (attrEntries.hasNext()){
			Map.Entry<String, String> attr = attrEntries.next();
			String attrName = attr.getKey();
			qNameParts = parseName(attrName);
			prefix = qNameParts[0];
			localName = qNameParts[1];
			omNamespace = null;
			if ("xmlns".equals(prefix)) { //xmlns:abc=""
				continue;
			}
			else {
				//not a namespace
				omNamespace = findNamespaceURI(prefix);					
			}
			attrList.add(omFactory.createOMAttribute(localName, omNamespace, attr.getValue()));
		}
	}
	/**
	 * Returns prefix and local part: "xmlns:abc" gives xmlns and abc, a bare xmlns gives xmlns and
	 * null, and "id" or a name starting with a colon gives null and the whole name.
	 */
	private String[] parseName(String name) {
		String[] qNameParts = new String[2];
		qNameParts[0] = null;
		qNameParts[1] = name;
		int colonIndex = name.indexOf(':');			
		if (colonIndex > 0) {
			qNameParts[0] = name.substring(0, colonIndex);
			qNameParts[1] = name.substring(colonIndex + 1);
		} else if ("xmlns".equals(name)) {
			qNameParts[0] = "xmlns";
			qNameParts[1] = null;
		}
		return qNameParts;
	}
	private void addAttributes(OMElement childElement) {
		for (int i = 0; i < namespaceAttrList.size(); i++) {
			OMNamespace omNamespace = namespaceAttrList.get(i);
			childElement.declareNamespace(omNamespace);
		}
		for (int i = 0; i < attrList.size(); i++) {
			OMAttribute omAttribute = attrList.get(i);
			childElement.addAttribute(omAttribute);
		}	
	}

	private OMNamespace findNamespaceURI(String prefix) {
		if (prefix == null) return null;
		OMNamespace omNamespace;
		// Declarations pending on the element now being built take precedence.
		for (int i = 0; i < namespaceAttrList.size(); i++){
			omNamespace = namespaceAttrList.get(i);
			if (prefix.equals(omNamespace.getPrefix()))
				return omNamespace;		
		}
		// Once an element exists, only the element tree is searched and nsDeclsMap is not used;
		// before that, only nsDeclsMap is.
		if (currentElement != null) {
			//Given element is already built, look for namespace 
			//and if it matches with the given prefix return it
			 omNamespace = currentElement.findNamespaceURI(prefix);	
			if (omNamespace != null)
				return omNamespace;
		}				
		else {
			//Look for the prefix in nsdeclmap and return, if a match found
			omNamespace = this.nsDeclsMap.get(prefix);
			if (omNamespace != null)
				return omNamespace;
		}
		return null;
	}

	public void startHeader(boolean fullHeader) {

	}
	
	public void addNamespace(String prefix, String uri) {
		OMNamespace givenOMNamespace = omFactory.createOMNamespace(uri, prefix);
		if (RecordToDocumentService.setNamespaceURIsToRoot && allNamespaces != null && allNamespaces.containsKey(prefix) == false) {
			allNamespaces.put(prefix, givenOMNamespace);
		}
		// Buffered for the element now being built, so it must be called before startElementEnd
		// clears the list.
		namespaceAttrList.add(givenOMNamespace);
	}

	public String getString() throws XMLStreamException, UnsupportedEncodingException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		OMOutputFormat  omOutputFormat = new OMOutputFormat();
		// The addHeader flag read by init is passed as the ignore-declaration setting.
		omOutputFormat.setIgnoreXMLDeclaration(addHeader);
		document.serializeAndConsume(bao, omOutputFormat);
		// The output bytes are decoded as UTF-8.
		return new String(bao.toByteArray(), "UTF-8");
	}

}
