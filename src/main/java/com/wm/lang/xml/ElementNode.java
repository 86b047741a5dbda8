package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;
import com.wm.util.Name;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of the tree: a local name whose prefix resolves through the namespace
 * declarations in scope, attributes, and children.
 */
public class ElementNode extends ElementNodeBase implements org.w3c.dom.Element, Cloneable
{
    protected Name localName;
    protected Name prefix;
    protected NamespaceDecl nsDecl;
    protected List<Attribute> attrs = new ArrayList<Attribute>();
    protected boolean shownAsEmpty;
    private boolean resolved;

    public ElementNode()
    {
        super();
    }

    public ElementNode(Document owner, Name prefix, Name localName)
    {
        super(owner);
        this.prefix = (prefix == null || prefix.length() == 0) ? null : prefix;
        this.localName = localName;
        relink();
    }

    /** An element from a start or empty tag: its name, declarations and attributes. */
    public ElementNode(Document owner, Token token)
    {
        super(owner);
        if (token == null)
            return;
        this.localName = token.localName;
        this.prefix = token.prefix;
        List<NamespaceDecl> own = new ArrayList<NamespaceDecl>();
        for (int i = 0; i < token.getAttributeCount(); i++) {
            String qn = token.getAttributeName(i);
            String v = token.getAttributeValue(i);
            if (qn.equals("xmlns")) {
                own.add(new NamespaceDecl(null, Name.create(v)));
            } else if (qn.startsWith("xmlns:")) {
                own.add(new NamespaceDecl(Name.create(qn.substring(6)), Name.create(v)));
            } else {
                int colon = qn.indexOf(':');
                Attribute a;
                if (colon > 0)
                    a = Attribute.unresolved(owner, Name.create(qn.substring(0, colon)), Name.create(qn.substring(colon + 1)), v);
                else
                    a = Attribute.unresolved(owner, null, Name.create(qn), v);
                a.setOwner(this);
                attrs.add(a);
            }
        }
        setOwnDecls(own);
    }

    /**
     * This element's own declarations: those at the head of its scope chain that it owns.
     */
    protected List<NamespaceDecl> ownDecls()
    {
        List<NamespaceDecl> l = new ArrayList<NamespaceDecl>();
        for (NamespaceDecl d = firstNsDecl; d != null && d.getOwner() == this && l.size() < 10000; d = d.getNext())
            l.add(d);
        return l;
    }

    /** Makes these the element's own declarations, in front of the enclosing scope. */
    protected void setOwnDecls(List<NamespaceDecl> own)
    {
        NamespaceDecl outer = outerScope();
        for (int i = 0; i < own.size(); i++) {
            NamespaceDecl d = own.get(i);
            d.setOwnerNode(this);
            d.ownerDoc = ownerDoc;
            d.attachNamespaceDecl(i + 1 < own.size() ? own.get(i + 1) : outer);
        }
        firstNsDecl = own.isEmpty() ? outer : own.get(0);
        resolveNames();
    }

    private void addOwnDecl(NamespaceDecl d)
    {
        List<NamespaceDecl> own = ownDecls();
        own.add(d);
        setOwnDecls(own);
    }

    /** The scope chain of the parent (or document) this element is in. */
    private NamespaceDecl outerScope()
    {
        if (parent instanceof ElementNodeBase)
            return ((ElementNodeBase) parent).getFirstNamespaceDecl();
        if (ownerDoc != null)
            return ownerDoc.getFirstNamespaceDecl();
        return XMLTreeBuilder.xmlNamespaceDecl;
    }

    /**
     * Links this element's own declarations in front of the enclosing scope and resolves the
     * prefixes of its name and attributes.
     */
    protected void relink()
    {
        setOwnDecls(ownDecls());
    }

    protected void resolveNames()
    {
        NamespaceDecl d = firstNsDecl == null ? null : firstNsDecl.lookupByPrefix(prefix);
        if (d == null && prefix == null)
            d = XMLTreeBuilder.defaultNamespaceDecl;
        if (d != null || !resolved)
            nsDecl = d;
        for (Attribute a : attrs) {
            if (a.prefix != null && firstNsDecl != null) {
                NamespaceDecl ad = firstNsDecl.lookupByPrefix(a.prefix);
                if (ad != null)
                    a.nsDecl = ad;
            }
        }
        resolved = true;
    }

    protected void childAdded(Node child)
    {
        if (child instanceof ElementNode)
            ((ElementNode) child).scopeChanged();
    }

