package com.wm.app.b2b.server.soap;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.soap.handler.HandlerUtil;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoderContext;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultCode;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPFaultText;
import org.apache.axiom.soap.SOAPHeader;

/**
 * Header, body and fault blocks of a SOAP message as IS documents, for the message model of a
 * handler context: Axiom envelopes for web service stack (Axis2) contexts, the server's own
 * SAAJ messages for IS contexts. Blocks are encoded and decoded with the coder for the
 * operation's style and use.
 *
 * <p>A fault reads and writes as a document in one of two forms: the 8.2 form (code with
 * namespaceName, localName and subCodes; reasons with "*body" and "@xml:lang"; node; role;
 * detail) and the older form (faultcode, faultstring, faultactor, detail).
 */
public abstract class AbstractSOAPServices {

    static final String SOAP11_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SOAP12_ENV = "http://www.w3.org/2003/05/soap-envelope";
    static final String SOAP_1_2 = "SOAP 1.2 Protocol";

    /**
     * One shared instance of each; neither subclass has fields, so callers on any thread use the
     * same object.
     */
    private static final AbstractSOAPServices AXIS2 = new Axis2SOAPServices();
    private static final AbstractSOAPServices IS = new ISSOAPServices();

    /** The services for messages of the given context type. */
    public static AbstractSOAPServices getSOAPServices(MessageContextType type) {
        // Every type but IS_MESSAGE_CONTEXT, null included, gets the Axis2 services.
        return type == MessageContextType.IS_MESSAGE_CONTEXT ? IS : AXIS2;
    }

    public abstract void addHeaderBlock(Object message, String style, String use, NSRecord headerRecord, IData doc,
            boolean mustUnderstand, String actor, boolean validate) throws ServiceException;

    /** The header blocks described by headerRecord, or null when there is none. */
    public abstract IData[] getHeaderBlock(Object message, String style, String use, NSRecord headerRecord, boolean validate)
            throws ServiceException;

    public abstract void addBodyBlock(Object message, String style, String use, String soapVersion, NSRecord bodyRecord,
            IData bodyBlock, QName operationQName, boolean validate) throws ServiceException;

    public abstract IData getBodyBlock(Object message, String style, String use, String soapVersion, NSRecord bodyRecord,
            boolean validate) throws ServiceException;

    /** Removes every element of the body. */
    public abstract void removeBodyBlock(Object message) throws ServiceException;

    public abstract QName[] getBodyBlockQNames(Object message) throws ServiceException;

    /** Replaces the body by a fault built from soapFaultData. */
    public abstract void addFaultBlock(Object message, String style, String use, String soapVersion, NSRecord[] faultDetailRecords,
            IData soapFaultData, boolean validate) throws ServiceException;

    /** Sets the values given in soapFaultData on the message's fault; false when it has none. */
    public abstract boolean updateFaultBlock(Object message, String soapVersion, IData soapFaultData) throws ServiceException;

    /**
     * The message's fault as a document in the 8.2 form (format82) or the older one; detail
     * entries matching one of faultDetailRecords are decoded with it.
     */
    public abstract IData getFaultBlock(Object message, String style, String use, String soapVersion, NSRecord[] faultDetailRecords,
            boolean format82, boolean validate) throws ServiceException;

    public abstract boolean isSOAPFault(Object message) throws ServiceException;

    /**
     * Replaces the body by a fault carrying errorMessage: a client (sender) fault when the
     * failure was on the inbound message, a server (receiver) fault otherwise.
     */
    public abstract void addFaultToMessage(Object message, String errorMessage, boolean inbound) throws ServiceException;

    // ------------------------------------------------------------------ shared Axiom work

    static boolean isSoap12(SOAPEnvelope env) {
        // The version comes from the envelope's namespace; a missing envelope or namespace counts
        // as SOAP 1.1.
        return env != null && env.getNamespace() != null && SOAP12_ENV.equals(env.getNamespace().getNamespaceURI());
    }

    static boolean isSoap12(String soapVersion) {
        // The protocol name or any string containing "1.2" (for example "1.2") means SOAP 1.2;
        // null and anything else mean 1.1.
        return soapVersion != null && (soapVersion.equals(SOAP_1_2) || soapVersion.indexOf("1.2") >= 0);
    }

    static SOAPFactory factory(boolean soap12) {
        return soap12 ? OMAbstractFactory.getSOAP12Factory() : OMAbstractFactory.getSOAP11Factory();
    }

