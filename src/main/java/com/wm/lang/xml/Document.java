package com.wm.lang.xml;

import com.wm.lang.xml.token.WmDocReader;
import com.wm.util.Name;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A whole XML document of the server's tree, parsed from a stream, reader or string with the
 * JDK's parser, or built node by node. It is a DOM document too.
 */
public class Document extends ElementNodeBase implements org.w3c.dom.Document
{
    /** The target of the XML declaration's processing instruction. */
    public static final Name xmlName = Name.create("xml");

    /**
     * One hook shared by every document in the JVM.
     */
    private static XmlHostServices hostServices;

    private String url;
    private String assignedEncoding;
    private String xmlEncoding;
    private String xmlVersion = "1.0";
    private boolean xmlStandalone;
    private boolean strictErrorChecking = true;
    private boolean isXml = true;
    private String docTypeString;
    private Vector cookies;

    public Document()
    {
        super();
        // A document owns itself, so nodes made from it always have an owner. getOwnerDocument
        // still returns null, as DOM requires for a document.
        ownerDoc = this;
        // Children start in the scope of the default namespace declaration.
        firstNsDecl = XMLTreeBuilder.defaultNamespaceDecl;
    }

    /** Parses the XML text. */
    public Document(String xml) throws WMDocumentException
    {
        this();
        try {
            // A string is parsed as XML without DTD expansion. I/O errors are wrapped, so this
            // constructor only throws WMDocumentException.
            parse(xml, null, null, false, true);
        } catch (IOException e) {
            throw new WMDocumentException(e.getMessage(), e);
        }
    }

    public Document(Object source, String url, String encoding, boolean expandDTD) throws WMDocumentException, IOException
    {
        this(source, url, encoding, expandDTD, true);
    }

    /**
     * Parses a document from an InputStream, a Reader (such as a WmDocReader), a String of XML
     * or a byte array; url is where it came from (for relative references), encoding the
     * character encoding when the bytes do not say.
     */
    public Document(Object source, String url, String encoding, boolean expandDTD, boolean isXml) throws WMDocumentException, IOException
    {
        this();
        parse(source, url, encoding, expandDTD, isXml);
    }

    private void parse(Object source, String url, String encoding, boolean expandDTD, boolean isXml) throws WMDocumentException, IOException
    {
        // These are recorded before the null check, so an empty document still carries them. A
        // null source, or a string of only whitespace, leaves the document empty.
        this.url = url;
        this.isXml = isXml;
        this.assignedEncoding = encoding;
        if (source == null)
            return;
        InputSource in;
        if (source instanceof WmDocReader) {
            WmDocReader r = (WmDocReader) source;
            // An encoding passed in wins; otherwise the encoding the reader detected is used.
            if (assignedEncoding == null)
                assignedEncoding = r.getEncoding();
            in = new InputSource(r);
        } else if (source instanceof Reader) {
            in = new InputSource((Reader) source);
        } else if (source instanceof InputStream) {
            // the parser closes what it reads at the end; the caller's stream (it may be the
            // connection a request came in on) stays open
            WmDocReader r = WmDocReader.create(new java.io.FilterInputStream((InputStream) source) {
                public void close() {
                }
            }, url, encoding);
            if (assignedEncoding == null)
                assignedEncoding = r.getEncoding();
            in = new InputSource(r);
        } else if (source instanceof byte[]) {
            WmDocReader r = WmDocReader.create(new ByteArrayInputStream((byte[]) source), url, encoding);
            if (assignedEncoding == null)
                assignedEncoding = r.getEncoding();
            in = new InputSource(r);
        } else {
            // Any other object is parsed from its toString.
            String s = source.toString();
            if (s.trim().length() == 0)
                return;
            in = new InputSource(new StringReader(s));
        }
        if (url != null && url.length() > 0) {
            if (url.indexOf("://") > 0 || url.startsWith("file:"))
                in.setSystemId(url);
            else
                in.setSystemId(new java.io.File(url).toURI().toString());
        }
        if (isXml) {
            new DocumentTreeBuilder(this).parse(in, new XMLTreeBuilder(this), expandDTD);
            return;
        }
        java.io.Reader r = in.getCharacterStream();
        if (r == null)
            throw new WMDocumentException("No characters to read");
        // Without isXml the characters are read leniently, as HTML.
        new DocumentTreeBuilder(this).parseLenient(r, new XMLTreeBuilder(this));
    }

