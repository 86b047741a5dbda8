package com.wm.lang.xml;

/**
 * A comment of the tree.
 */
public class CommentNode extends TextNodeBase implements org.w3c.dom.Comment
{
    public CommentNode(Document owner, String text)
    {
        super(owner, text);
    }

    public short getNodeType()
    {
        return COMMENT_NODE;
    }

    public String getNodeName()
    {
        return "#comment";
    }

    /**
     * Comments add nothing, so the collected text of an enclosing node leaves them out.
     */
    void collectText(StringBuilder sb)
    {
    }

    public void appendGeneratedMarkup(StringBuffer sb)
    {
        // The text is written between the markers as it is.
        sb.append("<!--").append(data).append("-->");
    }

    protected Node shallowCopy()
    {
        return new CommentNode(ownerDoc, data);
    }
}