    static AxiomSoapCoder coder(String style, String use, String soapVersion, String encoding) {
        CoderConstants.STYLE_USE su = SoapUtil.deriveStyleAndUse(style, use);
        AxiomSoapCoder coder = SoapCoderFactory.createAxiomSoapCoder(su);
        // The encoding defaults to UTF-8 when none is given.
        coder.setAxiomSoapCoderContext(new AxiomSoapCoderContext(null, soapVersion, encoding == null ? "UTF-8" : encoding, true));
        return coder;
    }

    /** The header elements for doc, marked with mustUnderstand and actor. */
    static List<OMElement> buildHeaderElements(String style, String use, String soapVersion, String encoding, NSRecord headerRecord,
            IData doc, boolean mustUnderstand, String actor, boolean validate) throws Exception {
        // The input document is validated before encoding, so a failed check adds nothing to the
        // message.
        if (validate)
            validate(doc, headerRecord, "header");
        AxiomSoapCoder coder = HeaderUtil.buildAxiomSoapCoderForHeaders(soapVersion, SoapUtil.deriveStyleAndUse(style, use),
                encoding == null ? "UTF-8" : encoding, false);
        List<OMElement> out = new ArrayList<OMElement>();
        boolean soap12 = isSoap12(soapVersion);
        // Only elements are kept, since only they can carry mustUnderstand and actor; text from
        // the coder is dropped.
        for (Iterator<OMNode> it = coder.encodeOMElement(doc, headerRecord); it.hasNext();) {
            OMNode n = it.next();
            if (!(n instanceof OMElement))
                continue;
            OMElement e = (OMElement) n;
            HandlerUtil.setMustUnderstand(e, mustUnderstand, soap12);
            if (actor != null)
                HandlerUtil.setActor(e, actor, soap12);
            out.add(e);
        }
        return out;
    }

    static IData[] readHeaderBlocks(SOAPEnvelope env, String style, String use, NSRecord headerRecord, boolean validate)
            throws Exception {
        SOAPHeader header = env.getHeader();
        // No header or no record means no blocks, which is returned as null, not an empty array.
        if (header == null || headerRecord == null)
            return null;
        // Headers are matched by the qualified name of the record's first field; if that field
        // yields no name, the result is null.
        com.wm.util.QName qname = HeaderUtil.formUniversalNameFromFirstField(headerRecord);
        if (qname == null)
            return null;
        AxiomSoapCoder coder = HeaderUtil.buildAxiomSoapCoderForHeaders(WSStackUtils.getSOAPProtocol(env),
                SoapUtil.deriveStyleAndUse(style, use), WSStackUtils.getEncoding(env), false);
        IData[] contents = HeaderUtil.getSoapHeadersAsData(header, qname, HeaderUtil.getRecordFromFirstField(headerRecord), coder,
                false, true);
        // No matching header also gives null, as the abstract method promises.
        if (contents.length == 0)
            return null;
        // Each block is wrapped under the first field's name so it has the record's shape and can
        // be validated with it: a field "auth" gives {auth: content}.
        String name = headerRecord.getField(0).getName();
        IData[] out = new IData[contents.length];
        for (int i = 0; i < contents.length; i++) {
            out[i] = IDataFactory.create(new Object[][] { { name, contents[i] } });
            if (validate)
                validate(out[i], headerRecord, "header");
        }
        return out;
    }

    static List<OMNode> buildBodyNodes(String style, String use, String soapVersion, String encoding, NSRecord bodyRecord,
            IData bodyBlock, QName operationQName, boolean validate) throws Exception {
        if (validate)
            validate(bodyBlock, bodyRecord, "body");
        AxiomSoapCoder coder = coder(style, use, soapVersion, encoding);
        CoderConstants.STYLE_USE su = SoapUtil.deriveStyleAndUse(style, use);
        // Every style and use except document_literal wraps the body in an element named after the
        // operation, when one is given.
        if (su != CoderConstants.STYLE_USE.document_literal && operationQName != null)
            coder.getAxiomSoapCoderContext().setRootElementName(
                    com.wm.util.QName.create(operationQName.getNamespaceURI(), operationQName.getLocalPart()));
        List<OMNode> out = new ArrayList<OMNode>();
        // All nodes are returned, text included; the IS side keeps only the elements.
        for (Iterator<OMNode> it = coder.encodeOMElement(bodyBlock, bodyRecord); it.hasNext();)
            out.add(it.next());
        return out;
    }

