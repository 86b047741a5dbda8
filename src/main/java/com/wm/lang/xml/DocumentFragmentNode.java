package com.wm.lang.xml;

/**
 * A document fragment: children moved together into another node.
 */
public class DocumentFragmentNode extends Node implements org.w3c.dom.DocumentFragment
{
    public DocumentFragmentNode(Document owner)
    {
        super(owner);
    }

    public short getNodeType()
    {
        return DOCUMENT_FRAGMENT_NODE;
    }

    public String getNodeName()
    {
        return "#document-fragment";
    }

    public void appendGeneratedMarkup(StringBuffer sb)
    {
        // A fragment has no markup of its own; only its children are written.
        appendChildrenMarkup(sb);
    }

    protected Node shallowCopy()
    {
        // The copy is empty and has the same owner.
        return new DocumentFragmentNode(ownerDoc);
    }
}
