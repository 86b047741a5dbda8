/*
 * Exposes a WM text node as a SAAJ Text; the package-private constructors build it from a string,
 * empty by default, and pass true to isComplete, while the public one builds it from a Token.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.TextNode;
import com.wm.lang.xml.token.Token;

public class Text extends TextNode implements javax.xml.soap.Text {

    public Text(Document doc, Token token){
	super(doc, token);
    }

		Text(Document document) throws com.wm.app.b2b.server.SOAPException {
				super(document,"");
        isComplete(true);
    }
	
    Text(Document document, String value) throws com.wm.app.b2b.server.SOAPException {
				super(document,value);
        isComplete(true);
    }
	
	public boolean isComment(){
		return (this.getNodeType() == org.w3c.dom.Node.COMMENT_NODE);
	}

}