    static IData readBody(SOAPEnvelope env, String style, String use, String soapVersion, NSRecord bodyRecord, boolean validate)
            throws Exception {
        SOAPBody body = env.getBody();
        // An envelope without a body reads as an empty document, not null.
        if (body == null)
            return IDataFactory.create();
        IData out;
        if (bodyRecord == null) {
            // Without a record the body is converted generically and never validated.
            out = SoapUtil.convertXMLToIData(body);
        } else {
            out = coder(style, use, soapVersion, WSStackUtils.getEncoding(env)).decodeSOAPEnvelope(env, bodyRecord);
            if (validate)
                validate(out, bodyRecord, "body");
        }
        return out;
    }

    static QName[] bodyQNames(SOAPEnvelope env) {
        List<QName> names = new ArrayList<QName>();
        SOAPBody body = env.getBody();
        if (body != null)
            for (Iterator<?> it = body.getChildElements(); it.hasNext();)
                names.add(((OMElement) it.next()).getQName());
        return names.toArray(new QName[names.size()]);
    }

    /** A standalone fault element built from fault data in either form. */
    static SOAPFault buildFault(boolean soap12, IData faultData, NSRecord[] detailRecords, boolean validate) throws Exception {
        SOAPFactory f = factory(soap12);
        SOAPFault fault = f.createSOAPFault();
        applyFault(fault, soap12, unwrapFault(faultData), detailRecords, true);
        return fault;
    }

    /** The fault values themselves when they are nested under "fault" or "SOAP-ENV:Fault". */
    static IData unwrapFault(IData data) {
        // Null data gives an empty document, which with create becomes a default Receiver or
        // Server fault.
        if (data == null)
            return IDataFactory.create();
        IDataCursor c = data.getCursor();
        try {
            // The first of fault, SOAP-ENV:Fault and Fault whose value is a document is used;
            // otherwise the data holds the fault values itself.
            for (String k : new String[] { "fault", "SOAP-ENV:Fault", "Fault" })
                if (c.first(k) && c.getValue() instanceof IData)
                    return (IData) c.getValue();
            return data;
        } finally {
            c.destroy();
        }
    }

