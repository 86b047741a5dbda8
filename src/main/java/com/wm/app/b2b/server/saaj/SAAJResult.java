package com.wm.app.b2b.server.saaj;

import javax.xml.soap.Node;

/**
 * This class represents the contract for <CODE>Result</CODE>
 * implementations
 * to create the DOM tree supporting the <CODE>SOAPPart</CODE> or the subtree
 * of <CODE>SOAPPart</CODE> in the case of
 * <CODE>SOAPFactory.createElement(source)</CODE>.
 * Using this mechanism users should be able to plugin any DOM implementation
 * into a SAAJ tree.
 * 
 * @see javax.xml.soap.SOAPFactory#createElement(javax.xml.transform.Source)
 */
public class SAAJResult extends javax.xml.soap.SAAJResult {
    private Node _rootNode = null;

    public SAAJResult() throws javax.xml.soap.SOAPException {
        super();
    }

    public SAAJResult(SOAPElement rootNode)
            throws javax.xml.soap.SOAPException {
        super(rootNode);
        // The root is kept here because getResult reads it; the no-arg and protocol constructors
        // leave it null.
        this._rootNode = rootNode;
    }

    public SAAJResult(SOAPMessage message)
            throws javax.xml.soap.SOAPException {
        super(message);
        // For a message the root is its SOAP part, so getResult returns the envelope.
        this._rootNode = message.getSOAPPart();
    }

    public SAAJResult(String protocol) throws javax.xml.soap.SOAPException {
        super(protocol);
    }

    /**
     * Returns the <CODE>Node</CODE> that is the root of the tree built from
     * the source object.
     * 
     * @return the resulting <CODE>Node</CODE>.
     */
    public Node getResult() {
        // This returns the root's first child, not the root itself; when no root was given
        // it reads the node held by the base class.
        Node root = (this._rootNode != null) ? this._rootNode : (Node) getNode();
        return (Node) root.getFirstChild();
    }

}
