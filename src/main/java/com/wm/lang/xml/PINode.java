package com.wm.lang.xml;

import com.wm.util.Name;

import org.w3c.dom.DOMException;

/**
 * A processing instruction of the tree; the XML declaration is one with the target
 * <code>xml</code>.
 */
public class PINode extends Node implements org.w3c.dom.ProcessingInstruction
{
    private final Name target;
    private String data;

    public PINode(Document owner, String target, String data)
    {
        super(owner);
        this.target = Name.create(target);
        // Null data is stored as "", so getData and the markup code never see null.
        this.data = data == null ? "" : data;
    }

    public Name getPITarget()
    {
        return target;
    }

    public String getTarget()
    {
        return target.toString();
    }

    public String getData()
    {
        return data;
    }

    public void setData(String data) throws DOMException
    {
        this.data = data == null ? "" : data;
    }

    public short getNodeType()
    {
        return PROCESSING_INSTRUCTION_NODE;
    }

    public String getNodeName()
    {
        return target.toString();
    }

    public String getNodeValue()
    {
        return data;
    }

    /**
     * A processing instruction adds nothing to getText or getTextContent.
     */
    void collectText(StringBuilder sb)
    {
    }

    public void appendGeneratedMarkup(StringBuffer sb)
    {
        sb.append("<?").append(target);
        // The space is written only when there is data: "<?t?>" against "<?t d?>".
        if (data.length() > 0)
            sb.append(' ').append(data);
        sb.append("?>");
    }

    protected Node shallowCopy()
    {
        // The copy keeps the same owner document.
        return new PINode(ownerDoc, target.toString(), data);
    }
}