    /** Sets code, reason, node, role and detail given in data; with create, defaults fill gaps. */
    static void applyFault(SOAPFault fault, boolean soap12, IData data, NSRecord[] detailRecords, boolean create) throws Exception {
        SOAPFactory f = factory(soap12);
        IDataCursor c = data.getCursor();
        try {
            // code
            QName code = null;
            // A code document wins over faultcode. Without localName it is ignored; without
            // namespaceName it takes the envelope namespace of the version.
            if (c.first("code") && c.getValue() instanceof IData) {
                IDataCursor cc = ((IData) c.getValue()).getCursor();
                String ns = cc.first("namespaceName") ? str(cc.getValue()) : null;
                String local = cc.first("localName") ? str(cc.getValue()) : null;
                cc.destroy();
                if (local != null)
                    code = new QName(ns == null ? (soap12 ? SOAP12_ENV : SOAP11_ENV) : ns, local);
            } else if (c.first("faultcode") && c.getValue() != null) {
                // Example: "SOAP-ENV:Client" on SOAP 1.1 gives Client in the SOAP 1.1 envelope
                // namespace.
                code = parseCode(str(c.getValue()), soap12);
            }
            // Defaults only when creating; an update without a code keeps the fault's code.
            if (code == null && create)
                code = new QName(soap12 ? SOAP12_ENV : SOAP11_ENV, soap12 ? "Receiver" : "Server");
            if (code != null) {
                SOAPFaultCode fc = fault.getCode();
                if (fc == null)
                    fc = f.createSOAPFaultCode(fault);
                fc.setValue(code);
            }
            // reasons
            List<String[]> reasons = new ArrayList<String[]>();
            if (c.first("reasons")) {
                Object r = c.getValue();
                // reasons may be an array or one document; any other value gives no reasons.
                IData[] arr = r instanceof IData[] ? (IData[]) r : r instanceof IData ? new IData[] { (IData) r } : new IData[0];
                for (IData one : arr) {
                    IDataCursor rc = one.getCursor();
                    String text = rc.first("*body") ? str(rc.getValue()) : null;
                    String lang = rc.first("@xml:lang") ? str(rc.getValue()) : null;
                    rc.destroy();
                    // A reason without *body is skipped; a missing language becomes "en".
                    if (text != null)
                        reasons.add(new String[] { text, lang == null ? "en" : lang });
                }
            } else if (c.first("faultstring") && c.getValue() != null) {
                reasons.add(new String[] { str(c.getValue()), "en" });
            }
            // Texts are replaced only when new ones are given or a new fault has no reason, so an
            // update without reasons keeps the old texts.
            if (!reasons.isEmpty() || (create && fault.getReason() == null)) {
                // Old texts are removed through the iterator so none remain beside the new ones.
                SOAPFaultReason reason = fault.getReason();
                if (reason == null)
                    reason = f.createSOAPFaultReason(fault);
                else
                    for (Iterator<?> it = reason.getChildren(); it.hasNext();) {
                        it.next();
                        it.remove();
                    }
                // A new fault without reasons gets one empty English text, because a fault must
                // have a reason.
                if (reasons.isEmpty())
                    reasons.add(new String[] { "", "en" });
                if (soap12) {
                    for (String[] r : reasons) {
                        SOAPFaultText t = f.createSOAPFaultText(reason);
                        t.setLang(r[1]);
                        t.setText(r[0]);
                    }
                } else {
                    // SOAP 1.1 has a single faultstring with no language, so only the first reason
                    // is used.
                    reason.setText(reasons.get(0)[0]);
                }
            }
            // node and role (faultactor)
            String node = c.first("node") ? str(c.getValue()) : null;
            // SOAP 1.1 has no node element, so a node is dropped there.
            if (node != null && soap12)
                f.createSOAPFaultNode(fault).setText(node);
            // role wins over faultactor when both are given.
            String role = c.first("role") ? str(c.getValue()) : c.first("faultactor") ? str(c.getValue()) : null;
            if (role != null)
                f.createSOAPFaultRole(fault).setText(role);
            // detail
            if (c.first("detail") && c.getValue() instanceof IData) {
                // detail is used only when it is a document; the fault's old detail entries are
                // replaced, not merged.
                SOAPFaultDetail detail = fault.getDetail();
                if (detail == null)
                    detail = f.createSOAPFaultDetail(fault);
                else
                    for (Iterator<?> it = detail.getChildren(); it.hasNext();) {
                        it.next();
                        it.remove();
                    }
                addDetailEntries(detail, (IData) c.getValue(), detailRecords);
            }
        } finally {
            c.destroy();
        }
    }

    private static void addDetailEntries(SOAPFaultDetail detail, IData data, NSRecord[] detailRecords) throws Exception {
        IDataCursor c = data.getCursor();
        try {
            for (boolean ok = c.first(); ok; ok = c.next()) {
                String key = c.getKey();
                // Attributes (@...) and text (*body) of the detail document are not entries.
                if (key == null || key.startsWith("@") || key.equals("*body"))
                    continue;
                NSRecord rec = null;
                // The first record with a field of this key's name encodes the entry; without one
                // the entry is converted with no record.
                for (int i = 0; detailRecords != null && i < detailRecords.length && rec == null; i++)
                    if (detailRecords[i] != null && detailRecords[i].getFieldByName(key) != null)
                        rec = detailRecords[i];
                Object v = c.getValue();
                // An array gives one element per item, all with the same name: {err: [a, b]} gives
                // two err elements.
                Object[] values = v instanceof Object[] ? (Object[]) v : new Object[] { v };
                for (Object one : values) {
                    OMElement e = SoapUtil.convertIDataToAxiomNode(IDataFactory.create(new Object[][] { { key, one } }), rec, true);
                    if (e != null)
                        detail.addChild(e);
                }
            }
        } finally {
            c.destroy();
        }
    }

