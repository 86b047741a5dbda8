package com.wm.lang.xml;

import com.wm.util.Name;

import org.w3c.dom.DOMException;
import org.w3c.dom.TypeInfo;

/**
 * An attribute of an element: a local name, the namespace declaration its prefix resolves to,
 * and a value.
 */
public class Attribute extends Node implements org.w3c.dom.Attr
{
    protected Name localName;
    protected Name prefix;
    protected NamespaceDecl nsDecl;
    protected String value;
    protected ElementNode ownerElement;

    public Attribute(Document owner, NamespaceDecl decl, Name localName, String value)
    {
        super(owner);
        this.nsDecl = decl;
        this.localName = localName;
        // A null value is stored as "", so getValue, the text and the markup never see null.
        this.value = value == null ? "" : value;
        if (decl != null)
            this.prefix = decl.getPrefixWm();
    }

    /** An attribute whose prefix is resolved once it is on an element. */
    static Attribute unresolved(Document owner, Name prefix, Name localName, String value)
    {
        // Built with no declaration, so getNamespaceURI is null until setNamespaceDecl. The prefix
        // is kept here until then.
        Attribute a = new Attribute(owner, (NamespaceDecl) null, localName, value);
        a.prefix = prefix;
        return a;
    }

    public void setNamespaceDecl(NamespaceDecl decl)
    {
        nsDecl = decl;
        // A declaration replaces the prefix with its own, and null clears both. A prefix set by
        // unresolved is therefore lost.
        prefix = decl == null ? null : decl.getPrefixWm();
    }

    public NamespaceDecl getNamespaceDecl()
    {
        return nsDecl;
    }

    public Name getPrefixWm()
    {
        return prefix;
    }

    public Name getLocalNameWm()
    {
        return localName;
    }

    public Name getNamespaceUri()
    {
        return nsDecl == null ? null : nsDecl.getUriWm();
    }

    public String getName()
    {
        // Gives "a" when the prefix is null or empty, otherwise "p:a".
        if (prefix == null || prefix.length() == 0)
            return String.valueOf(localName);
        return prefix + ":" + localName;
    }

    public String getNodeName()
    {
        return getName();
    }

    public short getNodeType()
    {
        return ATTRIBUTE_NODE;
    }

    public String getLocalName()
    {
        return localName == null ? null : localName.toString();
    }

    public String getPrefix()
    {
        return prefix == null ? null : prefix.toString();
    }

    public String getNamespaceURI()
    {
        Name u = getNamespaceUri();
        // An empty URI is reported as null, which DOM uses for "no namespace".
        return (u == null || u.length() == 0) ? null : u.toString();
    }

    public boolean getSpecified()
    {
        return true;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value) throws DOMException
    {
        this.value = value == null ? "" : value;
    }

    public String getNodeValue()
    {
        return value;
    }

    public void setNodeValue(String v)
    {
        setValue(v);
    }

    public String getTextContent()
    {
        return value;
    }

    public void setTextContent(String v)
    {
        setValue(v);
    }

    public org.w3c.dom.Element getOwnerElement()
    {
        return ownerElement;
    }

    void setOwner(ElementNode e)
    {
        ownerElement = e;
    }

    public TypeInfo getSchemaTypeInfo()
    {
        return null;
    }

    public boolean isId()
    {
        // An attribute named "id" in any case, e.g. "ID", counts as an ID. Document.getElementById
        // depends on this.
        return "id".equalsIgnoreCase(getLocalName());
    }

    void collectText(StringBuilder sb)
    {
        sb.append(value);
    }

    public void appendGeneratedMarkup(StringBuffer sb)
    {
        sb.append(getName()).append("=\"");
        escape(sb, value, true);
        sb.append('"');
    }

    protected Node shallowCopy()
    {
        Attribute a = new Attribute(ownerDoc, nsDecl, localName, value);
        // The prefix is copied separately, so a copy of an unresolved attribute keeps it. A copy
        // has no owner element.
        a.prefix = prefix;
        return a;
    }
}
