package com.wm.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.util.List;

/**
 * The attributes of an element as a DOM NamedNodeMap. It is a live view of the element's own
 * list of Attr nodes, in document order: changes made through it change the element, and the
 * other way round. Names are matched on the qualified name, or on namespace URI and local name.
 */
public class AttributeNamedNodeMap implements NamedNodeMap {

    /**
     * Shared with the element, so every change here shows in its attributes and the other way
     * round.
     */
    private final List _attrs;

    /** @param attrs the element's list of Attr nodes, shared with the element */
    public AttributeNamedNodeMap(List attrs) {
        this._attrs = attrs;
    }

    public int getLength() {
        return this._attrs.size();
    }

    public Node item(int index) {
        // An out-of-range index answers null rather than throwing, as NamedNodeMap.item requires.
        if (index < 0 || index >= this._attrs.size())
            return null;
        return (Node) this._attrs.get(index);
    }

    public Node getNamedItem(String name) {
        int i = indexOf(name);
        return i < 0 ? null : (Node) this._attrs.get(i);
    }

    public Node getNamedItemNS(String namespaceURI, String localName) {
        int i = indexOfNS(namespaceURI, localName);
        return i < 0 ? null : (Node) this._attrs.get(i);
    }

    /** Adds the attribute, replacing one of the same name; returns the replaced one. */
    public Node setNamedItem(Node arg) throws DOMException {
        Attr a = check(arg);
        int i = indexOf(a.getName());
        return put(i, a);
    }

    public Node setNamedItemNS(Node arg) throws DOMException {
        Attr a = check(arg);
        // An attribute made without namespaces has no local name, so it is matched by its
        // qualified name instead.
        int i = a.getLocalName() == null ? indexOf(a.getName()) : indexOfNS(a.getNamespaceURI(), a.getLocalName());
        return put(i, a);
    }

    public Node removeNamedItem(String name) throws DOMException {
        int i = indexOf(name);
        if (i < 0)
            throw new DOMException(DOMException.NOT_FOUND_ERR, "no attribute " + name);
        return (Node) this._attrs.remove(i);
    }

    public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
        int i = indexOfNS(namespaceURI, localName);
        if (i < 0)
            throw new DOMException(DOMException.NOT_FOUND_ERR, "no attribute {" + namespaceURI + "}" + localName);
        return (Node) this._attrs.remove(i);
    }

    private Node put(int i, Attr a) {
        // No attribute of that name: the new one goes at the end. Otherwise it takes the old one's
        // place, and the others keep their order.
        if (i < 0) {
            this._attrs.add(a);
            return null;
        }
        return (Node) this._attrs.set(i, a);
    }

    private static Attr check(Node arg) {
        if (!(arg instanceof Attr))
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "not an attribute");
        return (Attr) arg;
    }

    private int indexOf(String name) {
        // A null name matches nothing, so setNamedItem then appends.
        if (name == null)
            return -1;
        for (int i = 0; i < this._attrs.size(); i++) {
            if (name.equals(((Attr) this._attrs.get(i)).getName()))
                return i;
        }
        return -1;
    }

    private int indexOfNS(String uri, String localName) {
        // A null local name matches nothing, so removeNamedItemNS then throws NOT_FOUND_ERR.
        if (localName == null)
            return -1;
        for (int i = 0; i < this._attrs.size(); i++) {
            Attr a = (Attr) this._attrs.get(i);
            // Attributes created without namespaces have no local name, so their qualified name
            // stands in.
            String ln = a.getLocalName() != null ? a.getLocalName() : a.getName();
            String ns = a.getNamespaceURI();
            // A null and an empty namespace URI count as the same, so either one matches an
            // attribute with no namespace.
            boolean sameNs = uri == null || uri.length() == 0 ? ns == null || ns.length() == 0 : uri.equals(ns);
            if (sameNs && localName.equals(ln))
                return i;
        }
        return -1;
    }
}
