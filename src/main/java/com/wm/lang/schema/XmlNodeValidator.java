package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Validates an XML document (or element) against a document type: the XML is read into a
 * document, as the XML services do (attributes as <code>@name</code>, repeated elements as
 * lists, text-only elements as strings, mixed text under <code>*body</code>), and that document
 * is validated.
 */
public class XmlNodeValidator extends Validator
{
    private final Node node;
    private final NSRecord record;

    public XmlNodeValidator(Node node, NSRecord record, ValidatorOptions options)
    {
        super(options);
        this.node = node;
        this.record = record;
    }

    /**
     * XML that cannot be read gives a single VV-006 error at "/", and nothing else is checked.
     */
    protected void check(XmlDataWorkspace ws)
    {
        IData data;
        try {
            data = toData(node);
        } catch (WMDocumentException e) {
            ws.addError("/", "VV-006", "The XML cannot be read: " + e.getMessage());
            return;
        }
        new ValuesValidator(data, record, options).check(ws);
    }

    /** The document the XML is read into: the root element under its name. */
    static IData toData(Node n) throws WMDocumentException
    {
        IData d = IDataFactory.create();
        if (n instanceof Document) {
            ElementNode root = ((Document) n).getFirstElement();
            if (root != null) {
                IDataCursor c = d.getCursor();
                c.insertAfter(root.getTagName(), value(root));
                c.destroy();
            }
        } else if (n instanceof ElementNode) {
            IDataCursor c = d.getCursor();
            c.insertAfter(((ElementNode) n).getTagName(), value((ElementNode) n));
            c.destroy();
        }
        return d;
    }

    /**
     * An element with no child elements and no attributes other than namespace declarations
     * becomes its text, possibly "". Any other element becomes a document.
     */
    private static Object value(ElementNode e) throws WMDocumentException
    {
        // Child names keep the order of their first occurrence, so keys follow the document.
        Map<String, List<Object>> kids = new LinkedHashMap<String, List<Object>>();
        StringBuilder text = new StringBuilder();
        boolean hasElements = false;
        for (Node c = e.getFirstChildWm(); c != null; c = c.getNextSiblingWm()) {
            if (c instanceof ElementNode) {
                hasElements = true;
                ElementNode k = (ElementNode) c;
                List<Object> l = kids.get(k.getTagName());
                if (l == null)
                    kids.put(k.getTagName(), l = new ArrayList<Object>());
                l.add(value(k));
            } else if (c.getNodeType() == org.w3c.dom.Node.TEXT_NODE || c.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE) {
                text.append(c.getNodeValue());
            }
        }
        org.w3c.dom.NamedNodeMap atts = e.getAttributes();
        List<Attribute> plain = new ArrayList<Attribute>();
        for (int i = 0; atts != null && i < atts.getLength(); i++) {
            org.w3c.dom.Node a = atts.item(i);
            // Namespace declarations never become "@" keys.
            if (a instanceof Attribute && !(a instanceof com.wm.lang.xml.NamespaceDecl))
                plain.add((Attribute) a);
        }
        if (!hasElements && plain.isEmpty())
            return text.toString();
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        for (Attribute a : plain)
            c.insertAfter("@" + a.getName(), a.getValue());
        for (Map.Entry<String, List<Object>> k : kids.entrySet()) {
            List<Object> l = k.getValue();
            // One occurrence is stored as a plain value; only two or more become an array.
            if (l.size() == 1) {
                c.insertAfter(k.getKey(), l.get(0));
            } else {
                // If every occurrence is a string, the result is a String[]. Otherwise it is an
                // IData[], with each string wrapped under "*body".
                boolean allStrings = true;
                for (Object o : l)
                    if (!(o instanceof String))
                        allStrings = false;
                if (allStrings)
                    c.insertAfter(k.getKey(), l.toArray(new String[l.size()]));
                else {
                    IData[] a = new IData[l.size()];
                    for (int i = 0; i < a.length; i++) {
                        Object o = l.get(i);
                        if (o instanceof IData)
                            a[i] = (IData) o;
                        else {
                            a[i] = IDataFactory.create();
                            IDataCursor ac = a[i].getCursor();
                            ac.insertAfter("*body", o);
                            ac.destroy();
                        }
                    }
                    c.insertAfter(k.getKey(), a);
                }
            }
        }
        // Text that is only whitespace is dropped. Other text is kept untrimmed.
        if (text.toString().trim().length() > 0)
            c.insertAfter("*body", text.toString());
        c.destroy();
        return d;
    }
}
