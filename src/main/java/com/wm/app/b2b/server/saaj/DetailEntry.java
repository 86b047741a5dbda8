package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.token.Token;

/**
 * Implementation class for the entries of a &lt;Detail&gt; element in a SOAPFault
 */
public class DetailEntry extends SOAPFaultElement implements javax.xml.soap.DetailEntry {

	public DetailEntry(Document root, Token t) {
		super(root, t);
	}

	public DetailEntry() throws com.wm.app.b2b.server.SOAPException {
		this((Name) Name.create(""));
	}

	public DetailEntry(Name name) throws com.wm.app.b2b.server.SOAPException {
		// The local name is set again from the Name so the node keeps the unprefixed part.
		super(name);
		this.isComplete(true);
		this.setLocalName(com.wm.util.Name.create(name.getLocalName()));
	}

}
