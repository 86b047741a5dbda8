package com.wm.app.b2b.server.soap.headers;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoderContext;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSHeader;
import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;

/**
 * Reading of SOAP header blocks into IS documents, for both message models (Axiom envelopes
 * of the web service stack and the server's own SAAJ messages), and the naming of headers:
 * a header document type describes the header element by its first field, so the element's
 * qualified name is that field's name.
 */
public class HeaderUtil {

    /**
     * Holds only static helpers and is not instantiated.
     */
    private HeaderUtil() {
    }

    // ------------------------------------------------------------------ naming

    /**
     * The qualified name of the element described by the first field of record: a "{uri}local"
     * name, or "prefix:local" with the prefix bound in the record's (or field's) "xmlns" hints.
     * Null when the record has no fields.
     */
    public static QName formUniversalNameFromFirstField(NSRecord record) {
        return universalName(record, null);
    }

    /**
     * The qualified name of a web service header: from the first field of its document type,
     * names left without a namespace taking the descriptor's target namespace. Null when the
     * header has no document type.
     */
    public static QName getHeaderQName(WSHeader header, NSWSDescriptor wsd) {
        if (header == null)
            return null;
        NSRecord rec = header.getNSRecord();
        // Without a descriptor there is no default namespace, and unqualified names stay
        // unqualified.
        String defaultNs = wsd != null ? wsd.getTargetNamespace() : null;
        if (rec != null)
            return universalName(rec, defaultNs);
        // A header without a document type is named by its own name, with any prefix dropped and
        // the target namespace applied.
        String name = header.getName();
        if (name == null)
            return null;
        return QName.create(defaultNs, local(name));
    }

    private static QName universalName(NSRecord record, String defaultNs) {
        if (record == null || record.getFieldCount() == 0)
            return null;
        NSField first = record.getField(0);
        String name = first == null ? null : first.getName();
        if (name == null)
            return null;
        // A "{uri}local" name carries its namespace itself, so no hints are consulted. For
        // example, "{urn:a}b" gives namespace "urn:a" and local name "b". Without a closing brace,
        // the name is handled as a prefixed or plain name below.
        if (name.startsWith("{")) {
            int end = name.indexOf('}');
            if (end > 0)
                return QName.create(name.substring(1, end), name.substring(end + 1));
        }
        int colon = name.indexOf(':');
        String uri = null;
        if (colon > 0) {
            String prefix = name.substring(0, colon);
            // Prefix bindings on the field itself take precedence over those on the enclosing
            // record.
            if (first instanceof NSRecord)
                uri = hintedNamespace((NSRecord) first, prefix);
            if (uri == null)
                uri = hintedNamespace(record, prefix);
        } else if (first instanceof NSRecord) {
            // An unprefixed name takes a default namespace only from the field's own "xmlns"
            // hints, bound under the empty prefix.
            uri = hintedNamespace((NSRecord) first, "");
        }
        // Only when no hint binds the name does the caller's default apply; for
        // formUniversalNameFromFirstField that default is null.
        if (uri == null)
            uri = defaultNs;
        return QName.create(uri, local(name));
    }

    private static String hintedNamespace(NSRecord rec, String prefix) {
        IData hints = rec.getHints();
        if (hints == null)
            return null;
        IDataCursor c = hints.getCursor();
        try {
            // The "xmlns" hint counts only when it is a document; any other value is treated as no
            // bindings.
            if (c.first(SoapUtil.XMLNS_HINT) && c.getValue() instanceof IData) {
                IDataCursor dc = ((IData) c.getValue()).getCursor();
                try {
                    // A prefix bound to null is treated as unbound, so lookup falls through to the
                    // next source.
                    if (dc.first(prefix) && dc.getValue() != null)
                        return dc.getValue().toString();
                } finally {
                    dc.destroy();
                }
            }
            return null;
        } finally {
            c.destroy();
        }
    }

    /**
     * Keeps the text after the later of the last colon and the first closing brace. "p:q" gives
     * "q", "{urn:a:b}c" gives "c", and a name with neither is returned whole.
     */
    private static String local(String name) {
        int colon = name.lastIndexOf(':');
        int brace = name.indexOf('}');
        return name.substring(Math.max(colon, brace) + 1);
    }

    /**
     * The record that describes the header element's content: the first field of a header
     * document type, followed through a document reference; the record itself when its first
     * field is not a record.
     */
    public static NSRecord getRecordFromFirstField(NSRecord record) {
        // A null record is returned as null, and a record with no fields is returned unchanged.
        if (record == null || record.getFieldCount() == 0)
            return record;
        NSField first = record.getField(0);
        // A document reference is followed to its target. If the target cannot be resolved, the
        // reference field itself is returned.
        if (first instanceof NSRecordRef) {
            NSRecord target = ((NSRecordRef) first).getNSRecord();
            return target != null ? target : (NSRecord) first;
        }
        if (first instanceof NSRecord)
            return (NSRecord) first;
        return record;
    }

    // ------------------------------------------------------------------ coders

