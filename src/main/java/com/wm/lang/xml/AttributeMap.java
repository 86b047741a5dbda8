package com.wm.lang.xml;

import org.w3c.dom.DOMException;

import java.util.List;

/**
 * The attributes of an element (its namespace declarations first) as a DOM named node map.
 */
public class AttributeMap implements org.w3c.dom.NamedNodeMap
{
    private final ElementNode element;

    public AttributeMap(ElementNode element)
    {
        this.element = element;
    }

    private List<Attribute> list()
    {
        return element.attributeList();
    }

    public org.w3c.dom.Node getNamedItem(String name)
    {
        return element.getAttributeNode(name);
    }

    public org.w3c.dom.Node setNamedItem(org.w3c.dom.Node arg) throws DOMException
    {
        if (!(arg instanceof org.w3c.dom.Attr))
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Not an attribute");
        return element.setAttributeNode((org.w3c.dom.Attr) arg);
    }

    public org.w3c.dom.Node removeNamedItem(String name) throws DOMException
    {
        org.w3c.dom.Attr a = element.getAttributeNode(name);
        if (a == null)
            throw new DOMException(DOMException.NOT_FOUND_ERR, "No attribute " + name);
        return element.removeAttributeNode(a);
    }

    public org.w3c.dom.Node item(int index)
    {
        List<Attribute> l = list();
        return (index >= 0 && index < l.size()) ? l.get(index) : null;
    }

    public int getLength()
    {
        return list().size();
    }

    public org.w3c.dom.Node getNamedItemNS(String namespaceURI, String localName) throws DOMException
    {
        return element.getAttributeNodeNS(namespaceURI, localName);
    }

    public org.w3c.dom.Node setNamedItemNS(org.w3c.dom.Node arg) throws DOMException
    {
        return setNamedItem(arg);
    }

    public org.w3c.dom.Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException
    {
        org.w3c.dom.Attr a = element.getAttributeNodeNS(namespaceURI, localName);
        if (a == null)
            throw new DOMException(DOMException.NOT_FOUND_ERR, "No attribute " + localName);
        return element.removeAttributeNode(a);
    }
}