    private static QName parseCode(String code, boolean soap12) {
        if (code == null)
            return null;
        // "{uri}local" is read as a full QName. Otherwise any prefix is dropped and the envelope
        // namespace of the version is used, whatever the prefix named.
        if (code.startsWith("{"))
            return QName.valueOf(code);
        int colon = code.indexOf(':');
        return new QName(soap12 ? SOAP12_ENV : SOAP11_ENV, colon >= 0 ? code.substring(colon + 1) : code);
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    private static String firstBody(IData d) {
        IDataCursor rc = d.getCursor();
        try {
            return rc.first("*body") ? str(rc.getValue()) : null;
        } finally {
            rc.destroy();
        }
    }

    /** The fault of the envelope as a document, or a ServiceException when there is none. */
    static IData readFault(SOAPEnvelope env, NSRecord[] detailRecords, boolean format82) throws Exception {
        SOAPBody body = env.getBody();
        SOAPFault fault = body == null ? null : body.getFault();
        // No fault is an error here, while updateFaultBlock returns false instead.
        if (fault == null)
            throw new ServiceException("The SOAP message holds no fault");
        // The version comes from the envelope, not from the caller's soapVersion.
        boolean soap12 = isSoap12(env);
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        QName code = fault.getCode() != null ? fault.getCode().getValueAsQName() : null;
        List<IData> reasons = new ArrayList<IData>();
        SOAPFaultReason reason = fault.getReason();
        if (reason != null) {
            if (soap12) {
                // SOAP 1.2 texts each become one reason with their language; the SOAP 1.1
                // faultstring becomes one reason with no language.
                for (Object t : reason.getAllSoapTexts()) {
                    SOAPFaultText text = (SOAPFaultText) t;
                    reasons.add(IDataFactory.create(new Object[][] { { "*body", text.getText() }, { "@xml:lang", text.getLang() } }));
                }
            } else {
                reasons.add(IDataFactory.create(new Object[][] { { "*body", reason.getText() } }));
            }
        }
        String node = fault.getNode() != null ? fault.getNode().getText() : null;
        String role = fault.getRole() != null ? fault.getRole().getText() : null;
        IData detail = null;
        if (fault.getDetail() != null)
            detail = readDetail(fault.getDetail(), detailRecords);

        if (format82) {
            if (code != null) {
                IData codeData = IDataFactory.create();
                IDataCursor cc = codeData.getCursor();
                cc.insertAfter("namespaceName", code.getNamespaceURI());
                cc.insertAfter("localName", code.getLocalPart());
                List<IData> subs = new ArrayList<IData>();
                // Nested subcodes are walked outermost first; each level that has a value becomes
                // one subCodes entry.
                for (org.apache.axiom.soap.SOAPFaultSubCode sc = fault.getCode().getSubCode(); sc != null; sc = sc.getSubCode()) {
                    QName q = sc.getValueAsQName();
                    if (q != null)
                        subs.add(IDataFactory.create(new Object[][] { { "namespaceName", q.getNamespaceURI() }, { "localName", q.getLocalPart() } }));
                }
                if (!subs.isEmpty())
                    cc.insertAfter("subCodes", subs.toArray(new IData[subs.size()]));
                cc.destroy();
                c.insertAfter("code", codeData);
            }
            // reasons is always present in the 8.2 form, possibly as an empty array; node, role
            // and detail appear only when set.
            c.insertAfter("reasons", reasons.toArray(new IData[reasons.size()]));
            if (node != null)
                c.insertAfter("node", node);
            if (role != null)
                c.insertAfter("role", role);
            if (detail != null)
                c.insertAfter("detail", detail);
        } else {
            if (code != null) {
                // faultcode is rebuilt as prefix:local, and a code without a prefix gets SOAP-ENV,
                // so the namespace itself is not kept: Server with prefix "soapenv" gives
                // "soapenv:Server".
                String prefix = code.getPrefix() != null && code.getPrefix().length() > 0 ? code.getPrefix() : "SOAP-ENV";
                c.insertAfter("faultcode", prefix + ":" + code.getLocalPart());
            }
            // faultstring is always set: the first reason's text, or an empty string when there is
            // none.
            c.insertAfter("faultstring", reasons.isEmpty() ? "" : firstBody(reasons.get(0)));
            // The older form has no node, so a SOAP 1.2 node is dropped here.
            if (role != null)
                c.insertAfter("faultactor", role);
            if (detail != null)
                c.insertAfter("detail", detail);
        }
        c.destroy();
        return out;
    }

    private static IData readDetail(SOAPFaultDetail detail, NSRecord[] detailRecords) throws Exception {
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        try {
            for (Iterator<?> it = detail.getChildElements(); it.hasNext();) {
                OMElement e = (OMElement) it.next();
                OMNamespace ns = e.getNamespace();
                NSRecord rec = null;
                NSField field = null;
                for (int i = 0; detailRecords != null && i < detailRecords.length && rec == null; i++) {
                    if (detailRecords[i] == null)
                        continue;
                    com.wm.util.QName q = HeaderUtil.formUniversalNameFromFirstField(detailRecords[i]);
                    // Records match a detail element by local name only, with the namespace not
                    // compared; the first match wins.
                    if (q != null && q.getNCName().equals(e.getLocalName())) {
                        rec = detailRecords[i];
                        field = rec.getField(0);
                    }
                }
                // The key is the matching record's field name, otherwise prefix:local as written
                // in the message, otherwise the local name.
                String key = field != null ? field.getName()
                        : ns == null || ns.getPrefix() == null || ns.getPrefix().length() == 0 ? e.getLocalName()
                                : ns.getPrefix() + ":" + e.getLocalName();
                IData content = rec != null
                        ? SoapUtil.convertXMLToIData(e, HeaderUtil.getRecordFromFirstField(rec), false, true, false, null)
                        : SoapUtil.convertXMLToIData(e);
                // insertAfter appends, so two detail elements with the same name give two entries
                // with the same key rather than an array.
                c.insertAfter(key, content);
            }
        } finally {
            c.destroy();
        }
        return out;
    }

    /**
     * Checks data against record: every required field present, and no unknown keys in a
     * closed record (recursively for document fields).
     */
    static void validate(IData data, NSRecord record, String what) throws ServiceException {
        if (record == null)
            return;
        List<String> errors = new ArrayList<String>();
        // All errors are collected and thrown together, each with its path, for example "order/id
        // is missing".
        check(data, record, "", errors);
        if (!errors.isEmpty())
            throw new ServiceException("Validation of the SOAP " + what + " failed: " + errors);
    }

    private static void check(IData data, NSRecord record, String path, List<String> errors) {
        // A null document passes; its fields are checked only when it is present.
        if (data == null)
            return;
        NSField[] fields = record.getFields();
        IDataCursor c = data.getCursor();
        try {
            for (int i = 0; fields != null && i < fields.length; i++) {
                NSField f = fields[i];
                if (f == null || f.getName() == null)
                    continue;
                // Only the first entry of a name is checked; repeated entries are not.
                boolean present = c.first(f.getName());
                if (!present) {
                    if (!f.isOptional())
                        errors.add(path + f.getName() + " is missing");
                    continue;
                }
                Object v = c.getValue();
                // A null value is accepted for a nillable field.
                if (v == null && !f.isNillable())
                    errors.add(path + f.getName() + " is not nillable");
                // Document fields are checked recursively, each array item on its own, with the
                // path extended by "name/".
                if (f instanceof NSRecord) {
                    if (v instanceof IData)
                        check((IData) v, (NSRecord) f, path + f.getName() + "/", errors);
                    else if (v instanceof IData[])
                        for (IData one : (IData[]) v)
                            check(one, (NSRecord) f, path + f.getName() + "/", errors);
                }
            }
            // A closed record rejects every key it does not define, at this level only; nested
            // levels are checked by the recursion.
            if (record.isClosed()) {
                for (boolean ok = c.first(); ok; ok = c.next())
                    if (c.getKey() != null && record.getFieldByName(c.getKey()) == null)
                        errors.add(path + c.getKey() + " is not allowed");
            }
        } finally {
            c.destroy();
        }
    }

    // ------------------------------------------------------------------ Axis2 messages

    /** Works on the Axiom envelope of an Axis2 message context. */
    static final class Axis2SOAPServices extends AbstractSOAPServices {

        private static SOAPEnvelope env(Object message) throws ServiceException {
            // Accepts an envelope or an Axis2 message context; anything else, null included, is a
            // ServiceException.
            if (message instanceof SOAPEnvelope)
                return (SOAPEnvelope) message;
            if (message instanceof org.apache.axis2.context.MessageContext)
                return ((org.apache.axis2.context.MessageContext) message).getEnvelope();
            throw new ServiceException("Not a SOAP envelope: " + (message == null ? "null" : message.getClass().getName()));
        }

        public void addHeaderBlock(Object message, String style, String use, NSRecord headerRecord, IData doc, boolean mustUnderstand,
                String actor, boolean validate) throws ServiceException {
            SOAPEnvelope env = env(message);
            try {
                SOAPHeader header = env.getHeader();
                // A missing header is created in the envelope's own version.
                if (header == null)
                    header = factory(isSoap12(env)).createSOAPHeader(env);
                for (OMElement e : buildHeaderElements(style, use, WSStackUtils.getSOAPProtocol(env), WSStackUtils.getEncoding(env),
                        headerRecord, doc, mustUnderstand, actor, validate))
                    header.addChild(e);
            } catch (ServiceException e) {
                // ServiceExceptions, validation errors included, pass through unwrapped; other
                // failures are wrapped once.
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        public IData[] getHeaderBlock(Object message, String style, String use, NSRecord headerRecord, boolean validate)
                throws ServiceException {
            try {
                return readHeaderBlocks(env(message), style, use, headerRecord, validate);
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        public void addBodyBlock(Object message, String style, String use, String soapVersion, NSRecord bodyRecord, IData bodyBlock,
                QName operationQName, boolean validate) throws ServiceException {
            SOAPEnvelope env = env(message);
            try {
                SOAPBody body = env.getBody();
                if (body == null)
                    body = factory(isSoap12(env)).createSOAPBody(env);
                // The caller's soapVersion wins; without one the envelope's protocol is used.
                for (OMNode n : buildBodyNodes(style, use, soapVersion != null ? soapVersion : WSStackUtils.getSOAPProtocol(env),
                        WSStackUtils.getEncoding(env), bodyRecord, bodyBlock, operationQName, validate))
                    body.addChild(n);
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        public IData getBodyBlock(Object message, String style, String use, String soapVersion, NSRecord bodyRecord, boolean validate)
                throws ServiceException {
            try {
                return readBody(env(message), style, use, soapVersion, bodyRecord, validate);
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        public void removeBodyBlock(Object message) throws ServiceException {
            SOAPBody body = env(message).getBody();
            if (body == null)
                return;
            // Text nodes are removed as well as elements, so the body ends up empty.
            for (Iterator<?> it = body.getChildren(); it.hasNext();) {
                it.next();
                it.remove();
            }
        }

        public QName[] getBodyBlockQNames(Object message) throws ServiceException {
            return bodyQNames(env(message));
        }

        public void addFaultBlock(Object message, String style, String use, String soapVersion, NSRecord[] faultDetailRecords,
                IData soapFaultData, boolean validate) throws ServiceException {
            SOAPEnvelope env = env(message);
            try {
                // The body is cleared first so the fault is its only child.
                removeBodyBlock(env);
                SOAPBody body = env.getBody();
                if (body == null)
                    body = factory(isSoap12(env)).createSOAPBody(env);
                body.addChild(buildFault(isSoap12(env), soapFaultData, faultDetailRecords, validate));
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        public boolean updateFaultBlock(Object message, String soapVersion, IData soapFaultData) throws ServiceException {
            SOAPEnvelope env = env(message);
            SOAPBody body = env.getBody();
            SOAPFault fault = body == null ? null : body.getFault();
            if (fault == null)
                return false;
            try {
                // An update sets only the values given: no defaults, and no detail records, so
                // detail entries are converted without a record.
                applyFault(fault, isSoap12(env), unwrapFault(soapFaultData), null, false);
                return true;
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        public IData getFaultBlock(Object message, String style, String use, String soapVersion, NSRecord[] faultDetailRecords,
                boolean format82, boolean validate) throws ServiceException {
            try {
                return readFault(env(message), faultDetailRecords, format82);
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        public boolean isSOAPFault(Object message) throws ServiceException {
            SOAPBody body = env(message).getBody();
            return body != null && body.hasFault();
        }

        public void addFaultToMessage(Object message, String errorMessage, boolean inbound) throws ServiceException {
            SOAPEnvelope env = env(message);
            // The default fault uses the older form; parseCode drops the SOAP-ENV prefix and takes
            // the namespace from the envelope's version.
            addFaultBlock(env, null, null, null, null, defaultFault(isSoap12(env), errorMessage, inbound), false);
        }
    }

    static IData defaultFault(boolean soap12, String errorMessage, boolean inbound) {
        // Inbound failures blame the sender: Client on 1.1, Sender on 1.2; all others are Server
        // or Receiver.
        String code = inbound ? (soap12 ? "Sender" : "Client") : (soap12 ? "Receiver" : "Server");
        return IDataFactory.create(new Object[][] { { "faultcode", "SOAP-ENV:" + code },
                { "faultstring", errorMessage == null ? "" : errorMessage } });
    }

    // ------------------------------------------------------------------ IS messages

    /**
     * Works on the server's own SOAP message: reading goes through an Axiom copy of the
     * envelope; elements to add are built with Axiom and added as IS nodes.
     */
    static final class ISSOAPServices extends AbstractSOAPServices {

        private static SOAPMessage msg(Object message) throws ServiceException {
            if (message instanceof SOAPMessage)
                return (SOAPMessage) message;
            throw new ServiceException("Not an IS SOAP message: " + (message == null ? "null" : message.getClass().getName()));
        }

        private static SOAPEnvelope env(SOAPMessage msg) throws ServiceException {
            try {
                // Each call builds a new Axiom envelope from the message, which is why
                // updateFaultBlock writes its result back into the message's body.
                return WSStackUtils.createAxisSoapEnvelope(msg);
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        private static boolean soap12(SOAPMessage msg) {
            // The version is read from the message's protocol string.
            return isSoap12(msg.getProtocol());
        }

        private static ElementNode toIS(OMElement e, SOAPMessage msg) throws Exception {
            return WSStackUtils.createISElementNode(e, msg.getContentEncoding());
        }

        public void addHeaderBlock(Object message, String style, String use, NSRecord headerRecord, IData doc, boolean mustUnderstand,
                String actor, boolean validate) throws ServiceException {
            SOAPMessage msg = msg(message);
            try {
                for (OMElement e : buildHeaderElements(style, use, msg.getProtocol(), msg.getContentEncoding(), headerRecord, doc,
                        mustUnderstand, actor, validate))
                    msg.addHeaderElement(toIS(e, msg));
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        public IData[] getHeaderBlock(Object message, String style, String use, NSRecord headerRecord, boolean validate)
                throws ServiceException {
            try {
                return readHeaderBlocks(env(msg(message)), style, use, headerRecord, validate);
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        public void addBodyBlock(Object message, String style, String use, String soapVersion, NSRecord bodyRecord, IData bodyBlock,
                QName operationQName, boolean validate) throws ServiceException {
            SOAPMessage msg = msg(message);
            try {
                // Only elements are added; text nodes from the coder are dropped here.
                for (OMNode n : buildBodyNodes(style, use, soapVersion != null ? soapVersion : msg.getProtocol(), msg.getContentEncoding(),
                        bodyRecord, bodyBlock, operationQName, validate))
                    if (n instanceof OMElement)
                        msg.addBodyElement(toIS((OMElement) n, msg));
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        public IData getBodyBlock(Object message, String style, String use, String soapVersion, NSRecord bodyRecord, boolean validate)
                throws ServiceException {
            try {
                return readBody(env(msg(message)), style, use, soapVersion, bodyRecord, validate);
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        public void removeBodyBlock(Object message) throws ServiceException {
            SOAPMessage msg = msg(message);
            try {
                Node[] nodes = msg.getBodyNodes();
                // A null node array means there is nothing to remove.
                for (int i = 0; nodes != null && i < nodes.length; i++)
                    msg.removeBodyEntry(nodes[i]);
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        public QName[] getBodyBlockQNames(Object message) throws ServiceException {
            return bodyQNames(env(msg(message)));
        }

        public void addFaultBlock(Object message, String style, String use, String soapVersion, NSRecord[] faultDetailRecords,
                IData soapFaultData, boolean validate) throws ServiceException {
            SOAPMessage msg = msg(message);
            try {
                removeBodyBlock(msg);
                msg.addBodyElement(toIS(buildFault(soap12(msg), soapFaultData, faultDetailRecords, validate), msg));
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        public boolean updateFaultBlock(Object message, String soapVersion, IData soapFaultData) throws ServiceException {
            SOAPMessage msg = msg(message);
            SOAPEnvelope env = env(msg);
            SOAPFault fault = env.getBody() == null ? null : env.getBody().getFault();
            if (fault == null)
                return false;
            try {
                applyFault(fault, soap12(msg), unwrapFault(soapFaultData), null, false);
                // The updated fault is detached from the built envelope and then replaces the
                // whole IS body as its only entry.
                fault.detach();
                removeBodyBlock(msg);
                msg.addBodyElement(toIS(fault, msg));
                return true;
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        public IData getFaultBlock(Object message, String style, String use, String soapVersion, NSRecord[] faultDetailRecords,
                boolean format82, boolean validate) throws ServiceException {
            try {
                return readFault(env(msg(message)), faultDetailRecords, format82);
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        public boolean isSOAPFault(Object message) throws ServiceException {
            // Like every read, this builds a new envelope from the message for the check.
            SOAPBody body = env(msg(message)).getBody();
            return body != null && body.hasFault();
        }

        public void addFaultToMessage(Object message, String errorMessage, boolean inbound) throws ServiceException {
            SOAPMessage msg = msg(message);
            addFaultBlock(msg, null, null, null, null, defaultFault(soap12(msg), errorMessage, inbound), false);
        }
    }
}