    /**
     * A coder for header blocks: the RPC/Encoded coder for RPC/Encoded operations, the
     * document/literal coder otherwise (headers are always whole elements).
     */
    public static AxiomSoapCoder buildAxiomSoapCoderForHeaders(String soapVersion, CoderConstants.STYLE_USE styleAndUse,
            String encoding, boolean isProvider) {
        // Every style other than RPC/Encoded, including RPC/Literal, decodes headers as
        // document/literal.
        CoderConstants.STYLE_USE kind = styleAndUse == CoderConstants.STYLE_USE.rpc_encoded
                ? CoderConstants.STYLE_USE.rpc_encoded : CoderConstants.STYLE_USE.document_literal;
        AxiomSoapCoder coder = SoapCoderFactory.createAxiomSoapCoder(kind);
        AxiomSoapCoderContext ctx = new AxiomSoapCoderContext(null, soapVersion, encoding, true);
        ctx.setProvider(isProvider);
        coder.setAxiomSoapCoderContext(ctx);
        return coder;
    }

    // ------------------------------------------------------------------ Axiom headers

    /**
     * The header blocks named headerQName, each decoded with record (the header content).
     * With remove they are taken out of the header; with markProcessed they are marked as
     * processed, so mustUnderstand checks pass. Empty when none is present.
     */
    public static IData[] getSoapHeadersAsData(SOAPHeader header, QName headerQName, NSRecord record, AxiomSoapCoder coder,
            boolean remove, boolean markProcessed) throws ServiceException {
        List<IData> out = new ArrayList<IData>();
        // The result is an empty array, never null, when the header or name is missing.
        if (header == null || headerQName == null)
            return new IData[0];
        try {
            // Matches are collected into a list before the loop, so detaching a block does not
            // disturb iteration over the header's children.
            for (OMElement block : matching(header, headerQName)) {
                // Without a coder, record is ignored and the element is converted generically.
                IData data = coder != null ? coder.decodeOMElement(block, record)
                        : SoapUtil.convertXMLToIData(block);
                out.add(data);
                if (markProcessed && block instanceof SOAPHeaderBlock)
                    ((SOAPHeaderBlock) block).setProcessed();
                if (remove)
                    block.detach();
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        return out.toArray(new IData[out.size()]);
    }

    private static List<OMElement> matching(SOAPHeader header, QName qname) {
        List<OMElement> list = new ArrayList<OMElement>();
        // A null namespace is compared as "", so it matches only elements in no namespace.
        // Prefixes play no part in matching.
        String uri = qname.getNamespace() == null ? "" : qname.getNamespace();
        for (Iterator<?> it = header.getChildElements(); it.hasNext();) {
            OMElement e = (OMElement) it.next();
            OMNamespace ns = e.getNamespace();
            String eUri = ns == null || ns.getNamespaceURI() == null ? "" : ns.getNamespaceURI();
            if (qname.getNCName().equals(e.getLocalName()) && uri.equals(eUri))
                list.add(e);
        }
        return list;
    }

    /**
     * The first header block named headerQName decoded as the 7.1x runtime did: keys named as
     * in the message, the whole shaped like the header document type (the element under the
     * name of the type's first field). Null when there is none.
     */
    public static IData getSoapHeadersAsData71xStyle(SOAPHeader header, QName headerQName, NSRecord record, String encoding)
            throws ServiceException {
        if (header == null || headerQName == null)
            return null;
        try {
            List<OMElement> blocks = matching(header, headerQName);
            if (blocks.isEmpty())
                return null;
            OMElement block = blocks.get(0);
            // Only the first matching block is marked processed; later duplicates are neither
            // decoded nor marked, and nothing is detached.
            if (block instanceof SOAPHeaderBlock)
                ((SOAPHeaderBlock) block).setProcessed();
            OMNamespace ns = block.getNamespace();
            // The key keeps the prefix used in the message, for example "h:Auth", or the bare
            // local name when there is no prefix.
            String name = ns == null || ns.getPrefix() == null || ns.getPrefix().length() == 0
                    ? block.getLocalName() : ns.getPrefix() + ":" + block.getLocalName();
            if (record == null)
                return wrap(name, SoapUtil.convertXMLToIData(block));
            // The type's first field name becomes the key; the message's own name is used only
            // when the type has no named first field.
            return wrap(firstFieldName(record, name),
                    SoapUtil.convertXMLToIData(block, getRecordFromFirstField(record), false, true, true, null));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * All header blocks as one document for the "soapHeaders" pipeline value: one key per
     * element name (prefix:local as in the message), an array where a header is repeated.
     * Blocks declared by the operation are decoded with their document type.
     */
    public static IData getSoapHeadersAsDataForPipeline(SOAPHeader header, WSHeader[] declared, AxiomSoapCoder coder,
            NSWSDescriptor wsd) throws ServiceException {
        IData out = IDataFactory.create();
        if (header == null)
            return out;
        // Declared headers are keyed as "{uri}local" so lookup ignores prefixes. When two declared
        // headers share a name, the later one wins.
        Map<String, NSRecord> records = new LinkedHashMap<String, NSRecord>();
        for (int i = 0; declared != null && i < declared.length; i++) {
            QName q = getHeaderQName(declared[i], wsd);
            NSRecord rec = declared[i].getNSRecord();
            if (q != null && rec != null)
                records.put(key(q.getNamespace(), q.getNCName()), getRecordFromFirstField(rec));
        }
        Map<String, List<IData>> groups = new LinkedHashMap<String, List<IData>>();
        try {
            for (Iterator<?> it = header.getChildElements(); it.hasNext();) {
                OMElement e = (OMElement) it.next();
                OMNamespace ns = e.getNamespace();
                // A block in no namespace is looked up under "{}", which matches declared names
                // without a namespace.
                NSRecord rec = records.get(key(ns == null ? null : ns.getNamespaceURI(), e.getLocalName()));
                IData data = rec != null && coder != null ? coder.decodeOMElement(e, rec) : SoapUtil.convertXMLToIData(e);
                // Grouping is by the name as written, prefix included, not by namespace.
                String name = ns == null || ns.getPrefix() == null || ns.getPrefix().length() == 0
                        ? e.getLocalName() : ns.getPrefix() + ":" + e.getLocalName();
                List<IData> g = groups.get(name);
                if (g == null)
                    groups.put(name, g = new ArrayList<IData>());
                g.add(data);
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        IDataCursor c = out.getCursor();
        for (Map.Entry<String, List<IData>> g : groups.entrySet()) {
            List<IData> v = g.getValue();
            // One block gives a single document and a repeated one gives an array, so readers must
            // accept both. Keys keep the order of first appearance.
            c.insertAfter(g.getKey(), v.size() == 1 ? (Object) v.get(0) : v.toArray(new IData[v.size()]));
        }
        c.destroy();
        return out;
    }

    /**
     * A header document as its document type has it: the element's content under the name of
     * the type's first field.
     */
    private static IData wrap(String name, IData content) {
        return IDataFactory.create(new Object[][] { { name, content } });
    }

    private static String firstFieldName(NSRecord record, String fallback) {
        NSField f = record.getFieldCount() > 0 ? record.getField(0) : null;
        return f != null && f.getName() != null ? f.getName() : fallback;
    }

    private static String key(String uri, String local) {
        // For example, ("urn:a", "b") gives "{urn:a}b", and a null uri gives "{}b".
        return "{" + (uri == null ? "" : uri) + "}" + local;
    }

    // ------------------------------------------------------------------ SAAJ headers

    /**
     * The header elements named headerQName of an IS SOAP message, each decoded with record;
     * with remove they are taken out of the header. markProcessed has no effect here: the IS
     * message keeps no processed state.
     */
    public static IData[] getSoapHeadersAsData(com.wm.app.b2b.server.saaj.SOAPHeader header, QName headerQName, NSRecord record,
            ISoapCoder coder, boolean remove, boolean markProcessed) throws ServiceException {
        if (header == null || headerQName == null)
            return new IData[0];
        List<IData> out = new ArrayList<IData>();
        try {
            // Matches are collected first, so removing a child does not break the sibling walk.
            for (ElementNode e : matching(header, headerQName)) {
                out.add(coder != null ? coder.decodeHeaderElement(e, record) : SoapUtil.convertXMLToIData(e));
                if (remove)
                    header.removeChild(e);
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        return out.toArray(new IData[out.size()]);
    }

    private static List<ElementNode> matching(com.wm.app.b2b.server.saaj.SOAPHeader header, QName qname) {
        List<ElementNode> list = new ArrayList<ElementNode>();
        String uri = qname.getNamespace() == null ? "" : qname.getNamespace();
        for (org.w3c.dom.Node n = header.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text and comment nodes between header elements are skipped.
            if (!(n instanceof ElementNode))
                continue;
            ElementNode e = (ElementNode) n;
            String eUri = e.getNamespaceURI() == null ? "" : e.getNamespaceURI();
            if (qname.getNCName().equals(e.getLocalName()) && uri.equals(eUri))
                list.add(e);
        }
        return list;
    }

    /** The first header element named headerQName of an IS SOAP message, 7.1x style. */
    public static IData getSoapHeadersAsData71xStyle(javax.xml.soap.SOAPHeader header, QName headerQName, NSRecord record,
            String encoding) throws ServiceException {
        // Only the server's own SOAP header class is read. Any other implementation yields null,
        // as does a missing name.
        if (!(header instanceof com.wm.app.b2b.server.saaj.SOAPHeader) || headerQName == null)
            return null;
        try {
            List<ElementNode> blocks = matching((com.wm.app.b2b.server.saaj.SOAPHeader) header, headerQName);
            if (blocks.isEmpty())
                return null;
            ElementNode block = blocks.get(0);
            // The node name keeps the message's prefix, matching the Axiom 7.1x-style key.
            String name = block.getNodeName();
            if (record == null)
                return wrap(name, SoapUtil.convertXMLToIData(block));
            return wrap(firstFieldName(record, name),
                    SoapUtil.convertXMLToIData(block, getRecordFromFirstField(record), false, true, true, null));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