    public static void setHostServices(XmlHostServices hs)
    {
        hostServices = hs;
    }

    public static XmlHostServices getHostServices()
    {
        return hostServices;
    }

    /**
     * A declared version replaces the default "1.0" only when present. The declared encoding
     * becomes the assigned one only if none was passed in or detected.
     */
    void setParsedDeclaration(String version, String encoding)
    {
        if (version != null)
            xmlVersion = version;
        xmlEncoding = encoding;
        if (assignedEncoding == null)
            assignedEncoding = encoding;
    }

    void setDocumentTypeString(String s)
    {
        docTypeString = s;
    }

    /** The document is read completely when it is made; nothing is left to load. */
    public void completeLoad() throws WMDocumentException
    {
    }

    public boolean isCompletelyLoaded()
    {
        return true;
    }

    /** The encoding the document was read in. */
    public String getAssignedEncoding()
    {
        return assignedEncoding;
    }

    public boolean isXML()
    {
        return isXml;
    }

    /**
     * Entity references are never kept in this tree.
     */
    public boolean getUseEntityReferences()
    {
        return false;
    }

    public String getDocumentTypeString()
    {
        return docTypeString;
    }

    /** The kind of document: 0 for XML, 1 for HTML read leniently. */
    public int getDocumentType()
    {
        return isXml ? 0 : 1;
    }

    /**
     * setBaseURL, setURL, setSystemId and setDocumentURI all set the one value that getDocumentURI
     * returns.
     */
    public void setBaseURL(String url)
    {
        this.url = url;
    }

    public void setURL(String url)
    {
        this.url = url;
    }

    public void setSystemId(String url)
    {
        this.url = url;
    }

    public void setCookies(Vector cookies)
    {
        this.cookies = cookies;
    }

    public Vector getCookies()
    {
        return cookies;
    }

    /** The document element. */
    public ElementNode getFirstElement()
    {
        // Returns the first element child; comments and processing instructions before it are
        // skipped. Null when there is no element.
        for (Node c = firstChild; c != null; c = c.nextSibling)
            if (c instanceof ElementNode)
                return (ElementNode) c;
        return null;
    }

    public void addChild(Node child)
    {
        super.addChild(child);
    }

    protected void childAdded(Node child)
    {
        // An element added here is told that its scope changed, as it now hangs under the
        // document's namespace declarations.
        if (child instanceof ElementNode)
            ((ElementNode) child).scopeChanged();
    }

    // ------------------------------------------------------------------ DOM

    public short getNodeType()
    {
        return DOCUMENT_NODE;
    }

    public String getNodeName()
    {
        return "#document";
    }

    /** A document's name, also as its local name (the SOAP part names its envelope from it). */
    public String getLocalName()
    {
        return getNodeName();
    }

    public org.w3c.dom.Document getOwnerDocument()
    {
        return null;
    }

    public void appendGeneratedMarkup(StringBuffer sb)
    {
        // The kept DOCTYPE text comes before the children.
        if (docTypeString != null)
            sb.append(docTypeString);
        appendChildrenMarkup(sb);
    }

    protected Node shallowCopy()
    {
        // Only the parse and declaration settings are copied. Cookies, standalone and strict error
        // checking start at their defaults.
        Document d = new Document();
        d.url = url;
        d.assignedEncoding = assignedEncoding;
        d.xmlEncoding = xmlEncoding;
        d.xmlVersion = xmlVersion;
        d.docTypeString = docTypeString;
        d.isXml = isXml;
        return d;
    }

    public org.w3c.dom.Node cloneNode(boolean deep)
    {
        Document copy = (Document) shallowCopy();
        if (deep)
            for (Node c = firstChild; c != null; c = c.nextSibling) {
                Node cc = (Node) c.cloneNode(true);
                // Each cloned child is given to the copy before it is added, so the copy's subtree
                // is not owned by this document.
                cc.setOwnerDocument(copy);
                copy.addChild(cc);
            }
        return copy;
    }

    public DocumentType getDoctype()
    {
        return null;
    }

    public DOMImplementation getImplementation()
    {
        try {
            // A JDK DOM implementation, made anew on each call; null if the factory fails.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
        } catch (Exception e) {
            return null;
        }
    }

    public org.w3c.dom.Element getDocumentElement()
    {
        return getFirstElement();
    }

