package com.wm.dom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Helpers for W3C DOM documents: parsing a file, writing a document out as bytes, and finding
 * and adding child elements.
 */
public class DOMUtil {

    private DOMUtil() {
    }

    /**
     * Parses the XML file, namespace aware. Document type declarations are refused so the file
     * cannot pull in outside entities.
     */
    public static Document getDocumentFromFile(File file) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Any DOCTYPE fails the parse, including internal entity declarations.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(file);
    }

    /** The document as indented UTF-8 XML with its declaration. */
    public static byte[] docToBytes(Document doc) throws Exception {
        TransformerFactory tf = TransformerFactory.newInstance();
        // Blocks external DTD and stylesheet access. Factories that reject these attributes throw
        // IllegalArgumentException, and the output is then written without them.
        try {
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        } catch (IllegalArgumentException e) {
            // the factory does not know these settings
        }
        // No stylesheet is given, so the identity transform copies the document as it is.
        Transformer t = tf.newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        t.transform(new DOMSource(doc), new StreamResult(bos));
        return bos.toByteArray();
    }

    /** The first child element (direct children only) with the tag name, or null. */
    public static Element getFirstElementByTagName(Element parent, String tagName) {
        if (parent == null)
            return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // Elements built without namespaces have no local name, so the node name is used.
                String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
                // Either the local or the prefixed name matches, so "item" and "x:item" both find
                // <x:item>.
                if (tagName.equals(name) || tagName.equals(n.getNodeName()))
                    return (Element) n;
            }
        }
        return null;
    }

    /**
     * Appends a new element, in the parent's namespace, to the parent.
     * @param attributes name and value pairs, or null
     * @param text the text content of the new element, or null
     * @return the new element
     */
    public static Element appendNewChild(Element parent, String name, String[][] attributes, String text) {
        Document doc = parent.getOwnerDocument();
        // The new element takes the parent's namespace URI; name may carry a prefix.
        Element e = parent.getNamespaceURI() == null ? doc.createElement(name)
                : doc.createElementNS(parent.getNamespaceURI(), name);
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i++) {
                // Rows that are null or shorter than two are skipped, and entries after the second
                // are ignored.
                if (attributes[i] != null && attributes[i].length >= 2)
                    e.setAttribute(attributes[i][0], attributes[i][1]);
            }
        }
        if (text != null)
            e.appendChild(doc.createTextNode(text));
        parent.appendChild(e);
        return e;
    }
}