    /** Called when this element was moved under another parent. */
    void scopeChanged()
    {
        relink();
        for (Node c = firstChild; c != null; c = c.nextSibling)
            if (c instanceof ElementNode)
                ((ElementNode) c).scopeChanged();
    }

    // ------------------------------------------------------------------ names

    public Name getLocalNameWm()
    {
        return localName;
    }

    public void setLocalName(Name name)
    {
        localName = name;
    }

    public Name getNamespacePrefix()
    {
        return prefix;
    }

    public void setNamespacePrefix(Name p)
    {
        prefix = (p == null || p.length() == 0) ? null : p;
        // a prefix not declared in scope is declared here for the namespace the element keeps
        if (prefix != null && getNamespaceUri() != null && (firstNsDecl == null || firstNsDecl.lookupByPrefix(prefix) == null))
            addOwnDecl(new NamespaceDecl(prefix, getNamespaceUri()));
        else
            resolveNames();
    }

    public NamespaceDecl getNamespaceDecl()
    {
        return nsDecl;
    }

    public void setNamespaceDecl(NamespaceDecl decl)
    {
        nsDecl = decl;
        prefix = decl == null ? null : decl.getPrefixWm();
    }

    public Name getNamespaceUri()
    {
        if (nsDecl == null)
            return null;
        Name u = nsDecl.getUri();
        return (u == null || u.length() == 0) ? null : u;
    }

    public String getNamespaceURI()
    {
        Name u = getNamespaceUri();
        return u == null ? null : u.toString();
    }

    public String getLocalName()
    {
        return localName == null ? null : localName.toString();
    }

    public String getPrefix()
    {
        return prefix == null ? null : prefix.toString();
    }

    public void setPrefix(String p) throws DOMException
    {
        setNamespacePrefix(p == null ? null : Name.create(p));
    }

    public String getTagName()
    {
        if (prefix == null)
            return String.valueOf(localName);
        return prefix + ":" + localName;
    }

    public String getNodeName()
    {
        return getTagName();
    }

    public short getNodeType()
    {
        return ELEMENT_NODE;
    }

    public boolean isShownAsEmpty()
    {
        return shownAsEmpty;
    }

    public void isShownAsEmpty(boolean b)
    {
        shownAsEmpty = b;
    }

    // ------------------------------------------------------------------ declarations

    /** This element's own declarations, one after another; null after the last. */
    public NamespaceDecl getNextNamespaceDecl(NamespaceDecl decl)
    {
        List<NamespaceDecl> ownDecls = ownDecls();
        if (ownDecls.isEmpty())
            return null;
        if (decl == null)
            return ownDecls.get(0);
        int i = ownDecls.indexOf(decl);
        return (i >= 0 && i + 1 < ownDecls.size()) ? ownDecls.get(i + 1) : null;
    }

    /** Declares a prefix on this element (replacing an own declaration of the same prefix). */
    public void assignNamespaceDecl(Name prefix, Name uri)
    {
        if (prefix != null && prefix.length() == 0)
            prefix = null;
        for (NamespaceDecl d : ownDecls()) {
            if (prefix == null ? d.getPrefixWm() == null : prefix.equals(d.getPrefixWm())) {
                d.setValue(uri == null ? "" : uri.toString());
                resolveNames();
                return;
            }
        }
        addOwnDecl(new NamespaceDecl(prefix, uri));
        scopeChanged();
    }

    /** Declares on this element the prefix and URI of the given declaration. */
    public void assignNamespaceDecl(NamespaceDecl decl)
    {
        if (decl != null)
            assignNamespaceDecl(decl.getPrefixWm(), decl.getUri());
    }

    public void removeNamespaceDecl(Name prefix)
    {
        List<NamespaceDecl> ownDecls = ownDecls();
        for (int i = 0; i < ownDecls.size(); i++) {
            NamespaceDecl d = ownDecls.get(i);
            if (prefix == null ? d.getPrefixWm() == null : prefix.equals(d.getPrefixWm())) {
                ownDecls.remove(i);
                setOwnDecls(ownDecls);
                scopeChanged();
                return;
            }
        }
    }

    // ------------------------------------------------------------------ attributes

    private Attribute find(Name uri, Name local)
    {
        for (Attribute a : attrs) {
            if (local != null && local.equals(a.localName)) {
                Name au = a.getNamespaceUri();
                boolean noUri = uri == null || uri.length() == 0;
                boolean aNoUri = au == null || au.length() == 0;
                if ((noUri && aNoUri) || (!noUri && uri.equals(au)))
                    return a;
            }
        }
        return null;
    }