    private static Name[] split(String qname)
    {
        // Splits at the first colon. No colon, or a leading one, gives no prefix. For example,
        // "p:a" gives ("p", "a") and ":a" gives (null, ":a").
        int colon = qname.indexOf(':');
        if (colon > 0)
            return new Name[] { Name.create(qname.substring(0, colon)), Name.create(qname.substring(colon + 1)) };
        return new Name[] { null, Name.create(qname) };
    }

    public org.w3c.dom.Element createElement(String tagName) throws DOMException
    {
        Name[] n = split(tagName);
        return new ElementNode(this, n[0], n[1]);
    }

    public org.w3c.dom.DocumentFragment createDocumentFragment()
    {
        return new DocumentFragmentNode(this);
    }

    public org.w3c.dom.Text createTextNode(String data)
    {
        return new TextNode(this, data);
    }

    public org.w3c.dom.Comment createComment(String data)
    {
        return new CommentNode(this, data);
    }

    public org.w3c.dom.CDATASection createCDATASection(String data) throws DOMException
    {
        return new CDATANode(this, data);
    }

    public org.w3c.dom.ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException
    {
        return new PINode(this, target, data);
    }

    public org.w3c.dom.Attr createAttribute(String name) throws DOMException
    {
        Name[] n = split(name);
        Attribute a = new Attribute(this, (NamespaceDecl) null, n[1], "");
        // The prefix is set directly, as there is no declaration to take it from.
        a.prefix = n[0];
        return a;
    }

    public org.w3c.dom.EntityReference createEntityReference(String name) throws DOMException
    {
        // Creating one always fails.
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Entity references are not kept in this tree");
    }

    public NodeList getElementsByTagName(String tagname)
    {
        List<org.w3c.dom.Node> l = new ArrayList<org.w3c.dom.Node>();
        ElementNode e = getFirstElement();
        if (e != null) {
            // The document element is checked itself here; collectByTag then covers only its
            // descendants. "*" matches any tag.
            if ("*".equals(tagname) || tagname.equals(e.getTagName()))
                l.add(e);
            ElementNode.collectByTag(e, tagname, null, false, l);
        }
        return new NodeListImpl(l);
    }

    /** A copy of a node of any DOM, owned by this document. */
    public org.w3c.dom.Node importNode(org.w3c.dom.Node importedNode, boolean deep) throws DOMException
    {
        Node n;
        switch (importedNode.getNodeType()) {
        case ELEMENT_NODE: {
            ElementNode e;
            // A node with a namespace goes through createElementNS, so the element gets a
            // declaration for it.
            if (importedNode.getNamespaceURI() != null)
                e = (ElementNode) createElementNS(importedNode.getNamespaceURI(), importedNode.getNodeName());
            else
                e = (ElementNode) createElement(importedNode.getNodeName());
            org.w3c.dom.NamedNodeMap atts = importedNode.getAttributes();
            for (int i = 0; atts != null && i < atts.getLength(); i++) {
                org.w3c.dom.Node a = atts.item(i);
                // Namespaced attributes keep their namespace. Names starting with "xmlns" and
                // unnamespaced ones are set by name only.
                if (a.getNamespaceURI() != null && !a.getNodeName().startsWith("xmlns"))
                    e.setAttributeNS(a.getNamespaceURI(), a.getNodeName(), a.getNodeValue());
                else
                    e.setAttribute(a.getNodeName(), a.getNodeValue());
            }
            n = e;
            break;
        }
        case TEXT_NODE:
            n = new TextNode(this, importedNode.getNodeValue());
            break;
        case CDATA_SECTION_NODE:
            n = new CDATANode(this, importedNode.getNodeValue());
            break;
        case COMMENT_NODE:
            n = new CommentNode(this, importedNode.getNodeValue());
            break;
        case PROCESSING_INSTRUCTION_NODE:
            n = new PINode(this, importedNode.getNodeName(), importedNode.getNodeValue());
            break;
        // The fragment is made empty; with deep, its children are copied below.
        case DOCUMENT_FRAGMENT_NODE:
            n = new DocumentFragmentNode(this);
            break;
        case ATTRIBUTE_NODE: {
            // Made by name only and returned at once, so the namespace of the source attribute is
            // not carried over and its children are not imported.
            Attribute a = (Attribute) createAttribute(importedNode.getNodeName());
            a.setValue(importedNode.getNodeValue());
            return a;
        }
        // Entity references, documents, doctypes and other types raise NOT_SUPPORTED_ERR.
        default:
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Cannot import node type " + importedNode.getNodeType());
        }
        // Children are imported recursively, in order, owned by this document.
        if (deep)
            for (org.w3c.dom.Node c = importedNode.getFirstChild(); c != null; c = c.getNextSibling())
                n.addChild((Node) importNode(c, true));
        return n;
    }

