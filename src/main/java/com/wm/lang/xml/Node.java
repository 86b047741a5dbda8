package com.wm.lang.xml;

import com.wm.util.Name;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A node of the server's XML tree. The tree is a DOM (org.w3c.dom) and also has the server's
 * own calls: names as interned Name objects, siblings and children typed as this class, and
 * markup generation.
 */
public abstract class Node implements org.w3c.dom.Node
{
    /**
     * The links must stay consistent. A child's parent is this node; siblings point at each other
     * both ways; firstChild and lastChild are both null or both set.
     */
    protected Document ownerDoc;
    protected Node parent;
    protected Node firstChild;
    protected Node lastChild;
    protected Node nextSibling;
    protected Node prevSibling;
    protected boolean complete = true;
    private HashMap<String, Object> userData;

    protected Node()
    {
    }

    protected Node(Document owner)
    {
        ownerDoc = owner;
    }

    // ------------------------------------------------------------------ server calls

    public Node getParent()
    {
        return parent;
    }

    /** The first child; the tree is built when it is read, so this does not fail here. */
    public Node getFirstChildWm() throws WMDocumentException
    {
        return firstChild;
    }

    public Node getLastChildWm()
    {
        return lastChild;
    }

    public Node getNextSiblingWm() throws WMDocumentException
    {
        return nextSibling;
    }

    public Node getPreviousSiblingWm()
    {
        return prevSibling;
    }

    /** The local name as an interned Name; null for nodes without a name. */
    public Name getLocalNameWm()
    {
        return null;
    }

    /** The namespace URI as an interned Name; null when there is none. */
    public Name getNamespaceUri()
    {
        return null;
    }

    /** The target of a processing instruction; null for other nodes. */
    public Name getPITarget()
    {
        return null;
    }

    public boolean isTextNode()
    {
        return false;
    }

    public Document getDocument()
    {
        return ownerDoc;
    }

    /**
     * Sets the document on this node and on every node below it.
     */
    public void setOwnerDocument(Document doc)
    {
        ownerDoc = doc;
        for (Node c = firstChild; c != null; c = c.nextSibling)
            c.setOwnerDocument(doc);
    }

    public boolean isComplete()
    {
        return complete;
    }

    public void isComplete(boolean b)
    {
        complete = b;
    }

    /** Appends a child at the end. */
    public void addChild(Node child)
    {
        if (child == null)
            return;
        // The child is first taken out of its old parent, so it is never in two child lists.
        if (child.parent != null)
            child.parent.unlink(child);
        child.parent = this;
        child.prevSibling = lastChild;
        child.nextSibling = null;
        if (lastChild != null)
            lastChild.nextSibling = child;
        else
            firstChild = child;
        lastChild = child;
        // A child that already has a document keeps it. Only a node without one takes this node's
        // document.
        if (child.ownerDoc == null && ownerDoc != null)
            child.setOwnerDocument(ownerDoc);
        // Runs only after all links are set, so the hook sees the child in place.
        childAdded(child);
    }

    /** Called after a child was linked in; elements resolve its namespaces. */
    protected void childAdded(Node child)
    {
    }

    /**
     * Precondition: child is a child of this node; this is not checked here. The child's own links
     * are cleared, so it is fully detached.
     */
    void unlink(Node child)
    {
        if (child.prevSibling != null)
            child.prevSibling.nextSibling = child.nextSibling;
        else
            firstChild = child.nextSibling;
        if (child.nextSibling != null)
            child.nextSibling.prevSibling = child.prevSibling;
        else
            lastChild = child.prevSibling;
        child.parent = null;
        child.nextSibling = null;
        child.prevSibling = null;
    }

    /** The concatenated text of this node and all below it. */
    public String getText() throws WMDocumentException
    {
        StringBuilder sb = new StringBuilder();
        collectText(sb);
        return sb.toString();
    }

    void collectText(StringBuilder sb)
    {
        for (Node c = firstChild; c != null; c = c.nextSibling)
            c.collectText(sb);
    }

    /** A deep copy of this node, not attached to any parent. */
    public Object getClone()
    {
        return cloneNode(true);
    }

    /** Writes this node as XML markup. */
    public abstract void appendGeneratedMarkup(StringBuffer sb);

    public String getGeneratedMarkup()
    {
        StringBuffer sb = new StringBuffer();
        appendGeneratedMarkup(sb);
        return sb.toString();
    }

