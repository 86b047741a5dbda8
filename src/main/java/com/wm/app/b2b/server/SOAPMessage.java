package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.SOAPBody;
import com.wm.app.b2b.server.saaj.SOAPEnvelope;
import com.wm.app.b2b.server.saaj.SOAPHeader;
import com.wm.app.b2b.server.saaj.SOAPHeaderElement;
import com.wm.app.b2b.server.saaj.SOAPPart;
import com.wm.app.b2b.server.soap.attachments.AttachmentPartImpl;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.QName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;

/**
 * A SOAP message of the server: the envelope, parsed into the server's XML tree and wrapped by
 * the saaj classes (SOAPPart, SOAPEnvelope, SOAPHeader, SOAPBody), its attachments, its MIME
 * headers and properties, and what the RPC processor saved for encoding the response (pipeline,
 * service, signatures, response name). A message made without a stream starts as an empty
 * envelope of its protocol, with an empty header when asked for one.
 */
public class SOAPMessage extends javax.xml.soap.SOAPMessage {

    private static final String SOAP11_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP12_ENV = "http://www.w3.org/2003/05/soap-envelope";
    private static final String SOAP12 = "SOAP 1.2 Protocol";
    /**
     * Content-ID of the envelope part. The "start" parameter of the multipart Content-Type names
     * it, so the two must stay equal.
     */
    private static final String ROOT_ID = "<rootpart@soapmessage>";

    private MimeHeaders mimeHeaders;
    private SOAPPart soapPart;
    private String protocol;
    /**
     * Stays UTF-8 until a Content-Encoding header or the CHARACTER_SET_ENCODING property sets
     * another.
     */
    private String contentEncoding = "UTF-8";
    private String contentDescription;
    private String soapAction;
    private boolean xopPackage;
    private boolean saveRequired;
    private final List<AttachmentPart> attachments = new ArrayList<AttachmentPart>();
    private final Map<String, Object> properties = new HashMap<String, Object>();
    /**
     * The built multipart body, kept until the message changes. changed() drops it so the next
     * write rebuilds it from the current content.
     */
    private MimeMultipart multipart;

    private IData rpcPipeline;
    private NSName svcName;
    private NSRecord inputSig;
    private NSRecord outputSig;
    private QName responseName;
    private com.wm.util.Name nominatedURI;

    protected SOAPMessage(MimeHeaders mimeHeaders, InputStream contentStream, String protocol)
        throws SOAPException
    {
        // Validates the parsed document, and gives an empty envelope a header.
        this(mimeHeaders, contentStream, protocol, true, true);
    }

    /**
     * Parses the envelope from the stream, or makes an empty one when there is no stream (with an
     * empty header when addEmptyHeader). With validateSOAPData, a document without an envelope
     * is refused.
     */
    protected SOAPMessage(MimeHeaders mimeHeaders, InputStream contentStream, String protocol,
                          boolean validateSOAPData, boolean addEmptyHeader)
        throws SOAPException
    {
        this.mimeHeaders = mimeHeaders == null ? new MimeHeaders() : mimeHeaders;
        // A null or blank protocol falls back to the factory default.
        this.protocol = (protocol == null || protocol.trim().length() == 0)
            ? com.wm.app.b2b.server.saaj.MessageFactory.defaultSOAPProtocol : protocol;
        String[] enc = this.mimeHeaders.getHeader("Content-Encoding");
        // Only the first Content-Encoding value is used, trimmed. A blank one keeps UTF-8.
        if (enc != null && enc.length > 0 && enc[0] != null && enc[0].trim().length() > 0)
            contentEncoding = enc[0].trim();
        Document doc;
        try {
            if (contentStream != null)
                doc = new Document(contentStream, null, enc != null && enc.length > 0 ? enc[0] : null, false);
            else
                doc = new Document(emptyEnvelope(addEmptyHeader));
        } catch (Exception e) {
            // A stream that does not parse is a Client fault, since the content came from the
            // sender.
            throw new SOAPException("Client", SOAPExceptionBundle.INVALID_XML, SOAP.getSOAPActor(), null, null, e, null,
                                    true, this.protocol);
        }
        setDocument(doc, validateSOAPData);
    }

