package com.wm.app.b2b.server.soap.attachments;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.net.HttpHeader;
import com.wm.util.QName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.internet.ContentType;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;

import org.apache.axiom.attachments.Attachments;

/**
 * Helpers for SOAP attachments and MTOM/XOP: reading an XOP package (multipart/related with
 * an application/xop+xml root part) into an IS SOAP message, inlining its xop:Include
 * references as base64 text, and the checks the MTOM serializer makes on binary fields.
 */
public class AttachmentsUtil {

    /** Namespace of the xop:Include element. */
    public static final String XOP_NS = "http://www.w3.org/2004/08/xop/include";
    static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    private AttachmentsUtil() {
    }

    /** The web service descriptor with the given full name, or null. */
    public static NSWSDescriptor getNSWSDescriptor(String wsdName) {
        if (wsdName == null)
            return null;
        Namespace ns = Namespace.current();
        NSNode node = ns == null ? null : ns.getNode(NSName.create(wsdName));
        return node instanceof NSWSDescriptor ? (NSWSDescriptor) node : null;
    }

    /** The web service descriptor named by the qualified name (interface:name). */
    public static NSWSDescriptor getNSWSDescriptor(QName wsdName) {
        if (wsdName == null)
            return null;
        String ns = wsdName.getNamespace();
        // An empty or missing namespace yields the bare name; otherwise "ns:name".
        return getNSWSDescriptor(ns == null || ns.length() == 0 ? wsdName.getNCName() : ns + ":" + wsdName.getNCName());
    }

    /**
     * Reads an XOP package: the root part becomes the SOAP message (SOAP 1.2 when its type is
     * application/soap+xml), every other part an attachment keyed by its Content-ID.
     */
    public static Object deserializeXopPackage(InputStream is, HttpHeader reqHdr, ContentType cType) throws Exception {
        // An explicit content type takes precedence over the request header.
        String ctString = cType != null ? cType.toString() : reqHdr != null ? reqHdr.getFieldValue("Content-Type") : null;
        if (ctString == null)
            throw new IOException("An XOP package needs a multipart/related content type");
        Attachments attachments = new Attachments(is, ctString);

        String rootType = attachments.getRootPartContentType();
        String startInfo = cType != null ? cType.getParameter("type") : null;
        // SOAP 1.2 is chosen if either the root part's type or the package's type parameter names
        // application/soap+xml; otherwise SOAP 1.1.
        boolean soap12 = (rootType != null && rootType.indexOf("application/soap+xml") >= 0)
                || (startInfo != null && startInfo.indexOf("application/soap+xml") >= 0);

        MimeHeaders mhs = new MimeHeaders();
        String encoding = reqHdr != null ? reqHdr.getFieldValue("Content-Encoding") : null;
        if (encoding != null)
            mhs.addHeader("Content-Encoding", encoding);
        if (rootType != null)
            mhs.addHeader("Content-Type", rootType);
        SOAPMessage message = (SOAPMessage) MessageFactory.newInstance(soap12 ? "SOAP 1.2 Protocol" : "SOAP 1.1 Protocol")
                .createMessage(mhs, attachments.getRootPartInputStream());

        String rootId = attachments.getRootPartContentID();
        String[] ids = attachments.getAllContentIDs();
        for (int i = 0; ids != null && i < ids.length; i++) {
            // The root part is the SOAP envelope already parsed above, not an attachment.
            if (ids[i] == null || ids[i].equals(rootId))
                continue;
            DataHandler dh = attachments.getDataHandler(ids[i]);
            if (dh == null)
                continue;
            AttachmentPartImpl part = new AttachmentPartImpl(dh);
            part.setContentId("<" + ids[i] + ">");
            message.addAttachmentPart(part);
        }
        return message;
    }