    protected void appendChildrenMarkup(StringBuffer sb)
    {
        for (Node c = firstChild; c != null; c = c.nextSibling)
            c.appendGeneratedMarkup(sb);
    }

    /** Appends a node and the siblings that follow it as children, in order. */
    public void addChildren(Node first) throws WMDocumentException
    {
        // The next sibling must be read before addChild, which unlinks n and resets its
        // nextSibling. Otherwise the walk would stop after the first node.
        Node n = first;
        while (n != null) {
            Node next = n.nextSibling;
            // Only this node itself is rejected, not its ancestors.
            if (n == this)
                throw new WMDocumentException("A node cannot be its own child");
            addChild(n);
            n = next;
        }
    }

    /** Inserts a child before another child (at the end when refChild is null). */
    public void insertChildNode(Node newChild, Node refChild) throws WMDocumentException
    {
        try {
            // refChild is cast to the DOM type so the DOM overload runs. A DOMException is
            // rethrown as WMDocumentException.
            insertBefore(newChild, (org.w3c.dom.Node) refChild);
        } catch (DOMException e) {
            throw new WMDocumentException(e.getMessage(), e);
        }
    }

    /** Inserts a node of this tree before a child of this node. */
    public Node insertBefore(Node newChild, Node refChild) throws WMDocumentException
    {
        try {
            // Both casts pick the DOM overload. Without them the call would resolve to this method
            // again.
            return (Node) insertBefore((org.w3c.dom.Node) newChild, (org.w3c.dom.Node) refChild);
        } catch (DOMException e) {
            throw new WMDocumentException(e.getMessage(), e);
        }
    }

    // element-level calls, meaningful on elements only

    public void assignAttribute(Name uri, Name localName, String value) throws WMDocumentException
    {
        throw new WMDocumentException("Only elements have attributes");
    }

    public void assignNamespaceDecl(Name prefix, Name uri)
    {
    }

    public String getAttributeValue(Name uri, Name localName)
    {
        return null;
    }

    public boolean removeAttribute(Name uri, Name localName)
    {
        return false;
    }

    public NamespaceDecl getFirstNamespaceDecl()
    {
        return null;
    }

    public NamespaceDecl getNextNamespaceDecl(NamespaceDecl decl)
    {
        return null;
    }

    // ------------------------------------------------------------------ DOM

    public abstract String getNodeName();

    public abstract short getNodeType();

    public String getNodeValue() throws DOMException
    {
        return null;
    }

    public void setNodeValue(String value) throws DOMException
    {
    }

    public org.w3c.dom.Node getParentNode()
    {
        return parent;
    }

    public NodeList getChildNodes()
    {
        // A snapshot: children added or removed later do not show in the returned list.
        List<org.w3c.dom.Node> l = new ArrayList<org.w3c.dom.Node>();
        for (Node c = firstChild; c != null; c = c.nextSibling)
            l.add(c);
        return new NodeListImpl(l);
    }

    public org.w3c.dom.Node getFirstChild()
    {
        return firstChild;
    }

    public org.w3c.dom.Node getLastChild()
    {
        return lastChild;
    }

    public org.w3c.dom.Node getPreviousSibling()
    {
        return prevSibling;
    }

    public org.w3c.dom.Node getNextSibling()
    {
        return nextSibling;
    }

    public NamedNodeMap getAttributes()
    {
        return null;
    }

    public org.w3c.dom.Document getOwnerDocument()
    {
        return ownerDoc;
    }

