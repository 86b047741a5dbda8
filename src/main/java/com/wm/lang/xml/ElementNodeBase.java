package com.wm.lang.xml;

/**
 * A node that has a scope of namespace declarations and children: an element or a document.
 */
public abstract class ElementNodeBase extends Node
{
    /**
     * Head of the scope chain: the node's own declarations first, then those of the enclosing
     * scopes.
     */
    protected NamespaceDecl firstNsDecl;

    protected ElementNodeBase()
    {
    }

    protected ElementNodeBase(Document owner)
    {
        super(owner);
    }

    public NamespaceDecl getFirstNamespaceDecl()
    {
        return firstNsDecl;
    }

    public void setFirstNamespaceDecl(NamespaceDecl decl)
    {
        firstNsDecl = decl;
    }

    /**
     * Whether this is an element of the given local name in the given namespace (no namespace
     * for a null or empty URI).
     */
    public boolean equals(String localName, String uri) throws WMDocumentException
    {
        // A document never matches.
        if (!(this instanceof ElementNode))
            return false;
        String l = getLocalName();
        String u = getNamespaceURI();
        boolean noUri = uri == null || uri.length() == 0;
        boolean noU = u == null || u.length() == 0;
        return l != null && l.equals(localName) && (noUri ? noU : uri.equals(u));
    }

    public String lookupNamespaceURI(String prefix)
    {
        if (firstNsDecl == null)
            return super.lookupNamespaceURI(prefix);
        com.wm.util.Name u = firstNsDecl.getUri(prefix == null ? null : com.wm.util.Name.create(prefix));
        // An empty URI is reported as null, the same as an undeclared prefix.
        return (u == null || u.length() == 0) ? null : u.toString();
    }

    public String lookupPrefix(String namespaceURI)
    {
        if (firstNsDecl == null || namespaceURI == null)
            return null;
        NamespaceDecl d = firstNsDecl.lookupByUri(com.wm.util.Name.create(namespaceURI));
        return d == null ? null : d.getPrefix();
    }

    public boolean isDefaultNamespace(String namespaceURI)
    {
        String u = lookupNamespaceURI(null);
        // With no default namespace in scope, only a null URI counts as the default.
        return u == null ? namespaceURI == null : u.equals(namespaceURI);
    }
}