    /** Sets an attribute by namespace URI and local name, adding it when it is not there. */
    public void assignAttribute(Name uri, Name local, String value) throws WMDocumentException
    {
        if (local == null || local.length() == 0)
            throw new WMDocumentException("An attribute needs a name");
        Attribute a = find(uri, local);
        if (a != null) {
            a.setValue(value);
            return;
        }
        NamespaceDecl d = null;
        if (uri != null && uri.length() > 0 && firstNsDecl != null)
            d = firstNsDecl.lookupByUri(uri);
        // an attribute takes no default namespace: a prefix that binds the URI further on is used
        NamespaceDecl p = d;
        while (p != null && p.getPrefixWm() == null)
            p = p.getNext() == null ? null : p.getNext().lookupByUri(uri);
        a = new Attribute(ownerDoc, p != null ? p : d, local, value);
        a.setOwner(this);
        attrs.add(a);
    }

    public String getAttributeValue(Name uri, Name local)
    {
        Attribute a = find(uri, local);
        return a == null ? null : a.getValue();
    }

    public boolean removeAttribute(Name uri, Name local)
    {
        Attribute a = find(uri, local);
        if (a == null)
            return false;
        attrs.remove(a);
        a.setOwner(null);
        return true;
    }

    /**
     * The element's attributes (its namespace declarations are not among them) as a live map:
     * changes through the map change the element.
     */
    public NamedNodeMap getAttributes()
    {
        return new com.wm.dom.AttributeNamedNodeMap(attrs);
    }

    /** The declarations and attributes of this element, as the attribute map shows them. */
    List<Attribute> attributeList()
    {
        List<Attribute> l = new ArrayList<Attribute>(ownDecls());
        l.addAll(attrs);
        return l;
    }

    public boolean hasAttributes()
    {
        return !attrs.isEmpty() || !ownDecls().isEmpty();
    }

    private Attribute byQName(String name)
    {
        for (Attribute a : attributeList())
            if (a.getName().equals(name))
                return a;
        return null;
    }

    /**
     * The value of the attribute of this qualified name; a name without a prefix also finds a
     * prefixed attribute of that local name (as <code>mustUnderstand</code> finds
     * <code>soapenv:mustUnderstand</code>). Empty when there is none.
     */
    public String getAttribute(String name)
    {
        Attribute a = byQName(name);
        if (a == null && name != null && name.indexOf(':') < 0)
            for (Attribute x : attributeList())
                if (name.equals(x.getLocalName()))
                    a = x;
        return a == null ? "" : a.getValue();
    }

    public void setAttribute(String name, String value) throws DOMException
    {
        Attribute a = byQName(name);
        if (a != null) {
            a.setValue(value);
            return;
        }
        if (name.equals("xmlns") || name.startsWith("xmlns:")) {
            assignNamespaceDecl(name.equals("xmlns") ? null : Name.create(name.substring(6)), Name.create(value));
            return;
        }
        int colon = name.indexOf(':');
        Attribute na;
        if (colon > 0) {
            Name p = Name.create(name.substring(0, colon));
            NamespaceDecl d = firstNsDecl == null ? null : firstNsDecl.lookupByPrefix(p);
            na = new Attribute(ownerDoc, d, Name.create(name.substring(colon + 1)), value);
            na.prefix = p;
        } else {
            na = new Attribute(ownerDoc, (NamespaceDecl) null, Name.create(name), value);
        }
        na.setOwner(this);
        attrs.add(na);
    }

    public void removeAttribute(String name) throws DOMException
    {
        Attribute a = byQName(name);
        if (a == null)
            return;
        if (a instanceof NamespaceDecl) {
            List<NamespaceDecl> own = ownDecls();
            own.remove(a);
            setOwnDecls(own);
            scopeChanged();
        } else {
            attrs.remove(a);
        }
        a.setOwner(null);
    }

    public org.w3c.dom.Attr getAttributeNode(String name)
    {
        return byQName(name);
    }

