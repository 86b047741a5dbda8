package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;

import org.w3c.dom.DOMException;

/**
 * A text node of the tree. As the base of the SAAJ text class it also answers the SOAP node
 * calls (value, parent element, detach).
 */
public class TextNode extends TextNodeBase implements org.w3c.dom.Text
{
    /**
     * The text is kept as given; null becomes the empty string in the base constructor.
     */
    public TextNode(Document owner, String text)
    {
        super(owner, text);
    }

    public TextNode(Document owner, Token token)
    {
        // A null token gives an empty text node rather than failing.
        super(owner, token == null ? "" : token.getText());
    }

    public short getNodeType()
    {
        return TEXT_NODE;
    }

    public String getNodeName()
    {
        return "#text";
    }

    public boolean isTextNode()
    {
        return true;
    }

    void collectText(StringBuilder sb)
    {
        sb.append(data);
    }

    public String getText()
    {
        return data;
    }

    public void appendGeneratedMarkup(StringBuffer sb)
    {
        escape(sb, data, false);
    }

    /**
     * The copy has the same owner and text but no parent or siblings; splitText relies on it
     * starting detached.
     */
    protected Node shallowCopy()
    {
        return new TextNode(ownerDoc, data);
    }

    /**
     * The offset may equal the length, which leaves an empty second node. For example, "hello"
     * split at 2 keeps "he" here and returns "llo".
     */
    public org.w3c.dom.Text splitText(int offset) throws DOMException
    {
        if (offset < 0 || offset > data.length())
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Offset out of range");
        TextNode rest = (TextNode) shallowCopy();
        rest.data = data.substring(offset);
        data = data.substring(0, offset);
        // A detached node returns the rest unattached. Otherwise the rest goes directly after this
        // node.
        if (parent != null) {
            if (nextSibling != null)
                parent.insertBefore((org.w3c.dom.Node) rest, (org.w3c.dom.Node) nextSibling);
            else
                parent.addChild(rest);
        }
        return rest;
    }

    /**
     * Empty text counts as whitespace too. trim treats every character up to U+0020 as whitespace.
     */
    public boolean isElementContentWhitespace()
    {
        return data.trim().length() == 0;
    }

    public String getWholeText()
    {
        // Walks back to the first of the adjacent text nodes, then concatenates the run forward.
        Node first = this;
        while (first.prevSibling instanceof TextNode)
            first = first.prevSibling;
        StringBuilder sb = new StringBuilder();
        for (Node n = first; n instanceof TextNode; n = n.nextSibling)
            sb.append(((TextNode) n).data);
        return sb.toString();
    }

    public org.w3c.dom.Text replaceWholeText(String content) throws DOMException
    {
        Node first = this;
        while (first.prevSibling instanceof TextNode)
            first = first.prevSibling;
        Node n = first;
        while (n instanceof TextNode) {
            // The next sibling is read before unlinking, so the walk does not rely on the links of
            // a removed node.
            Node nx = n.nextSibling;
            // Every other node of the run is removed; this node stays in place and takes the new
            // text.
            if (n != this && n.parent != null)
                n.parent.unlink(n);
            n = nx;
        }
        data = content == null ? "" : content;
        return this;
    }

    // SOAP node calls

    public String getValue()
    {
        return data;
    }

    public void setValue(String value)
    {
        setData(value);
    }

    /**
     * Only nodes of this tree are accepted. The node is added as the last child.
     */
    public void setParentElement(javax.xml.soap.SOAPElement parentElement) throws javax.xml.soap.SOAPException
    {
        if (parentElement == null)
            throw new javax.xml.soap.SOAPException("Parent element is null");
        if (!(parentElement instanceof Node))
            throw new javax.xml.soap.SOAPException("Parent element is not of this implementation");
        ((Node) parentElement).addChild(this);
    }

    public javax.xml.soap.SOAPElement getParentElement()
    {
        // Null when the parent is not a SOAP element, for example the document itself.
        return parent instanceof javax.xml.soap.SOAPElement ? (javax.xml.soap.SOAPElement) parent : null;
    }

    public void detachNode()
    {
        if (parent != null)
            parent.unlink(this);
    }

    /**
     * Recycling only detaches the node.
     */
    public void recycleNode()
    {
        detachNode();
    }
}