    /**
     * Throws WRONG_DOCUMENT_ERR for a node of another implementation, and HIERARCHY_REQUEST_ERR
     * when n is this node or one of its ancestors, since that would make a loop.
     */
    protected Node check(org.w3c.dom.Node n)
    {
        if (!(n instanceof Node))
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "Node is not of this implementation");
        for (Node p = this; p != null; p = p.parent)
            if (p == n)
                throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Node is an ancestor");
        return (Node) n;
    }

    public org.w3c.dom.Node insertBefore(org.w3c.dom.Node newChild, org.w3c.dom.Node refChild) throws DOMException
    {
        // A null reference appends.
        if (refChild == null)
            return appendChild(newChild);
        Node n = check(newChild);
        Node ref = (Node) refChild;
        if (ref.parent != this)
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Reference node is not a child");
        // A fragment's children are moved before ref one by one, in order. Each next child is read
        // before the move, since insertBefore unlinks it. The fragment is left empty and is
        // returned.
        if (n instanceof DocumentFragmentNode) {
            for (Node c = n.firstChild; c != null;) {
                Node nx = c.nextSibling;
                insertBefore((org.w3c.dom.Node) c, (org.w3c.dom.Node) ref);
                c = nx;
            }
            return n;
        }
        if (n.parent != null)
            n.parent.unlink(n);
        n.parent = this;
        n.nextSibling = ref;
        n.prevSibling = ref.prevSibling;
        if (ref.prevSibling != null)
            ref.prevSibling.nextSibling = n;
        else
            firstChild = n;
        ref.prevSibling = n;
        // As in addChild, only a node without a document takes this node's document.
        if (n.ownerDoc == null && ownerDoc != null)
            n.setOwnerDocument(ownerDoc);
        childAdded(n);
        return n;
    }

    public org.w3c.dom.Node replaceChild(org.w3c.dom.Node newChild, org.w3c.dom.Node oldChild) throws DOMException
    {
        // The new child goes in before the old one, then the old one is removed and returned.
        insertBefore(newChild, oldChild);
        return removeChild(oldChild);
    }

    public org.w3c.dom.Node removeChild(org.w3c.dom.Node oldChild) throws DOMException
    {
        if (!(oldChild instanceof Node) || ((Node) oldChild).parent != this)
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Node is not a child");
        unlink((Node) oldChild);
        return oldChild;
    }

    public org.w3c.dom.Node appendChild(org.w3c.dom.Node newChild) throws DOMException
    {
        Node n = check(newChild);
        if (n instanceof DocumentFragmentNode) {
            for (Node c = n.firstChild; c != null;) {
                Node nx = c.nextSibling;
                addChild(c);
                c = nx;
            }
            return n;
        }
        addChild(n);
        return n;
    }

    public boolean hasChildNodes()
    {
        return firstChild != null;
    }

    /** A copy of this node's own data; cloneNode adds the children. */
    protected abstract Node shallowCopy();

    /**
     * The copy shares the owner document but has no parent. With deep, the children are cloned
     * recursively and appended in order.
     */
    public org.w3c.dom.Node cloneNode(boolean deep)
    {
        Node copy = shallowCopy();
        copy.ownerDoc = ownerDoc;
        if (deep)
            for (Node c = firstChild; c != null; c = c.nextSibling)
                copy.addChild((Node) c.cloneNode(true));
        return copy;
    }

    public void normalize()
    {
        Node c = firstChild;
        while (c != null) {
            Node nx = c.nextSibling;
            // Only nodes whose type is TEXT_NODE merge, so a TextNode of another type stays
            // separate. The loop does not advance after a merge, so a run of three text nodes ends
            // in the first one.
            if (c instanceof TextNode && nx instanceof TextNode && c.getNodeType() == TEXT_NODE && nx.getNodeType() == TEXT_NODE) {
                ((TextNode) c).appendData(((TextNode) nx).getData());
                unlink(nx);
                continue;
            }
            c.normalize();
            c = nx;
        }
    }

    public boolean isSupported(String feature, String version)
    {
        return "XML".equalsIgnoreCase(feature) || "Core".equalsIgnoreCase(feature);
    }

    public String getNamespaceURI()
    {
        return null;
    }

    public String getPrefix()
    {
        return null;
    }

    public void setPrefix(String prefix) throws DOMException
    {
        throw new DOMException(DOMException.NAMESPACE_ERR, "This node has no prefix");
    }

    public String getLocalName()
    {
        return null;
    }

    public boolean hasAttributes()
    {
        return false;
    }

    public String getBaseURI()
    {
        return ownerDoc == null ? null : ownerDoc.getDocumentURI();
    }

    /**
     * Both nodes get their ancestor lists, root first. Different roots mean disconnected. If this
     * node is an ancestor of other, other is contained and following; if other is an ancestor, it
     * contains this node and precedes it. Otherwise the siblings at the first differing depth
     * decide. For example, with this under root/x and other under root/z, other follows when z
     * comes after x.
     */
    public short compareDocumentPosition(org.w3c.dom.Node other) throws DOMException
    {
        if (other == this)
            return 0;
        List<Node> a = ancestors(this);
        List<Node> b = ancestors((Node) other);
        if (a.get(0) != b.get(0))
            return DOCUMENT_POSITION_DISCONNECTED | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;
        int i = 0;
        while (i < a.size() && i < b.size() && a.get(i) == b.get(i))
            i++;
        if (i == a.size())
            return DOCUMENT_POSITION_CONTAINED_BY | DOCUMENT_POSITION_FOLLOWING;
        if (i == b.size())
            return DOCUMENT_POSITION_CONTAINS | DOCUMENT_POSITION_PRECEDING;
        for (Node s = a.get(i); s != null; s = s.nextSibling)
            if (s == b.get(i))
                return DOCUMENT_POSITION_FOLLOWING;
        return DOCUMENT_POSITION_PRECEDING;
    }

    private static List<Node> ancestors(Node n)
    {
        List<Node> l = new ArrayList<Node>();
        for (Node p = n; p != null; p = p.parent)
            l.add(0, p);
        return l;
    }

    public String getTextContent() throws DOMException
    {
        StringBuilder sb = new StringBuilder();
        collectText(sb);
        return sb.toString();
    }

    public void setTextContent(String text) throws DOMException
    {
        // All children are removed. Null or empty text leaves the node with no children.
        while (firstChild != null)
            unlink(firstChild);
        if (text != null && text.length() > 0)
            addChild(new TextNode(ownerDoc, text));
    }

    public boolean isSameNode(org.w3c.dom.Node other)
    {
        return other == this;
    }

    /**
     * A node without scope of its own answers with its parent's answer. A parentless node answers
     * null.
     */
    public String lookupPrefix(String namespaceURI)
    {
        return parent == null ? null : parent.lookupPrefix(namespaceURI);
    }

    public boolean isDefaultNamespace(String namespaceURI)
    {
        return parent != null && parent.isDefaultNamespace(namespaceURI);
    }

    public String lookupNamespaceURI(String prefix)
    {
        return parent == null ? null : parent.lookupNamespaceURI(prefix);
    }

    /**
     * Type, name, value, namespace URI, local name and children in order are compared. Attributes
     * are not compared here.
     */
    public boolean isEqualNode(org.w3c.dom.Node arg)
    {
        if (arg == null || arg.getNodeType() != getNodeType())
            return false;
        if (!eq(getNodeName(), arg.getNodeName()) || !eq(getNodeValue(), arg.getNodeValue())
                || !eq(getNamespaceURI(), arg.getNamespaceURI()) || !eq(getLocalName(), arg.getLocalName()))
            return false;
        org.w3c.dom.Node a = getFirstChild();
        org.w3c.dom.Node b = arg.getFirstChild();
        while (a != null && b != null) {
            if (!a.isEqualNode(b))
                return false;
            a = a.getNextSibling();
            b = b.getNextSibling();
        }
        return a == null && b == null;
    }

    static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public Object getFeature(String feature, String version)
    {
        return isSupported(feature, version) ? this : null;
    }

    public Object setUserData(String key, Object data, UserDataHandler handler)
    {
        if (userData == null)
            userData = new HashMap<String, Object>();
        // Null data removes the key. The previous value is returned, and the handler is neither
        // stored nor called.
        return data == null ? userData.remove(key) : userData.put(key, data);
    }

    public Object getUserData(String key)
    {
        return userData == null ? null : userData.get(key);
    }

    public String toString()
    {
        // Builds the markup of the whole subtree on every call.
        return getGeneratedMarkup();
    }

    /** Escapes text for markup. */
    static void escape(StringBuffer sb, String s, boolean attr)
    {
        // Null writes nothing. A double quote is escaped only in attributes and an apostrophe
        // never, so attribute values must be written inside double quotes.
        if (s == null)
            return;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': if (attr) sb.append("&quot;"); else sb.append(c); break;
            default: sb.append(c);
            }
        }
    }

    /** A node list over a fixed list of nodes. */
    static class NodeListImpl implements NodeList
    {
        private final List<? extends org.w3c.dom.Node> nodes;

        NodeListImpl(List<? extends org.w3c.dom.Node> nodes)
        {
            this.nodes = nodes;
        }

        public org.w3c.dom.Node item(int index)
        {
            // An index out of range gives null rather than an exception.
            return (index >= 0 && index < nodes.size()) ? nodes.get(index) : null;
        }

        public int getLength()
        {
            return nodes.size();
        }
    }
}
