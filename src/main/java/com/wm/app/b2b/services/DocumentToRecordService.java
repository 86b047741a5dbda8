package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts an XML node into a document: an element becomes a key named like the element (with
 * its prefix); an element with only text becomes a String, any other element a document in which
 * attributes are "@name" keys and text next to child elements is "*body". With makeArrays (the
 * default) an element that occurs more than once becomes a list (String[] or IData[]).
 */
public class DocumentToRecordService {

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private final boolean _makeArrays;
    private final boolean _preserveNamespaceDecls;
    private boolean _isXTD;

    /**
     * @param in the options: makeArrays (default true), nsDecls kept as "@xmlns" keys when
     *           preserveNamespaces is true
     * @param preserveNamespaces whether namespace declarations are kept as attributes
     */
    public DocumentToRecordService(IData in, boolean preserveNamespaces) {
        boolean makeArrays = true;
        if (in != null) {
            IDataCursor c = in.getCursor();
            Object v = IDataUtil.get(c, "makeArrays");
            c.destroy();
            if (v != null) {
                // Any value whose text is not "true" (in any case) turns arrays off, e.g.
                // Boolean.FALSE, "no" or "1". A missing key keeps the default true.
                makeArrays = Boolean.valueOf(String.valueOf(v)).booleanValue();
            }
        }
        _makeArrays = makeArrays;
        _preserveNamespaceDecls = preserveNamespaces;
    }

    public void setIsXTD(boolean isXTD) {
        _isXTD = isXTD;
    }

    public boolean isXTD() {
        return _isXTD;
    }

    /** The document of the node: of its root element for a document node. */
    public Object bind(Object node) {
        Node n = (Node) node;
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        // Only element children of a document node are bound, so comments and processing
        // instructions beside the root are dropped. A node of any other type gives an empty
        // document.
        if (n.getNodeType() == Node.DOCUMENT_NODE) {
            Node child = n.getFirstChild();
            while (child != null) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    c.insertAfter(child.getNodeName(), element(child));
                }
                child = child.getNextSibling();
            }
        } else if (n.getNodeType() == Node.ELEMENT_NODE) {
            c.insertAfter(n.getNodeName(), element(n));
        }
        c.destroy();
        return out;
    }

    private Object element(Node e) {
        // A LinkedHashMap keeps child names in order of first occurrence, so children a, b, a give
        // key a (with both values) before key b.
        Map<String, List<Object>> children = new LinkedHashMap<String, List<Object>>();
        StringBuilder text = new StringBuilder();
        boolean hasElements = false;
        NodeList list = e.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node ch = list.item(i);
            switch (ch.getNodeType()) {
                case Node.ELEMENT_NODE:
                    hasElements = true;
                    List<Object> values = children.get(ch.getNodeName());
                    if (values == null) {
                        values = new ArrayList<Object>();
                        children.put(ch.getNodeName(), values);
                    }
                    values.add(element(ch));
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    // Text and CDATA are joined from all around the child elements. Comments and
                    // processing instructions are dropped.
                    text.append(ch.getNodeValue());
                    break;
                default:
                    break;
            }
        }
        List<String[]> attrs = new ArrayList<String[]>();
        NamedNodeMap map = e.getAttributes();
        for (int i = 0; map != null && i < map.getLength(); i++) {
            Attr a = (Attr) map.item(i);
            String name = a.getName();
            // Namespace declarations show up as attributes named "xmlns" or "xmlns:p" and are left
            // out unless they are to be preserved.
            if (!_preserveNamespaceDecls && (name.equals("xmlns") || name.startsWith("xmlns:"))) {
                continue;
            }
            attrs.add(new String[] { "@" + name, a.getValue() });
        }
        // An element with no child elements and no kept attributes is just its text, so <a/> gives
        // "".
        if (!hasElements && attrs.isEmpty()) {
            return text.toString();
        }
        IData doc = IDataFactory.create();
        IDataCursor c = doc.getCursor();
        for (String[] a : attrs) {
            c.insertAfter(a[0], a[1]);
        }
        String body = text.toString();
        // Whitespace-only text gives no "*body". Text beside child elements is trimmed; text
        // beside attributes only keeps its spaces.
        if (body.trim().length() > 0) {
            c.insertAfter("*body", hasElements ? body.trim() : body);
        }
        for (Map.Entry<String, List<Object>> entry : children.entrySet()) {
            List<Object> values = entry.getValue();
            // Without makeArrays, a repeated child becomes repeated keys of the same name, in
            // document order.
            if (values.size() == 1 || !_makeArrays) {
                for (Object v : values) {
                    c.insertAfter(entry.getKey(), v);
                }
            } else {
                c.insertAfter(entry.getKey(), toArray(values));
            }
        }
        c.destroy();
        return doc;
    }

    private static Object toArray(List<Object> values) {
        boolean allStrings = true;
        for (Object v : values) {
            if (!(v instanceof String)) {
                allStrings = false;
                break;
            }
        }
        if (allStrings) {
            return values.toArray(new String[values.size()]);
        }
        IData[] docs = new IData[values.size()];
        for (int i = 0; i < docs.length; i++) {
            Object v = values.get(i);
            if (v instanceof IData) {
                docs[i] = (IData) v;
            } else {
                IData d = IDataFactory.create();
                IDataCursor c = d.getCursor();
                c.insertAfter("*body", v);
                c.destroy();
                docs[i] = d;
            }
        }
        return docs;
    }
}
