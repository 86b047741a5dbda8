package com.wm.app.b2b.server.saaj;

import com.wm.app.b2b.server.Server;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.Token;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Implementation class for &lt;Detail&gt;
 */
public class Detail extends SOAPFaultElement implements javax.xml.soap.Detail {
	/**
	 * Used by SAAJDocumentBuilder when parsing; the element is built from the parsed token under
	 * the given document.
	 */
	public Detail(Document root, Token t) {
		super(root, t);
	}

	/**
	 * The name is created from an empty local name, so it carries no prefix and no namespace.
	 */
	public Detail() throws com.wm.app.b2b.server.SOAPException {
		this((Name) Name.create(""));
	}

	public Detail(Name name) throws com.wm.app.b2b.server.SOAPException {
		super(name);
		// Elements built in code are marked complete at once, unlike the parsed ones, whose tokens
		// come from the parser.
		this.isComplete(true);
	}

	public javax.xml.soap.DetailEntry addDetailEntry(javax.xml.soap.Name name) throws javax.xml.soap.SOAPException {
		DetailEntry ele = null;
		try {
			// Only this package's Name is accepted; any other javax.xml.soap.Name implementation
			// fails the cast with a ClassCastException.
			com.wm.app.b2b.server.saaj.Name wmName = (com.wm.app.b2b.server.saaj.Name) name;
			ele = new DetailEntry(wmName);
			// The owner document is set before addChild so the entry shares this Detail's
			// document.
			ele.setOwnerDocument(this.getDocument());
			if (getFirstNamespaceDecl() != null) {
				ele.fixNamespaceDecls(this);
			}
			addChild(ele);
		} catch (com.wm.app.b2b.server.SOAPException se) {
			// The server exception is wrapped in this package's SOAPException before being
			// rethrown.
			throw new SOAPException(se);
		}
		return ele;
	}

	/**
	 * Gets an iterator of the DetailEntry objects in this <CODE>Detail</CODE>
	 * object. This iterator can be empty if there are no
	 * <CODE>DetailEntry</CODE> objects contained in this <CODE>Detail</CODE>
	 * object.
	 * 
	 * @return an iterator of the DetailEntry objects in this <CODE>Detail</CODE>
	 *         object
	 */
	public Iterator getDetailEntries() {
		Node firstChild = null;
		try {
			// See if we are a document with a tree behind us first
			firstChild = this.getFirstChildWm();
			if (firstChild == null) {
				// Try and get there via the document we own
				String protocol = this.getProtocol();
				Node detailElement = null;
				// SOAP 1.1 names the fault element "detail" with no prefix, while other protocols
				// look for "SOAP-ENV:Detail".
				if ("SOAP 1.1 Protocol".equals(protocol))
					detailElement = SOAPElement.getNodeFromDocument(this.getDocument(),
							"SOAP-ENV:Envelope/SOAP-ENV:Body/SOAP-ENV:Fault/detail", protocol);
				else
					detailElement = SOAPElement.getNodeFromDocument(this.getDocument(),
							"SOAP-ENV:Envelope/SOAP-ENV:Body/SOAP-ENV:Fault/SOAP-ENV:Detail", protocol);

				if (detailElement != null)
					firstChild = detailElement.getFirstChildWm();
			}
		} catch (WMDocumentException wmde) {
			// Lookup errors are logged and not thrown, so the caller gets an empty iterator
			// instead.
			Server.logError(wmde);
		} catch (javax.xml.soap.SOAPException se) {
			Server.logError(se);
		}
		return new NodeIterator(firstChild);
	}

	public void forcePrimaryDecl(NamespaceDecl primary) {
		this.setNamespaceDecl(primary);
	}

	public javax.xml.soap.DetailEntry addDetailEntry(QName name) throws javax.xml.soap.SOAPException {
		return addDetailEntry(Name.create(name.getLocalPart(), name.getPrefix(), name.getNamespaceURI()));
	}

	public static void copyDetailEntry(ElementNode detailEntry, SOAPFaultElement ourDetail)
			throws javax.xml.soap.SOAPException {
		// The children of detailEntry are moved under ourDetail by adoptChildren.
		ourDetail.adoptChildren(detailEntry);
	}
}
