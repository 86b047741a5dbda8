package com.wm.lang.xml;

import com.wm.util.Name;

/**
 * A namespace declaration (<code>xmlns:prefix="uri"</code>). The declarations in scope of an
 * element form a chain: the element's own declarations first, then those of its ancestors, so
 * a prefix or URI is looked up by walking the chain.
 */
public class NamespaceDecl extends Attribute
{
    /**
     * All xmlns attributes are in this namespace, whatever URI they declare. getNamespaceURI
     * returns it.
     */
    public static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";

    private static final Name XMLNS = Name.create("xmlns");

    /** No scope chain is longer; a longer walk means the chain loops and is cut off. */
    static final int MAX_CHAIN = 10000;

    protected Name declPrefix;
    protected Name uri;
    protected NamespaceDecl next;
    protected Node owner;

    public NamespaceDecl(Name prefix, Name uri)
    {
        // An empty prefix counts as none. The default declaration is the attribute "xmlns". A
        // prefixed one has the prefix as its local name and xmlns as its own prefix, as in
        // xmlns:p.
        super((Document) null, (NamespaceDecl) null, prefix == null || prefix.length() == 0 ? XMLNS : prefix, uri == null ? "" : uri.toString());
        this.declPrefix = (prefix == null || prefix.length() == 0) ? null : prefix;
        this.uri = uri;
        this.prefix = declPrefix == null ? null : XMLNS;
    }

    /** The prefix declared; null for the default namespace. */
    public Name getPrefixWm()
    {
        return declPrefix;
    }

    /** The prefix declared, as a string; null for the default namespace. */
    public String getPrefix()
    {
        return declPrefix == null ? null : declPrefix.toString();
    }

    /** The prefix declared, or "xmlns" for the default namespace. */
    public String getLocalName()
    {
        return declPrefix == null ? "xmlns" : declPrefix.toString();
    }

    public String getName()
    {
        return declPrefix == null ? "xmlns" : "xmlns:" + declPrefix;
    }

    public String getNamespaceURI()
    {
        return XMLNS_URI;
    }

    public Name getUri()
    {
        return uri;
    }

    Name getUriWm()
    {
        return uri;
    }

    public Name getNamespaceUri()
    {
        return Name.create(XMLNS_URI);
    }

    public String getValue()
    {
        return uri == null ? "" : uri.toString();
    }

    public void setValue(String v)
    {
        uri = Name.create(v == null ? "" : v);
        // The attribute value is kept equal to the URI.
        value = uri.toString();
    }

    /** The URI the prefix is bound to in this chain; null when it is not declared. */
    public Name getUri(Name prefix)
    {
        NamespaceDecl d = lookupByPrefix(prefix);
        return d == null ? null : d.uri;
    }

    /** The first declaration in this chain for the prefix (null for the default namespace). */
    public NamespaceDecl lookupByPrefix(Name prefix)
    {
        // An empty prefix is looked up as the default namespace.
        if (prefix != null && prefix.length() == 0)
            prefix = null;
        int guard = 0;
        // The first match is the innermost declaration, since the element's own declarations come
        // first in the chain.
        for (NamespaceDecl d = this; d != null && guard++ < MAX_CHAIN; d = d.next) {
            if (prefix == null ? d.declPrefix == null : prefix.equals(d.declPrefix))
                return d;
        }
        return null;
    }

    /** The first declaration in this chain that binds the URI. */
    public NamespaceDecl lookupByUri(Name uri)
    {
        // A null URI never matches.
        if (uri == null)
            return null;
        int guard = 0;
        for (NamespaceDecl d = this; d != null && guard++ < MAX_CHAIN; d = d.next)
            if (uri.equals(d.uri))
                return d;
        return null;
    }

    public NamespaceDecl getNext()
    {
        return next;
    }

    /** Makes the given declaration (and its chain) follow this one. */
    public void attachNamespaceDecl(NamespaceDecl d)
    {
        // a declaration already further down the chain from d would make the chain loop
        int guard = 0;
        for (NamespaceDecl x = d; x != null && guard++ < MAX_CHAIN; x = x.next)
            if (x == this)
                return;
        // The call returns earlier, leaving next unchanged, when this declaration is reachable
        // from d.
        next = d;
    }

    /** The element (or document) that declares this namespace. */
    public Node getOwner()
    {
        return owner;
    }

    public void setOwnerElement(ElementNode e)
    {
        // Sets owner, ownerElement and ownerDoc together. setOwnerNode leaves ownerDoc as it is.
        owner = e;
        ownerElement = e;
        if (e != null)
            ownerDoc = e.getDocument();
    }

    void setOwnerNode(Node n)
    {
        owner = n;
        // A non-element owner, such as a document, leaves ownerElement null.
        ownerElement = n instanceof ElementNode ? (ElementNode) n : null;
    }

    public void appendGeneratedMarkup(StringBuffer sb)
    {
        sb.append(getName()).append("=\"");
        escape(sb, getValue(), true);
        sb.append('"');
    }

    protected Node shallowCopy()
    {
        // The copy has no chain and no owner.
        return new NamespaceDecl(declPrefix, uri);
    }
}
