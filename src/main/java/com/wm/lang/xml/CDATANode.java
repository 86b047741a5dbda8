package com.wm.lang.xml;

/**
 * A CDATA section of the tree.
 */
public class CDATANode extends TextNode implements org.w3c.dom.CDATASection
{
    public CDATANode(Document owner, String text)
    {
        super(owner, text);
    }

    public short getNodeType()
    {
        return CDATA_SECTION_NODE;
    }

    public String getNodeName()
    {
        return "#cdata-section";
    }

    public void appendGeneratedMarkup(StringBuffer sb)
    {
        // The text is written between the markers without escaping.
        sb.append("<![CDATA[").append(data).append("]]>");
    }

    protected Node shallowCopy()
    {
        // A copy has the same owner document but no parent.
        return new CDATANode(ownerDoc, data);
    }
}
