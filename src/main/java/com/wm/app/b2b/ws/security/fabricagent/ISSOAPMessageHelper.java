/*
 * Converts SOAP messages between the server's own SAAJ implementation and W3C DOM documents so the
 * security agent can work on a DOM. SOAPMessageToDocument strips top-level text and the XML
 * declaration from the server document, serializes it to markup and re-parses it with a shared
 * namespace-aware factory. documentToSOAPMessage serializes a DOM back to bytes and builds a new
 * server SOAP message using the original message's protocol. Failures in either direction are
 * rethrown as SecurityException carrying a bundle key.
 */
package com.wm.app.b2b.ws.security.fabricagent;

import com.webmethods.fabric.agent.FabricMessageContext;
import com.webmethods.ws.security.helpers.SOAPMessageHelper;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.lang.xml.Node;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ISSOAPMessageHelper implements SOAPMessageHelper {

    /**
     * One factory, configured once in the static block, is shared by all calls; each conversion
     * takes a fresh DocumentBuilder from it.
     */
    private static DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

    static{
        // Without namespace awareness the parsed DOM would not keep element namespace URIs, which
        // SOAP and security header elements rely on.
        documentBuilderFactory.setNamespaceAware(true);
        // do not resolve external entities while re-parsing message markup
        try {
            // Both features share one catch, so if the first setFeature fails, the second is
            // skipped as well.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException pce) {
            // parser does not support these features; keep its defaults
        }
        // Entity references remain reference nodes in the DOM instead of being replaced by their
        // content.
        documentBuilderFactory.setExpandEntityReferences(false);
    }

    public Document SOAPMessageToDocument(SOAPMessage soapMessage){
        Document doc = null;
        try{
            // A message from any other SAAJ implementation yields null rather than an exception.
            if (!(soapMessage instanceof com.wm.app.b2b.server.saaj.SOAPMessage)){
                doc = null;
            }
            else{
                com.wm.app.b2b.server.saaj.SOAPMessage isMessage = (com.wm.app.b2b.server.saaj.SOAPMessage)soapMessage;
                com.wm.lang.xml.Document d = isMessage.getDocument();
                
                // Drop top-level text nodes and the XML declaration before serializing
                Node node = d.getFirstChildWm();
        	    while (node != null) {
        	    	// Removal changes the message's own document, so the stripped nodes are gone
        	    	// from isMessage too.
        	    	if (node.isTextNode() || node.getPITarget() == com.wm.lang.xml.Document.xmlName) {
            	        // The next sibling is read before the node is removed, so the walk
            	        // continues from the right place.
            	        Node n = node.getNextSiblingWm();
            	        d.removeChild(node);
            	        node = n;
        	    	}
        	    	else {
        	    		node = node.getNextSiblingWm();
        	    	}
        	    }
        	    d.completeLoad();
        	    
                StringBuffer sb = new StringBuffer();
                d.appendGeneratedMarkup(sb);    
                // Parsing the generated markup produces a separate DOM, so later edits to it do
                // not touch the server document.
                doc = documentBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(sb.toString())));
            } 
        }
        catch (Exception ex) {
            // Any failure here, including a parse error, becomes a SecurityException with key
            // 88.100.
            throw new com.webmethods.ws.security.SecurityException("com.wm.resources.B2BCoreMsgBundle", "88.100", ex);
        }
        return doc;
    }

    public SOAPMessage documentToSOAPMessage(SOAPMessage origSoapMessage, Document document, FabricMessageContext context) throws com.webmethods.ws.security.SecurityException {
        SOAPMessage refreshedSoapMessage = null;
        
        // A null document is refused with key 88.102 before any conversion starts.
        if (document == null) {
            throw new com.webmethods.ws.security.SecurityException("com.wm.resources.B2BCoreMsgBundle", "88.102", new Exception("placeholder"));
        }

        try {               
            DOMSource domSource = new DOMSource(document);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(outputStream);
            
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            // The output leaves out the XML declaration, matching the declaration removal in
            // SOAPMessageToDocument.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(domSource, result);
            // The original message is cast to the server's SAAJ class only to reuse its protocol.
            // A message of another class fails here and, like any transform or parse error, is
            // reported under 88.101. No MIME headers are passed to createMessage.
            refreshedSoapMessage = MessageFactory.newInstance(
                    ((com.wm.app.b2b.server.saaj.SOAPMessage)origSoapMessage).getProtocol())
                    .createMessage(null,new ByteArrayInputStream(outputStream.toByteArray()));
        } 
        catch(Exception e) {
            throw new com.webmethods.ws.security.SecurityException("com.wm.resources.B2BCoreMsgBundle", "88.101", e);
        }
        
        return refreshedSoapMessage;
    }
}