    public org.w3c.dom.Attr setAttributeNode(org.w3c.dom.Attr newAttr) throws DOMException
    {
        if (!(newAttr instanceof Attribute))
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "Attribute is not of this implementation");
        Attribute na = (Attribute) newAttr;
        if (na instanceof NamespaceDecl) {
            NamespaceDecl nd = (NamespaceDecl) na;
            removeNamespaceDecl(nd.getPrefixWm());
            addOwnDecl(nd);
            scopeChanged();
            return null;
        }
        Attribute old = na.getNamespaceUri() != null ? find(na.getNamespaceUri(), na.localName) : byQName(na.getName());
        if (old != null)
            attrs.remove(old);
        na.setOwner(this);
        attrs.add(na);
        return old;
    }

    public org.w3c.dom.Attr removeAttributeNode(org.w3c.dom.Attr oldAttr) throws DOMException
    {
        List<NamespaceDecl> own = ownDecls();
        if (!attrs.remove(oldAttr) && !own.remove(oldAttr))
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Attribute is not on this element");
        if (oldAttr instanceof NamespaceDecl) {
            setOwnDecls(own);
            scopeChanged();
        }
        ((Attribute) oldAttr).setOwner(null);
        return oldAttr;
    }

    public NodeList getElementsByTagName(String name)
    {
        List<org.w3c.dom.Node> l = new ArrayList<org.w3c.dom.Node>();
        collectByTag(this, name, null, false, l);
        return new NodeListImpl(l);
    }

    static void collectByTag(Node n, String name, String uri, boolean ns, List<org.w3c.dom.Node> out)
    {
        for (Node c = n.firstChild; c != null; c = c.nextSibling) {
            if (c instanceof ElementNode) {
                ElementNode e = (ElementNode) c;
                boolean match;
                if (ns)
                    match = ("*".equals(uri) || eq(uri, e.getNamespaceURI())) && ("*".equals(name) || name.equals(e.getLocalName()));
                else
                    match = "*".equals(name) || name.equals(e.getTagName());
                if (match)
                    out.add(e);
                collectByTag(e, name, uri, ns, out);
            }
        }
    }

    public String getAttributeNS(String namespaceURI, String localName) throws DOMException
    {
        String v = getAttributeValue(namespaceURI == null ? null : Name.create(namespaceURI), Name.create(localName));
        return v == null ? "" : v;
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException
    {
        int colon = qualifiedName.indexOf(':');
        String local = colon > 0 ? qualifiedName.substring(colon + 1) : qualifiedName;
        if (namespaceURI != null && namespaceURI.length() > 0 && colon > 0) {
            Name p = Name.create(qualifiedName.substring(0, colon));
            Name u = Name.create(namespaceURI);
            if (NamespaceDecl.XMLNS_URI.equals(namespaceURI)) {
                assignNamespaceDecl(Name.create(local), Name.create(value));
                return;
            }
            if (firstNsDecl == null || !u.equals(firstNsDecl.getUri(p)))
                assignNamespaceDecl(p, u);
        }
        try {
            assignAttribute(namespaceURI == null ? null : Name.create(namespaceURI), Name.create(local), value);
        } catch (WMDocumentException e) {
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, e.getMessage());
        }
    }

    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException
    {
        removeAttribute(namespaceURI == null ? null : Name.create(namespaceURI), Name.create(localName));
    }

    public org.w3c.dom.Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException
    {
        return find(namespaceURI == null ? null : Name.create(namespaceURI), Name.create(localName));
    }

    public org.w3c.dom.Attr setAttributeNodeNS(org.w3c.dom.Attr newAttr) throws DOMException
    {
        return setAttributeNode(newAttr);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException
    {
        List<org.w3c.dom.Node> l = new ArrayList<org.w3c.dom.Node>();
        collectByTag(this, localName, namespaceURI, true, l);
        return new NodeListImpl(l);
    }

    public boolean hasAttribute(String name)
    {
        return byQName(name) != null;
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException
    {
        return find(namespaceURI == null ? null : Name.create(namespaceURI), Name.create(localName)) != null;
    }

    public TypeInfo getSchemaTypeInfo()
    {
        return null;
    }

    public void setIdAttribute(String name, boolean isId) throws DOMException
    {
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException
    {
    }

    public void setIdAttributeNode(org.w3c.dom.Attr idAttr, boolean isId) throws DOMException
    {
    }

    // ------------------------------------------------------------------ SOAP node calls

    /** The text of the element's first child when that is text; null otherwise. */
    public String getValue()
    {
        if (firstChild instanceof TextNode && firstChild.nextSibling == null)
            return ((TextNode) firstChild).getData();
        if (firstChild instanceof TextNode)
            return ((TextNode) firstChild).getData();
        return null;
    }

    /** Makes the element's content the given text (replacing a single text child). */
    public void setValue(String value)
    {
        if (firstChild instanceof TextNode && firstChild.nextSibling == null) {
            ((TextNode) firstChild).setData(value);
            return;
        }
        for (Node c = firstChild; c != null; c = c.nextSibling)
            if (!(c instanceof TextNode))
                throw new IllegalStateException("Element has child elements; its value cannot be set");
        while (firstChild != null)
            unlink(firstChild);
        addChild(new TextNode(ownerDoc, value));
    }

    // ------------------------------------------------------------------ markup

    /**
     * Writes the element as markup. The outermost element written also declares the prefixes
     * its subtree uses that are declared above it, so the markup stands on its own.
     */
    public void appendGeneratedMarkup(StringBuffer sb)
    {
        java.util.Map<String, String> inherited = new java.util.LinkedHashMap<String, String>();
        collectInherited(this, this, inherited);
        for (NamespaceDecl d : ownDecls())
            inherited.remove(d.getPrefixWm() == null ? "" : d.getPrefixWm().toString());
        write(sb, inherited);
    }

    private static boolean within(Node n, Node top)
    {
        for (Node p = n; p != null; p = p.parent)
            if (p == top)
                return true;
        return false;
    }

    private static void need(NamespaceDecl d, Node top, java.util.Map<String, String> out)
    {
        if (d == null || d == XMLTreeBuilder.xmlNamespaceDecl)
            return;
        String p = d.getPrefixWm() == null ? "" : d.getPrefixWm().toString();
        String u = d.getUri() == null ? "" : d.getUri().toString();
        if (p.length() == 0 && u.length() == 0)
            return;
        if (d.getOwner() != null && within(d.getOwner(), top))
            return;
        if (!out.containsKey(p))
            out.put(p, u);
    }

    private static void collectInherited(ElementNode e, Node top, java.util.Map<String, String> out)
    {
        need(e.nsDecl, top, out);
        for (Attribute a : e.attrs)
            if (a.getPrefixWm() != null)
                need(a.getNamespaceDecl(), top, out);
        for (Node c = e.firstChild; c != null; c = c.nextSibling)
            if (c instanceof ElementNode)
                collectInherited((ElementNode) c, top, out);
    }

    private void write(StringBuffer sb, java.util.Map<String, String> extra)
    {
        String tag = getTagName();
        sb.append('<').append(tag);
        for (java.util.Map.Entry<String, String> e : extra.entrySet()) {
            sb.append(' ').append(e.getKey().length() == 0 ? "xmlns" : "xmlns:" + e.getKey()).append("=\"");
            escape(sb, e.getValue(), true);
            sb.append('"');
        }
        for (NamespaceDecl d : ownDecls()) {
            sb.append(' ');
            d.appendGeneratedMarkup(sb);
        }
        for (Attribute a : attrs) {
            sb.append(' ');
            a.appendGeneratedMarkup(sb);
        }
        if (firstChild == null) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        java.util.Map<String, String> none = java.util.Collections.emptyMap();
        for (Node c = firstChild; c != null; c = c.nextSibling) {
            if (c instanceof ElementNode)
                ((ElementNode) c).write(sb, none);
            else
                c.appendGeneratedMarkup(sb);
        }
        sb.append("</").append(tag).append('>');
    }

    protected Node shallowCopy()
    {
        ElementNode e;
        try {
            e = (ElementNode) super.clone();
        } catch (CloneNotSupportedException x) {
            e = new ElementNode();
        }
        e.parent = null;
        e.firstChild = e.lastChild = e.nextSibling = e.prevSibling = null;
        e.copyFrom(this);
        return e;
    }

    /** Copies name, declarations and attributes of another element into this new one. */
    private void copyFrom(ElementNode src)
    {
        attrs = new ArrayList<Attribute>();
        localName = src.localName;
        prefix = src.prefix;
        shownAsEmpty = src.shownAsEmpty;
        List<NamespaceDecl> own = new ArrayList<NamespaceDecl>();
        for (NamespaceDecl d : src.ownDecls()) {
            NamespaceDecl c = new NamespaceDecl(d.getPrefixWm(), d.getUri());
            c.setOwnerNode(this);
            c.ownerDoc = ownerDoc;
            own.add(c);
        }
        // the copy keeps the declarations in scope of the original until it is placed elsewhere
        NamespaceDecl outer = src.parent instanceof ElementNodeBase ? ((ElementNodeBase) src.parent).getFirstNamespaceDecl() : outerScope();
        for (int i = 0; i < own.size(); i++)
            own.get(i).attachNamespaceDecl(i + 1 < own.size() ? own.get(i + 1) : outer);
        firstNsDecl = own.isEmpty() ? outer : own.get(0);
        for (Attribute a : src.attrs) {
            Attribute c = (Attribute) a.shallowCopy();
            c.setOwner(this);
            attrs.add(c);
        }
        resolveNames();
        if (nsDecl == null)
            nsDecl = src.nsDecl;
    }
}