    public org.w3c.dom.Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
    {
        Name[] n = split(qualifiedName);
        ElementNode e = new ElementNode(this, n[0], n[1]);
        // A null or empty namespace gives the element no declaration of its own.
        if (namespaceURI != null && namespaceURI.length() > 0)
            e.assignNamespaceDecl(n[0], Name.create(namespaceURI));
        return e;
    }

    public org.w3c.dom.Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException
    {
        Name[] n = split(qualifiedName);
        // A null or empty namespace gives no declaration, so getNamespaceURI of the attribute is
        // null.
        NamespaceDecl d = (namespaceURI == null || namespaceURI.length() == 0) ? null
            : new NamespaceDecl(n[0], Name.create(namespaceURI));
        Attribute a = new Attribute(this, d, n[1], "");
        a.prefix = n[0];
        return a;
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
    {
        List<org.w3c.dom.Node> l = new ArrayList<org.w3c.dom.Node>();
        ElementNode e = getFirstElement();
        if (e != null) {
            if (("*".equals(namespaceURI) || eq(namespaceURI, e.getNamespaceURI()))
                    && ("*".equals(localName) || localName.equals(e.getLocalName())))
                l.add(e);
            // The document element was tested above, so only its descendants are collected here;
            // "*" is a wildcard for either part.
            ElementNode.collectByTag(e, localName, namespaceURI, true, l);
        }
        return new NodeListImpl(l);
    }

    public org.w3c.dom.Element getElementById(String elementId)
    {
        return findById(this, elementId);
    }

    private static ElementNode findById(Node n, String id)
    {
        // Searches depth-first in document order, testing an element's attributes before its
        // descendants. The first match wins.
        for (Node c = n.firstChild; c != null; c = c.nextSibling) {
            if (c instanceof ElementNode) {
                ElementNode e = (ElementNode) c;
                for (Attribute a : e.attrs)
                    if (a.isId() && id.equals(a.getValue()))
                        return e;
                ElementNode r = findById(e, id);
                if (r != null)
                    return r;
            }
        }
        return null;
    }

    public String getInputEncoding()
    {
        return assignedEncoding;
    }

    public String getXmlEncoding()
    {
        return xmlEncoding;
    }

    public boolean getXmlStandalone()
    {
        return xmlStandalone;
    }

    public void setXmlStandalone(boolean standalone) throws DOMException
    {
        xmlStandalone = standalone;
    }

    public String getXmlVersion()
    {
        return xmlVersion;
    }

    public void setXmlVersion(String v) throws DOMException
    {
        xmlVersion = v;
    }

    public boolean getStrictErrorChecking()
    {
        return strictErrorChecking;
    }

    public void setStrictErrorChecking(boolean b)
    {
        strictErrorChecking = b;
    }

    public String getDocumentURI()
    {
        return url;
    }

    public void setDocumentURI(String uri)
    {
        url = uri;
    }

    public org.w3c.dom.Node adoptNode(org.w3c.dom.Node source) throws DOMException
    {
        // A node of another DOM cannot be taken over, so a deep copy is returned and the source
        // stays where it is.
        if (!(source instanceof Node))
            return importNode(source, true);
        Node n = (Node) source;
        // The node is unlinked from its old parent before ownership changes, and is returned
        // unattached.
        if (n.parent != null)
            n.parent.unlink(n);
        n.setOwnerDocument(this);
        return n;
    }

    public DOMConfiguration getDomConfig()
    {
        return null;
    }

    public void normalizeDocument()
    {
        normalize();
    }

    public org.w3c.dom.Node renameNode(org.w3c.dom.Node n, String namespaceURI, String qualifiedName) throws DOMException
    {
        if (!(n instanceof ElementNode))
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Only elements can be renamed");
        ElementNode e = (ElementNode) n;
        Name[] nm = split(qualifiedName);
        // The local name is set first, then a declaration when a URI is given, then the prefix.
        // With no URI, no new declaration is assigned.
        e.setLocalName(nm[1]);
        if (namespaceURI != null && namespaceURI.length() > 0)
            e.assignNamespaceDecl(nm[0], Name.create(namespaceURI));
        e.setNamespacePrefix(nm[0]);
        return e;
    }
}