    /**
     * Replaces every xop:Include element of the message by the base64 text of the attachment
     * its href names ("cid:..."), then removes those attachments from the message.
     */
    public static void convertXopPackageToSoapMessage(SOAPMessage message) throws Exception {
        if (message == null)
            return;
        org.w3c.dom.Document doc = message.getDocument();
        if (doc == null)
            return;
        List<org.w3c.dom.Element> includes = new ArrayList<org.w3c.dom.Element>();
        // Includes are gathered before any is replaced, because swapping an element for a text
        // node while walking its siblings would disturb the walk.
        collectIncludes(doc.getDocumentElement(), includes);
        List<String> used = new ArrayList<String>();
        for (org.w3c.dom.Element inc : includes) {
            String href = inc.getAttribute("href");
            if (href == null || href.length() == 0)
                continue;
            String cid = decodeCid(href);
            AttachmentPart part = findAttachment(message, cid);
            // Throwing here leaves the includes already handled replaced by text while no
            // attachment has been removed yet.
            if (part == null)
                throw new IOException("No attachment for xop:Include href " + href);
            // The whole attachment is held in memory before encoding; readAll closes the stream.
            String text = Base64.getEncoder().encodeToString(readAll(part.getDataHandler().getInputStream()));
            org.w3c.dom.Node parent = inc.getParentNode();
            parent.replaceChild(doc.createTextNode(text), inc);
            used.add(cid);
        }
        // Removal waits until every include is resolved, so two includes naming the same cid both
        // find the part.
        for (String cid : used) {
            MimeHeaders mh = new MimeHeaders();
            mh.addHeader("Content-Id", "<" + cid + ">");
            message.removeAttachments(mh);
        }
    }

    private static void collectIncludes(org.w3c.dom.Node node, List<org.w3c.dom.Element> out) {
        if (node == null)
            return;
        for (org.w3c.dom.Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof org.w3c.dom.Element) {
                org.w3c.dom.Element e = (org.w3c.dom.Element) c;
                // A matched include is not searched further; only elements outside includes are
                // descended into.
                if ("Include".equals(e.getLocalName()) && XOP_NS.equals(e.getNamespaceURI()))
                    out.add(e);
                else
                    collectIncludes(e, out);
            }
        }
    }

    private static String decodeCid(String href) throws Exception {
        String cid = href.startsWith("cid:") ? href.substring(4) : href;
        // Content-IDs in cid URLs are percent-escaped, so "cid:a%40b" names the part with
        // Content-ID "a@b".
        return java.net.URLDecoder.decode(cid, "UTF-8");
    }

    private static AttachmentPart findAttachment(SOAPMessage message, String cid) {
        for (Iterator<?> it = message.getAttachments(); it.hasNext();) {
            AttachmentPart p = (AttachmentPart) it.next();
            String id = p.getContentId();
            if (id == null)
                continue;
            // Content-IDs are stored in angle brackets (as set when the package is read) but
            // compared without them.
            if (id.startsWith("<") && id.endsWith(">"))
                id = id.substring(1, id.length() - 1);
            if (id.equals(cid))
                return p;
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;)
                bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Whether the text is base64 in canonical form: only alphabet characters, no whitespace or
     * line breaks, length a multiple of four with at most two padding characters at the end.
     */
    public static boolean isCanonical(String value) {
        if (value == null)
            return false;
        int len = value.length();
        // The length check comes first, so "QQ=" fails at once; the empty string passes as zero
        // groups.
        if (len % 4 != 0)
            return false;
        int pad = 0;
        for (int i = 0; i < len; i++) {
            char c = value.charAt(i);
            if (c == '=') {
                pad++;
                continue;
            }
            // Any alphabet character after '=' fails, so "QQ=A" is rejected even though its length
            // is four.
            if (pad > 0)
                return false;
            boolean alpha = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/';
            if (!alpha)
                return false;
        }
        // At most two trailing '=': "QQ==" passes, "Q===" fails.
        return pad <= 2;
    }

    /** Whether the field holds binary content: its schema type is xsd:base64Binary. */
    public static boolean isBinaryField(NSField field) {
        if (field == null)
            return false;
        // Either the resolved or the declared schema type is enough.
        return isBase64(field.getSchemaTypeName()) || isBase64(field.getDeclaredSchemaType());
    }

    private static boolean isBase64(QName type) {
        // A base64Binary name with no namespace is also taken as the XML Schema type.
        return type != null && "base64Binary".equals(type.getNCName())
                && (type.getNamespace() == null || XSD_NS.equals(type.getNamespace()));
    }
}