    private String emptyEnvelope(boolean withHeader)
    {
        // SOAP 1.2 namespace only when the protocol equals SOAP12 exactly, the SOAP 1.1 namespace
        // otherwise.
        String ns = SOAP12.equals(protocol) ? SOAP12_ENV : SOAP11_ENV;
        StringBuilder sb = new StringBuilder();
        sb.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"").append(ns).append("\"");
        sb.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        if (withHeader)
            sb.append("<SOAP-ENV:Header></SOAP-ENV:Header>");
        sb.append("<SOAP-ENV:Body></SOAP-ENV:Body></SOAP-ENV:Envelope>");
        return sb.toString();
    }

    private void setDocument(Document doc, boolean validateSOAPData) throws SOAPException
    {
        soapPart = new SOAPPart(doc, protocol, validateSOAPData);
        SOAPEnvelope env = getEnvelope();
        // The protocol the envelope reports replaces the one given, so later choices of namespace
        // and content type follow the envelope.
        if (env != null && env.getProtocol() != null)
            protocol = env.getProtocol();
        // A new document makes the cached multipart and the saved headers stale.
        changed();
    }

    // ------------------------------------------------------------------ envelope parts

    public Document getDocument()
    {
        return soapPart == null ? null : soapPart.getDocument();
    }

    protected SOAPEnvelope getEnvelope()
    {
        // A missing envelope is null here. envelope() turns that into a Server fault for callers
        // that need one.
        try {
            return soapPart == null ? null : soapPart.getEnvelope();
        } catch (javax.xml.soap.SOAPException e) {
            return null;
        }
    }

    private SOAPEnvelope envelope() throws SOAPException
    {
        SOAPEnvelope env = getEnvelope();
        if (env == null)
            throw new SOAPException("Server", SOAPExceptionBundle.NO_ENVELOPE, SOAP.getSOAPActor(), null, null, null, null,
                                    true, protocol);
        return env;
    }

    /** The envelope element. */
    public Node getNode() throws SOAPException
    {
        return envelope();
    }

    public javax.xml.soap.SOAPPart getSOAPPart()
    {
        return soapPart;
    }

    public javax.xml.soap.SOAPBody getSOAPBody() throws javax.xml.soap.SOAPException
    {
        SOAPEnvelope env = getEnvelope();
        if (env == null)
            throw new javax.xml.soap.SOAPException("The message has no envelope");
        return env.getBody();
    }

    public javax.xml.soap.SOAPHeader getSOAPHeader() throws javax.xml.soap.SOAPException
    {
        SOAPEnvelope env = getEnvelope();
        if (env == null)
            throw new javax.xml.soap.SOAPException("The message has no envelope");
        return env.getHeader();
    }

    /** The SOAP Body element. */
    public Node getBodyNode() throws SOAPException
    {
        try {
            return (SOAPBody) envelope().getBody();
        } catch (javax.xml.soap.SOAPException e) {
            throw new SOAPException("Server", SOAPExceptionBundle.NO_BODY_EXISTS, SOAP.getSOAPActor(), null, null, e, null,
                                    true, protocol);
        }
    }

    /** The SOAP Header element; null when there is none, unless exceptionOk asks for an exception. */
    public Node getHeaderNode(boolean exceptionOk) throws SOAPException
    {
        // Only a missing header can give null. A missing envelope always throws, whatever
        // exceptionOk says.
        SOAPEnvelope env = envelope();
        try {
            return (SOAPHeader) env.getHeader();
        } catch (javax.xml.soap.SOAPException e) {
            if (exceptionOk)
                throw new SOAPException("Server", SOAPExceptionBundle.NO_HEADER_EXISTS, SOAP.getSOAPActor(), null, null, e,
                                        null, true, protocol);
            return null;
        }
    }

    private SOAPHeader header(boolean create) throws SOAPException
    {
        SOAPEnvelope env = envelope();
        try {
            return (SOAPHeader) env.getHeader();
        } catch (javax.xml.soap.SOAPException e) {
            // Without create, a missing header gives null rather than a fault.
            if (!create)
                return null;
        }
        try {
            return (SOAPHeader) env.addHeader();
        } catch (javax.xml.soap.SOAPException e) {
            throw new SOAPException("Server", SOAPExceptionBundle.NO_HEADER_EXISTS, SOAP.getSOAPActor(), null, null, e, null,
                                    true, protocol);
        }
    }

    /** The element children of a node. */
    private static List<Node> elements(Node parent) throws SOAPException
    {
        List<Node> l = new ArrayList<Node>();
        if (parent == null)
            return l;
        try {
            // Text, comments and other non-element children are skipped.
            for (Node n = parent.getFirstChildWm(); n != null; n = n.getNextSiblingWm())
                if (n instanceof ElementNode)
                    l.add(n);
        } catch (WMDocumentException e) {
            throw new SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, e,
                                    null);
        }
        return l;
    }

    /** The entries (element children) of the body. */
    public Node[] getBodyNodes() throws SOAPException
    {
        List<Node> l = elements(getBodyNode());
        return l.toArray(new Node[l.size()]);
    }

    public Vector getBodyEntries() throws Exception
    {
        return new Vector<Node>(elements(getBodyNode()));
    }

    /** Puts clones of the body entries into the pipeline under key (an array of nodes). */
    public void getBodyEntries(IData pipeline, String key) throws SOAPException
    {
        putElementNodeClonesIntoPipeline(pipeline, key, getBodyNodes());
    }

    /** The entries (element children) of the header; an empty array when there is no header. */
    public Node[] getHeaderNodes() throws SOAPException
    {
        List<Node> l = elements(getHeaderNode(false));
        return l.toArray(new Node[l.size()]);
    }

    public Vector<SOAPHeaderElement> getHeaderEntries() throws Exception
    {
        // Elements that are not SOAPHeaderElement are left out here, unlike in getHeaderNodes.
        Vector<SOAPHeaderElement> v = new Vector<SOAPHeaderElement>();
        for (Node n : elements(getHeaderNode(false)))
            if (n instanceof SOAPHeaderElement)
                v.add((SOAPHeaderElement) n);
        return v;
    }

    public void getHeaderEntries(IData pipeline, String key) throws SOAPException
    {
        putElementNodeClonesIntoPipeline(pipeline, key, getHeaderNodes());
    }

    /** The header entries whose mustUnderstand is on. */
    public Node[] getHeaderMustUnderstandNodes() throws SOAPException
    {
        List<Node> l = new ArrayList<Node>();
        for (Node n : elements(getHeaderNode(false))) {
            if (n instanceof SOAPHeaderElement) {
                if (((SOAPHeaderElement) n).getMustUnderstand())
                    l.add(n);
            } else {
                // The cast holds because elements() returns only element nodes. The attribute is
                // read in the envelope namespace of the current protocol; "1", or "true" in any
                // case, counts as on.
                String mu = ((ElementNode) n).getAttributeNS(SOAP12.equals(protocol) ? SOAP12_ENV : SOAP11_ENV, "mustUnderstand");
                if ("1".equals(mu) || "true".equalsIgnoreCase(mu))
                    l.add(n);
            }
        }
        return l.toArray(new Node[l.size()]);
    }

    /** The elements of the envelope after the Body. */
    private List<Node> trailers() throws SOAPException
    {
        List<Node> all = elements(envelope());
        Node body = getBodyNode();
        // getBodyNode throws when there is no Body. For Header, Body, X, Y the trailers are [X,
        // Y].
        int i = all.indexOf(body);
        return i < 0 ? new ArrayList<Node>() : new ArrayList<Node>(all.subList(i + 1, all.size()));
    }

    public void getTrailerEntries(IData pipeline, String key) throws SOAPException
    {
        List<Node> t = trailers();
        putElementNodeClonesIntoPipeline(pipeline, key, t.toArray(new Node[t.size()]));
    }

    /** Stores deep copies of the nodes under key, so edits of the copies leave the message as it is. */
    public void putElementNodeClonesIntoPipeline(IData pipeline, String key, Node[] nodes) throws SOAPException
    {
        if (pipeline == null || key == null)
            return;
        // A null array stores an empty array. Null entries stay null in the copy.
        Node[] clones = new Node[nodes == null ? 0 : nodes.length];
        for (int i = 0; i < clones.length; i++)
            clones[i] = nodes[i] == null ? null : (Node) nodes[i].getClone();
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, key, clones);
        c.destroy();
    }

    // ------------------------------------------------------------------ adding and removing entries

    private static ElementNode element(Node node) throws SOAPException
    {
        Node n = node;
        // A Document stands for its first element. Otherwise the node itself, or the first element
        // sibling after it, is used; finding none is a fault.
        if (n instanceof Document)
            n = ((Document) n).getFirstElement();
        try {
            while (n != null && !(n instanceof ElementNode))
                n = n.getNextSiblingWm();
        } catch (WMDocumentException e) {
            n = null;
        }
        if (n == null)
            throw new SOAPException("Server", SOAPExceptionBundle.NOT_ELEMENT_NODE, SOAP.getSOAPActor(), null, null, null,
                                    null);
        return (ElementNode) n;
    }

    private static com.wm.app.b2b.server.saaj.Name nameOf(ElementNode e)
    {
        // A missing prefix or namespace is passed as "" to the name factory.
        return (com.wm.app.b2b.server.saaj.Name) com.wm.app.b2b.server.saaj.Name.create(e.getLocalName(),
                e.getPrefix() == null ? "" : e.getPrefix(), e.getNamespaceURI() == null ? "" : e.getNamespaceURI());
    }

    private SOAPException fail(String key, Throwable e)
    {
        return new SOAPException("Server", key, SOAP.getSOAPActor(), null, null, e, null, true, protocol);
    }

    /** Adds a copy of the element node to the body. */
    public boolean addBodyElement(Node node) throws SOAPException
    {
        ElementNode e = element(node);
        try {
            ((SOAPBody) getBodyNode()).copyBodyElement(nameOf(e), e);
        } catch (javax.xml.soap.SOAPException se) {
            throw fail(SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, se);
        }
        changed();
        return true;
    }

    public boolean addBody(SOAPBlock block) throws SOAPException, ServiceException
    {
        return addBodyElement(block.getNode());
    }

    /** Adds a copy of the element node to the header, making the header when there is none. */
    public boolean addHeaderElement(Node node) throws SOAPException
    {
        ElementNode e = element(node);
        try {
            header(true).copyHeaderElement(nameOf(e), e);
        } catch (javax.xml.soap.SOAPException se) {
            throw fail(SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, se);
        }
        changed();
        return true;
    }

    public boolean addHeader(SOAPBlock block) throws SOAPException, ServiceException
    {
        return addHeaderElement(block.getNode());
    }

    /** Adds a copy of the block's element under the given node of this message. */
    public boolean addChildren(Node parent, SOAPBlock originaltree) throws SOAPException
    {
        // Only an element can take children. A header parent gets a header entry, and any other
        // element a body-style copy.
        if (!(parent instanceof ElementNode))
            throw fail(SOAPExceptionBundle.NOT_ELEMENT_NODE, null);
        ElementNode e = element(originaltree.getNode());
        try {
            if (parent instanceof SOAPHeader)
                ((SOAPHeader) parent).copyHeaderElement(nameOf(e), e);
            else
                SOAPBody.copyBodyElement(nameOf(e), e, (ElementNode) parent);
        } catch (javax.xml.soap.SOAPException se) {
            throw fail(SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, se);
        }
        changed();
        return true;
    }

    /** Adds a copy of the element after the Body, as a trailer of the envelope. */
    public boolean addTrailerEntry(ElementNode bse) throws SOAPException
    {
        ElementNode e = element(bse);
        try {
            SOAPBody.copyBodyElement(nameOf(e), e, envelope());
        } catch (javax.xml.soap.SOAPException se) {
            throw fail(SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, se);
        }
        changed();
        return true;
    }

    public boolean addTrailer(SOAPBlock block) throws SOAPException
    {
        return addTrailerEntry(element(block.getNode()));
    }

    public boolean removeTrailer(int index) throws SOAPException
    {
        List<Node> t = trailers();
        // An index outside the trailers gives false, not an exception.
        if (index < 0 || index >= t.size())
            return false;
        return removeNode(t.get(index));
    }

    /** Takes the node out of its parent; false when it has none. */
    public boolean removeNode(Node parent) throws SOAPException
    {
        if (parent == null || parent.getParent() == null)
            return false;
        parent.getParent().removeChild(parent);
        changed();
        return true;
    }

    private boolean removeEntry(List<Node> entries, int index) throws SOAPException
    {
        if (index < 0 || index >= entries.size())
            return false;
        return removeNode(entries.get(index));
    }

    private boolean removeEntry(List<Node> entries, String name, String namespaceURI) throws SOAPException
    {
        for (Node n : entries) {
            String uri = ((ElementNode) n).getNamespaceURI();
            // A null or empty namespaceURI matches only entries with no namespace; otherwise the
            // URIs must be equal. Only the first match is removed.
            if (n.getLocalName().equals(name)
                    && (namespaceURI == null || namespaceURI.length() == 0 ? uri == null || uri.length() == 0 : namespaceURI.equals(uri)))
                return removeNode(n);
        }
        return false;
    }

    public boolean removeBodyEntry(int index) throws SOAPException
    {
        return removeEntry(elements(getBodyNode()), index);
    }

    public boolean removeBodyEntry(Node node) throws SOAPException
    {
        // Only direct children of the Body are removed. A nested element gives false.
        if (node == null || node.getParent() != getBodyNode())
            return false;
        return removeNode(node);
    }

    public boolean removeBodyEntry(String name, String namespaceURI) throws SOAPException
    {
        return removeEntry(elements(getBodyNode()), name, namespaceURI);
    }

    public boolean removeHeaderEntry(int index) throws SOAPException
    {
        return removeEntry(elements(getHeaderNode(false)), index);
    }

    public boolean removeHeaderEntry(Node node) throws SOAPException
    {
        Node h = getHeaderNode(false);
        if (node == null || h == null || node.getParent() != h)
            return false;
        return removeNode(node);
    }

    public boolean removeHeaderEntry(String name, String namespaceURI) throws SOAPException
    {
        return removeEntry(elements(getHeaderNode(false)), name, namespaceURI);
    }

    public boolean removeHeader(javax.xml.soap.SOAPHeader header)
    {
        SOAPEnvelope env = getEnvelope();
        if (env == null || !(header instanceof SOAPHeader))
            return false;
        changed();
        return env.removeHeader((SOAPHeader) header);
    }

    // ------------------------------------------------------------------ mustUnderstand

    public boolean getUnableToUnderstand()
    {
        SOAPEnvelope env = getEnvelope();
        return env != null && env.getUnableToUnderstand();
    }

    public Vector getUnableToUnderstandNodes()
    {
        SOAPEnvelope env = getEnvelope();
        return env == null ? null : env.getUnableToUnderstandNodes();
    }

    public void setUnableToUnderstand(Node node)
    {
        SOAPEnvelope env = getEnvelope();
        if (env != null)
            env.setUnableToUnderstand(node);
    }

    /**
     * Checks the message before it is processed further: it must have an envelope with a body, and
     * no header that must be understood may have been left not understood. A fault is thrown
     * otherwise, naming the stylesheet's response when one is given.
     */
    public void validate(int serviceStatus, String stylesheetStr) throws SOAPException
    {
        // Called for its fault: it throws when there is no envelope or no Body.
        getBodyNode();
        if (getUnableToUnderstand()) {
            StringBuilder names = new StringBuilder();
            Vector v = getUnableToUnderstandNodes();
            for (int i = 0; v != null && i < v.size(); i++) {
                if (names.length() > 0)
                    names.append(", ");
                Object n = v.elementAt(i);
                // The names of the headers not understood are joined with ", " into the fault
                // text, e.g. "a:Tx, b:Auth".
                names.append(n instanceof Node ? ((Node) n).getNodeName() : String.valueOf(n));
            }
            throw new SOAPException("MustUnderstand", names.toString(), SOAP.getSOAPActor(),
                                    stylesheetStr == null ? "" : stylesheetStr, protocol, true);
        }
    }

    // ------------------------------------------------------------------ attachments

    private void changed()
    {
        // Any edit flags the message for saveChanges and drops the cached multipart, so the next
        // write shows the edit.
        saveRequired = true;
        multipart = null;
    }

    public void addAttachmentPart(AttachmentPart attpart)
    {
        if (attpart == null)
            throw new IllegalArgumentException("attachment part is null");
        attachments.add(attpart);
        changed();
    }

    public AttachmentPart createAttachmentPart()
    {
        return new AttachmentPartImpl();
    }

    public int countAttachments()
    {
        return attachments.size();
    }

    public Iterator getAttachments()
    {
        // Iterates over a copy, so the attachment list can change while the caller iterates.
        return new ArrayList<AttachmentPart>(attachments).iterator();
    }

    private static boolean matches(AttachmentPart part, MimeHeaders headers)
    {
        // Null headers match every part. Otherwise each given header must equal, ignoring case,
        // one of the part's values under that name.
        if (headers == null)
            return true;
        for (Iterator it = headers.getAllHeaders(); it.hasNext();) {
            MimeHeader h = (MimeHeader) it.next();
            String[] values = part.getMimeHeader(h.getName());
            boolean found = false;
            for (int i = 0; values != null && i < values.length && !found; i++)
                found = values[i] != null && values[i].equalsIgnoreCase(h.getValue());
            if (!found)
                return false;
        }
        return true;
    }

    public Iterator getAttachments(MimeHeaders mimeHeaders)
    {
        List<AttachmentPart> l = new ArrayList<AttachmentPart>();
        for (AttachmentPart p : attachments)
            if (matches(p, mimeHeaders))
                l.add(p);
        return l.iterator();
    }

    public void removeAllAttachments()
    {
        attachments.clear();
        changed();
    }

    public void removeAttachments(MimeHeaders mimeHeaders)
    {
        // With null headers every attachment matches, so all are removed.
        for (Iterator<AttachmentPart> it = attachments.iterator(); it.hasNext();)
            if (matches(it.next(), mimeHeaders))
                it.remove();
        changed();
    }

    /**
     * The attachment an element refers to by its href: "cid:..." names the Content-Id, anything
     * else the Content-Location.
     */
    public AttachmentPart getAttachment(javax.xml.soap.SOAPElement element)
    {
        if (element == null)
            return null;
        String href = element.getAttribute("href");
        if (href == null || href.length() == 0)
            return null;
        boolean cid = href.startsWith("cid:");
        // "cid:abc" finds the part whose Content-Id is "abc" or "<abc>". Any other href must equal
        // a Content-Location exactly.
        String ref = cid ? href.substring(4) : href;
        for (AttachmentPart p : attachments) {
            String v = cid ? p.getContentId() : p.getContentLocation();
            if (v == null)
                continue;
            if (cid && v.startsWith("<") && v.endsWith(">"))
                v = v.substring(1, v.length() - 1);
            if (v.equals(ref))
                return p;
        }
        return null;
    }

    // ------------------------------------------------------------------ description, headers, properties

    public String getContentDescription()
    {
        return contentDescription;
    }

    public void setContentDescription(String description)
    {
        contentDescription = description;
    }

    public MimeHeaders getMimeHeaders()
    {
        return mimeHeaders;
    }

    public String getContentEncoding()
    {
        return contentEncoding;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        // The envelope, when there is one, gets the same protocol, so the two agree.
        this.protocol = protocol;
        SOAPEnvelope env = getEnvelope();
        if (env != null)
            env.setProtocol(protocol);
    }

    public Object getProperty(String property) throws javax.xml.soap.SOAPException
    {
        // The encoding property is the contentEncoding field, which setProperty keeps in step.
        if (CHARACTER_SET_ENCODING.equals(property))
            return contentEncoding;
        return properties.get(property);
    }

    public void setProperty(String name, Object value) throws javax.xml.soap.SOAPException
    {
        // A null value leaves the encoding as it was; getProperty still reports that encoding.
        if (CHARACTER_SET_ENCODING.equals(name) && value != null)
            contentEncoding = value.toString();
        properties.put(name, value);
    }

    public String getSoapAction()
    {
        return soapAction;
    }

    public void setSoapAction(String soapAction)
    {
        this.soapAction = soapAction;
    }

    public boolean isXopPackage()
    {
        return xopPackage;
    }

    public void setXopPackage(boolean isXopPackage) throws SOAPException
    {
        xopPackage = isXopPackage;
        changed();
    }

    // ------------------------------------------------------------------ RPC information

    public void saveRPCInfo(IData pipeline, NSName svcName, NSRecord outputSig, QName responseName,
                            com.wm.util.Name nominatedURI)
    {
        // No input signature is kept.
        saveRPCInfo(pipeline, svcName, null, outputSig, responseName, nominatedURI);
    }

    public void saveRPCInfo(IData pipeline, NSName svcName, NSRecord inputSig, NSRecord outputSig, QName responseName,
                            com.wm.util.Name nominatedURI)
    {
        this.rpcPipeline = pipeline;
        this.svcName = svcName;
        this.inputSig = inputSig;
        this.outputSig = outputSig;
        this.responseName = responseName;
        this.nominatedURI = nominatedURI;
    }

    public IData getRPCPipeline()
    {
        return rpcPipeline;
    }

    public NSName getSvcName()
    {
        return svcName;
    }

    public NSRecord getInputSig()
    {
        return inputSig;
    }

    public NSRecord getOutputSig()
    {
        return outputSig;
    }

    public QName getResponseName()
    {
        return responseName;
    }

    public com.wm.util.Name getNominatedURI()
    {
        return nominatedURI;
    }

    // ------------------------------------------------------------------ text and writing

    /** The envelope as XML text. */
    public String getValue()
    {
        return toString();
    }

    /** Replaces the envelope by the one in the XML text. */
    public void setValue(String value)
    {
        try {
            // Text that does not parse throws IllegalArgumentException. The old envelope stays,
            // since setDocument is not reached.
            setDocument(new Document(value), true);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public String toString()
    {
        Document d = getDocument();
        // Without a document the text is "", so writeTo sends at most an XML declaration.
        return d == null ? "" : d.toString();
    }

    private byte[] envelopeBytes() throws IOException
    {
        String xml = toString();
        // The declaration is added only when the property's text is "true" in any case, so
        // Boolean.TRUE counts as well.
        if ("true".equalsIgnoreCase(String.valueOf(properties.get(WRITE_XML_DECLARATION))))
            xml = "<?xml version=\"1.0\" encoding=\"" + contentEncoding + "\"?>" + xml;
        // The bytes use the same encoding the declaration and charset name. An unknown name throws
        // UnsupportedEncodingException, which is an IOException.
        return xml.getBytes(contentEncoding);
    }

    private String envelopeType()
    {
        // E.g. "text/xml; charset=UTF-8" for SOAP 1.1 with the default encoding.
        return (SOAP12.equals(protocol) ? "application/soap+xml" : "text/xml") + "; charset=" + contentEncoding;
    }

    /** The multipart/related body of a message with attachments: the envelope first, then the attachments. */
    private MimeMultipart multipart() throws javax.xml.soap.SOAPException
    {
        if (multipart != null)
            return multipart;
        try {
            MimeMultipart mm = new MimeMultipart("related");
            MimeBodyPart root = new MimeBodyPart();
            root.setDataHandler(new javax.activation.DataHandler(
                    new javax.mail.util.ByteArrayDataSource(envelopeBytes(), envelopeType())));
            root.setHeader("Content-Type", envelopeType());
            // Must equal the "start" parameter that getContentType sets.
            root.setHeader("Content-ID", ROOT_ID);
            mm.addBodyPart(root);
            for (AttachmentPart p : attachments) {
                MimeBodyPart bp = new MimeBodyPart();
                bp.setDataHandler(p.getDataHandler());
                // Every header of the attachment is copied. setHeader replaces earlier values, so
                // a repeated header name keeps only its last value.
                for (Iterator it = p.getAllMimeHeaders(); it.hasNext();) {
                    MimeHeader h = (MimeHeader) it.next();
                    bp.setHeader(h.getName(), h.getValue());
                }
                mm.addBodyPart(bp);
            }
            multipart = mm;
            return mm;
        } catch (MessagingException e) {
            throw new javax.xml.soap.SOAPException(e);
        } catch (IOException e) {
            throw new javax.xml.soap.SOAPException(e);
        }
    }

    /** text/xml (application/soap+xml for SOAP 1.2), or multipart/related when there are attachments. */
    public ContentType getContentType()
    {
        try {
            if (attachments.isEmpty())
                return new ContentType(envelopeType());
            // The boundary comes from the cached multipart. A change between this call and writeTo
            // builds a new multipart with a new boundary.
            ContentType ct = new ContentType(multipart().getContentType());
            // "type" names the root part's media type and "start" its Content-ID.
            ct.setParameter("type", SOAP12.equals(protocol) ? "application/soap+xml" : "text/xml");
            ct.setParameter("start", ROOT_ID);
            return ct;
        } catch (ParseException e) {
            // A content type that cannot be built gives null. saveChanges then leaves Content-Type
            // as it was.
            return null;
        } catch (javax.xml.soap.SOAPException e) {
            return null;
        }
    }

    public void saveChanges() throws javax.xml.soap.SOAPException
    {
        // Dropped so the boundary put into Content-Type here belongs to a multipart built from the
        // current content.
        multipart = null;
        ContentType ct = getContentType();
        if (ct != null)
            mimeHeaders.setHeader("Content-Type", ct.toString());
        if (soapAction != null)
            mimeHeaders.setHeader("SOAPAction", soapAction);
        saveRequired = false;
    }

    public boolean saveRequired()
    {
        return saveRequired;
    }

    /** Writes the envelope, or the multipart/related body when there are attachments. */
    public void writeTo(OutputStream os) throws javax.xml.soap.SOAPException, IOException
    {
        // Without attachments only the envelope bytes go out, with no MIME wrapping.
        if (attachments.isEmpty()) {
            os.write(envelopeBytes());
            os.flush();
            return;
        }
        try {
            // The whole multipart is buffered first, so a MessagingException comes before any byte
            // reaches os.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Uses the cached multipart, so its boundary matches the Content-Type from saveChanges
            // unless the message changed since.
            multipart().writeTo(buf);
            buf.writeTo(os);
            os.flush();
        } catch (MessagingException e) {
            throw new javax.xml.soap.SOAPException(e);
        }
    }
}
