package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.token.Token;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.namespace.QName;

/**
 * The Fault element of a SOAP body. For SOAP 1.1 its parts are the unqualified faultcode,
 * faultstring, faultactor and detail elements; for SOAP 1.2 they are Code (Value and Subcodes),
 * Reason (Text per language), Node, Role and Detail in the envelope namespace.
 */
public class SOAPFault extends SOAPBodyElement implements javax.xml.soap.SOAPFault {

    private static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";
    private static final String SOAP12_PROTOCOL = "SOAP 1.2 Protocol";
    private static final String SOAP11_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP11_PROTOCOL = "SOAP 1.1 Protocol";

    /**
     * Code and string given to the body-less constructor are kept here until the fault is first
     * read or changed. Each setter clears its own field so that a later applyPending cannot
     * overwrite what the caller set.
     */
    private javax.xml.soap.Name _pendingCode;
    private String _pendingString;

    /** A fault read from a parsed message. */
    public SOAPFault(Document root, Token token) {
        super(root, token);
    }

    /** An empty fault element, named Fault. */
    public SOAPFault(Document doc) throws com.wm.app.b2b.server.SOAPException {
        super((Name) Name.create("Fault"));
    }

    /** A new fault of a body, in the body's document, with its code and string. */
    public SOAPFault(Name faultCode, String faultString, String protocol, SOAPBody body) throws com.wm.app.b2b.server.SOAPException {
        super((Name) Name.create("Fault", bodyPrefix(body), bodyURI(body, protocol)));
        // The protocol must be set before applyPending, because isSOAP12 decides whether
        // faultcode/faultstring or Code/Reason are written.
        setProtocol(protocol);
        setOwnerDocument(body.getDocument());
        // The namespace declarations come from the body before any part is added, so that the
        // parts' prefixes resolve.
        fixNamespaceDecls(body);
        _pendingCode = faultCode;
        _pendingString = faultString;
        applyPending();
    }

    /** The prefix of the body; "SOAP-ENV" when a new body does not know it yet. */
    private static String bodyPrefix(SOAPBody body) {
        String p = body.getElementName().getPrefix();
        // A body that does not have a prefix yet gets "SOAP-ENV", so the fault name is always
        // prefixed.
        return p == null || p.length() == 0 ? "SOAP-ENV" : p;
    }

    /** The namespace of the body; the envelope namespace of the protocol when a new body does not know it yet. */
    private static String bodyURI(SOAPBody body, String protocol) {
        String u = body.getElementName().getURI();
        // Only the exact string "SOAP 1.2 Protocol" selects the SOAP 1.2 namespace; any other
        // value, null included, gives SOAP 1.1.
        return u == null || u.length() == 0 ? (SOAP12_PROTOCOL.equals(protocol) ? SOAP12_NS : SOAP11_NS) : u;
    }

    /**
     * A new fault that belongs to no body yet, in the envelope namespace of the protocol
     * (SOAP 1.1 when null); the code and string are added when the fault is first used.
     */
    public SOAPFault(Name faultCode, String faultString, String protocol) throws com.wm.app.b2b.server.SOAPException {
        // The prefix is always "SOAP-ENV" here, whatever prefix the body that later takes the
        // fault uses.
        super((Name) Name.create("Fault", "SOAP-ENV", SOAP12_PROTOCOL.equals(protocol) ? SOAP12_NS : SOAP11_NS));
        // A null protocol is stored as SOAP 1.1, which matches the namespace chosen just above.
        setProtocol(protocol == null ? SOAP11_PROTOCOL : protocol);
        _pendingCode = faultCode;
        _pendingString = faultString;
    }

    /** A fault that takes over the content of a fault element moved into a body. */
    public SOAPFault(ElementNode fault, SOAPBody body) throws com.wm.app.b2b.server.SOAPException {
        super((Name) Name.create("Fault", fault.getPrefix(), fault.getNamespaceURI()));
        setProtocol(body.getProtocol());
        setOwnerDocument(body.getDocument());
        fixNamespaceDecls(fault, body, true);
        moveParts(fault, this, body);
    }

    /** Moves the children of a parsed element under to, each element among them rebuilt as a fault part. */
    private void moveParts(ElementNode from, SOAPElement to, SOAPBody body) throws com.wm.app.b2b.server.SOAPException {
        // The children are collected first, because removing a node while walking getNextSibling
        // would end the walk after the first move.
        List<org.w3c.dom.Node> children = new ArrayList<org.w3c.dom.Node>();
        for (org.w3c.dom.Node n = ((org.w3c.dom.Node) from).getFirstChild(); n != null; n = n.getNextSibling()) {
            children.add(n);
        }
        for (org.w3c.dom.Node n : children) {
            ((org.w3c.dom.Node) from).removeChild(n);
            // Parsed elements are rebuilt as fault parts. Nodes that are already SOAPElements, and
            // text or other nodes, are moved as they are.
            to.appendChild(n instanceof ElementNode && !(n instanceof SOAPElement) ? faultPart((ElementNode) n, body) : n);
        }
    }

    /**
     * A parsed part of the fault (faultcode, faultstring, detail, SOAP 1.2's Code and Value, ...)
     * rebuilt as a fault element with its own declarations, attributes and nested parts, a detail as
     * a Detail whose element children become detail entries, so the parts can be found.
     */
    private SOAPFaultElement faultPart(ElementNode e, SOAPBody body) throws com.wm.app.b2b.server.SOAPException {
        Name name = (Name) Name.create(e.getLocalName(), e.getPrefix(), e.getNamespaceURI());
        // The name is matched case-insensitively, so SOAP 1.1 "detail" and SOAP 1.2 "Detail" both
        // become a Detail.
        SOAPFaultElement part = "detail".equalsIgnoreCase(e.getLocalName()) ? new Detail(name) : new SOAPFaultElement(name);
        part.setProtocol(getProtocol());
        part.setOwnerDocument(body.getDocument());
        part.fixNamespaceDecls(e, body, true);
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            org.w3c.dom.Attr a = (org.w3c.dom.Attr) e.getAttributes().item(i);
            part.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
        }
        org.w3c.dom.Node first = ((org.w3c.dom.Node) e).getFirstChild();
        // The children of a detail are handed to adoptChildren from the first one on, not rebuilt
        // as fault parts, so its entries stay as parsed.
        if (part instanceof Detail) {
            if (first != null) {
                part.adoptChildren((com.wm.lang.xml.Node) first);
            }
        } else {
            moveParts(e, part, body);
        }
        return part;
    }

    private boolean isSOAP12() {
        return SOAP12_PROTOCOL.equals(getProtocol());
    }

    private void applyPending() {
        // Nothing is pending on most calls, so every getter can call this cheaply.
        if (_pendingCode == null && _pendingString == null) {
            return;
        }
        javax.xml.soap.Name code = _pendingCode;
        String string = _pendingString;
        // The fields are cleared before the setters run because setFaultString reaches
        // applyPending again under SOAP 1.2. Without this the pending text would be added twice.
        _pendingCode = null;
        _pendingString = null;
        try {
            // A code without a local name is dropped, so an empty faultcode element is never
            // written.
            if (code != null && code.getLocalName() != null && code.getLocalName().length() > 0) {
                setFaultCode(code);
            }
            if (string != null) {
                setFaultString(string);
            }
        } catch (javax.xml.soap.SOAPException e) {
            // the fault stays without the part that could not be added
        }
    }

    // ------------------------------------------------------------------ child helpers

    private QName part(String local11, String local12) {
        // Gives the SOAP 1.1 name (unqualified) or the SOAP 1.2 name (in the 1.2 namespace with
        // the fault's own prefix). The name for the other version may be null only where the
        // protocol has been checked first, because QName rejects a null local part.
        return isSOAP12() ? new QName(SOAP12_NS, local12, getElementName().getPrefix()) : new QName(local11);
    }

    /**
     * Returns the first matching child element, or null when there is none.
     */
    private javax.xml.soap.SOAPElement child(javax.xml.soap.SOAPElement parent, QName name) {
        Iterator it = parent.getChildElements(name);
        while (it.hasNext()) {
            Object o = entryValue(it.next());
            if (o instanceof javax.xml.soap.SOAPElement) {
                return (javax.xml.soap.SOAPElement) o;
            }
        }
        return null;
    }

    /** The element itself: getChildElements gives each child as a Map.Entry whose value is the element. */
    private static Object entryValue(Object o) {
        return o instanceof java.util.Map.Entry ? ((java.util.Map.Entry) o).getValue() : o;
    }

    private javax.xml.soap.SOAPElement childOrNew(javax.xml.soap.SOAPElement parent, QName name) throws javax.xml.soap.SOAPException {
        javax.xml.soap.SOAPElement e = child(parent, name);
        return e != null ? e : parent.addChildElement(name);
    }

    private static String text(javax.xml.soap.SOAPElement e) {
        return e == null ? null : ((org.w3c.dom.Node) e).getTextContent();
    }

    private static void setText(javax.xml.soap.SOAPElement e, String value) throws javax.xml.soap.SOAPException {
        // Existing content is removed first, so the value replaces the old text; a null value
        // leaves the element empty.
        e.removeContents();
        if (value != null) {
            e.addTextNode(value);
        }
    }

    /**
     * Under SOAP 1.1 this is faultcode; under SOAP 1.2 it is Code/Value. With create false nothing
     * is added, and null means the part is absent.
     */
    private javax.xml.soap.SOAPElement codeValueElement(boolean create) throws javax.xml.soap.SOAPException {
        if (!isSOAP12()) {
            return create ? childOrNew(this, part("faultcode", null)) : child(this, part("faultcode", null));
        }
        javax.xml.soap.SOAPElement code = create ? childOrNew(this, part(null, "Code")) : child(this, part(null, "Code"));
        if (code == null) {
            return null;
        }
        return create ? childOrNew(code, part(null, "Value")) : child(code, part(null, "Value"));
    }

    // ------------------------------------------------------------------ code

    public void setFaultCode(javax.xml.soap.Name faultCodeName) throws javax.xml.soap.SOAPException {
        setFaultCode(new QName(faultCodeName.getURI(), faultCodeName.getLocalName(), faultCodeName.getPrefix()));
    }

    public void setFaultCode(QName faultCodeQName) throws javax.xml.soap.SOAPException {
        _pendingCode = null;
        javax.xml.soap.SOAPElement value = codeValueElement(true);
        String prefix = faultCodeQName.getPrefix();
        // A namespaced code without a prefix borrows the fault's prefix. For example, (SOAP 1.2
        // namespace, "Sender") under a SOAP-ENV fault is written as "SOAP-ENV:Sender".
        if ((prefix == null || prefix.length() == 0) && faultCodeQName.getNamespaceURI().length() > 0) {
            prefix = getElementName().getPrefix();
        }
        // A declaration is added only when the prefix is not yet bound where the Value element
        // sits.
        if (prefix != null && prefix.length() > 0 && faultCodeQName.getNamespaceURI().length() > 0
                && value.getNamespaceURI(prefix) == null) {
            value.addNamespaceDeclaration(prefix, faultCodeQName.getNamespaceURI());
        }
        setText(value, (prefix == null || prefix.length() == 0 ? "" : prefix + ":") + faultCodeQName.getLocalPart());
    }

    public void setFaultCode(String faultCode) throws javax.xml.soap.SOAPException {
        _pendingCode = null;
        // The string is written as given, so any prefix in it must already be declared.
        setText(codeValueElement(true), faultCode);
    }

    public javax.xml.soap.Name getFaultCodeAsName() {
        QName q = getFaultCodeAsQName();
        return q == null ? null : Name.create(q.getLocalPart(), q.getPrefix(), q.getNamespaceURI());
    }

    public QName getFaultCodeAsQName() {
        String code = getFaultCode();
        if (code == null) {
            return null;
        }
        // The prefix is looked up on the Value element first, then on the fault. An unresolved
        // prefix gives the empty namespace.
        int colon = code.indexOf(':');
        if (colon < 0) {
            return new QName(code);
        }
        String prefix = code.substring(0, colon);
        String uri = null;
        try {
            javax.xml.soap.SOAPElement value = codeValueElement(false);
            uri = value == null ? null : value.getNamespaceURI(prefix);
        } catch (javax.xml.soap.SOAPException e) {
            uri = null;
        }
        if (uri == null) {
            uri = getNamespaceURI(prefix);
        }
        return new QName(uri == null ? "" : uri, code.substring(colon + 1), prefix);
    }

    public String getFaultCode() {
        applyPending();
        try {
            String t = text(codeValueElement(false));
            // Surrounding whitespace from parsed messages is trimmed.
            return t == null ? null : t.trim();
        } catch (javax.xml.soap.SOAPException e) {
            return null;
        }
    }

    public Iterator getFaultSubcodes() {
        applyPending();
        if (!isSOAP12()) {
            throw new UnsupportedOperationException("Subcodes are part of SOAP 1.2 faults only");
        }
        List<QName> out = new ArrayList<QName>();
        javax.xml.soap.SOAPElement e = child(this, part(null, "Code"));
        // Each Subcode sits inside the previous one, so this walks the chain downward and returns
        // the codes outermost first.
        while (e != null && (e = child(e, part(null, "Subcode"))) != null) {
            String v = text(child(e, part(null, "Value")));
            if (v != null) {
                v = v.trim();
                int colon = v.indexOf(':');
                // A prefix that cannot be resolved gives a null URI, which QName turns into the
                // empty namespace.
                out.add(colon < 0 ? new QName(v) : new QName(child(e, part(null, "Value")).getNamespaceURI(v.substring(0, colon)), v.substring(colon + 1), v.substring(0, colon)));
            }
        }
        return out.iterator();
    }

    public void removeAllFaultSubcodes() {
        if (!isSOAP12()) {
            throw new UnsupportedOperationException("Subcodes are part of SOAP 1.2 faults only");
        }
        javax.xml.soap.SOAPElement code = child(this, part(null, "Code"));
        javax.xml.soap.SOAPElement sub = code == null ? null : child(code, part(null, "Subcode"));
        if (sub != null) {
            // Removing the first Subcode also removes every Subcode nested in it.
            sub.detachNode();
        }
    }

    public void appendFaultSubcode(QName subcode) throws javax.xml.soap.SOAPException {
        if (!isSOAP12()) {
            throw new UnsupportedOperationException("Subcodes are part of SOAP 1.2 faults only");
        }
        // The pending code is written first so that Code contains its Value before any Subcode is
        // added.
        applyPending();
        javax.xml.soap.SOAPElement e = childOrNew(this, part(null, "Code"));
        javax.xml.soap.SOAPElement next;
        // A new subcode goes inside the deepest existing Subcode.
        while ((next = child(e, part(null, "Subcode"))) != null) {
            e = next;
        }
        javax.xml.soap.SOAPElement value = e.addChildElement(part(null, "Subcode")).addChildElement(part(null, "Value"));
        // A subcode without a prefix is written with "sc", which is declared on its own Value
        // element.
        String prefix = subcode.getPrefix() == null || subcode.getPrefix().length() == 0 ? "sc" : subcode.getPrefix();
        if (subcode.getNamespaceURI().length() > 0) {
            value.addNamespaceDeclaration(prefix, subcode.getNamespaceURI());
            setText(value, prefix + ":" + subcode.getLocalPart());
        } else {
            setText(value, subcode.getLocalPart());
        }
    }

    // ------------------------------------------------------------------ string and reason

    public void setFaultString(String faultString) throws javax.xml.soap.SOAPException {
        setFaultString(faultString, null);
    }

    public void setFaultString(String faultString, Locale locale) throws javax.xml.soap.SOAPException {
        _pendingString = null;
        // Under SOAP 1.2 the whole Reason is replaced, so all other language texts are lost. A
        // null locale becomes the default locale.
        if (isSOAP12()) {
            javax.xml.soap.SOAPElement reason = child(this, part(null, "Reason"));
            if (reason != null) {
                reason.detachNode();
            }
            addFaultReasonText(faultString, locale == null ? Locale.getDefault() : locale);
        } else {
            javax.xml.soap.SOAPElement fs = childOrNew(this, part("faultstring", null));
            setText(fs, faultString);
            if (locale != null) {
                // Under SOAP 1.1, xml:lang is written only when a locale is given.
                fs.addAttribute(new QName("http://www.w3.org/XML/1998/namespace", "lang", "xml"), locale.toLanguageTag());
            }
        }
    }

    public String getFaultString() {
        applyPending();
        if (isSOAP12()) {
            javax.xml.soap.SOAPElement reason = child(this, part(null, "Reason"));
            // Only the first Text is returned, whatever its language.
            return reason == null ? null : text(child(reason, part(null, "Text")));
        }
        return text(child(this, part("faultstring", null)));
    }

    public Locale getFaultStringLocale() {
        applyPending();
        javax.xml.soap.SOAPElement e = isSOAP12()
                ? (child(this, part(null, "Reason")) == null ? null : child(child(this, part(null, "Reason")), part(null, "Text")))
                : child(this, part("faultstring", null));
        String lang = e == null ? null : e.getAttributeValue(new QName("http://www.w3.org/XML/1998/namespace", "lang"));
        // A missing or empty xml:lang gives null.
        return lang == null || lang.length() == 0 ? null : Locale.forLanguageTag(lang);
    }

    public Iterator getFaultReasonLocales() throws javax.xml.soap.SOAPException {
        applyPending();
        List<Locale> out = new ArrayList<Locale>();
        javax.xml.soap.SOAPElement reason = child(this, part(null, "Reason"));
        if (reason != null) {
            for (Iterator it = reason.getChildElements(part(null, "Text")); it.hasNext();) {
                String lang = ((javax.xml.soap.SOAPElement) entryValue(it.next())).getAttributeValue(new QName("http://www.w3.org/XML/1998/namespace", "lang"));
                if (lang != null) out.add(Locale.forLanguageTag(lang));
            }
        }
        return out.iterator();
    }

    public Iterator getFaultReasonTexts() throws javax.xml.soap.SOAPException {
        applyPending();
        List<String> out = new ArrayList<String>();
        javax.xml.soap.SOAPElement reason = child(this, part(null, "Reason"));
        if (reason != null) {
            for (Iterator it = reason.getChildElements(part(null, "Text")); it.hasNext();) {
                out.add(text((javax.xml.soap.SOAPElement) entryValue(it.next())));
            }
        }
        return out.iterator();
    }

    public String getFaultReasonText(Locale locale) throws javax.xml.soap.SOAPException {
        applyPending();
        javax.xml.soap.SOAPElement reason = child(this, part(null, "Reason"));
        if (reason == null) {
            return null;
        }
        for (Iterator it = reason.getChildElements(part(null, "Text")); it.hasNext();) {
            javax.xml.soap.SOAPElement t = (javax.xml.soap.SOAPElement) entryValue(it.next());
            String lang = t.getAttributeValue(new QName("http://www.w3.org/XML/1998/namespace", "lang"));
            // The locales must be equal, so "en-US" does not match a plain English locale.
            if (lang != null && Locale.forLanguageTag(lang).equals(locale)) {
                return text(t);
            }
        }
        return null;
    }

    public void addFaultReasonText(String text, Locale locale) throws javax.xml.soap.SOAPException {
        if (!isSOAP12()) {
            throw new UnsupportedOperationException("Reason texts are part of SOAP 1.2 faults only");
        }
        applyPending();
        javax.xml.soap.SOAPElement reason = childOrNew(this, part(null, "Reason"));
        // Texts are matched by exact language tag; a text with the same tag is replaced rather
        // than added again.
        String tag = locale == null ? Locale.getDefault().toLanguageTag() : locale.toLanguageTag();
        for (Iterator it = reason.getChildElements(part(null, "Text")); it.hasNext();) {
            javax.xml.soap.SOAPElement t = (javax.xml.soap.SOAPElement) entryValue(it.next());
            if (tag.equals(t.getAttributeValue(new QName("http://www.w3.org/XML/1998/namespace", "lang")))) {
                setText(t, text);
                return;
            }
        }
        javax.xml.soap.SOAPElement t = reason.addChildElement(part(null, "Text"));
        t.addAttribute(new QName("http://www.w3.org/XML/1998/namespace", "lang", "xml"), tag);
        setText(t, text);
    }

    // ------------------------------------------------------------------ actor, node, role, detail

    public void setFaultActor(String faultActor) throws javax.xml.soap.SOAPException {
        if (isSOAP12()) {
            // SOAP 1.2 has no faultactor; the actor is stored as Role.
            setFaultRole(faultActor);
        } else {
            setText(childOrNew(this, part("faultactor", null)), faultActor);
        }
    }

    public String getFaultActor() {
        applyPending();
        return isSOAP12() ? getFaultRole() : text(child(this, part("faultactor", null)));
    }

    public String getFaultNode() {
        // Under SOAP 1.1 this returns null rather than throwing, unlike setFaultNode.
        return isSOAP12() ? text(child(this, part(null, "Node"))) : null;
    }

    public void setFaultNode(String uri) throws javax.xml.soap.SOAPException {
        if (!isSOAP12()) {
            throw new UnsupportedOperationException("Node is part of SOAP 1.2 faults only");
        }
        setText(childOrNew(this, part(null, "Node")), uri);
    }

    public String getFaultRole() {
        return isSOAP12() ? text(child(this, part(null, "Role"))) : null;
    }

    public void setFaultRole(String uri) throws javax.xml.soap.SOAPException {
        if (!isSOAP12()) {
            throw new UnsupportedOperationException("Role is part of SOAP 1.2 faults only");
        }
        setText(childOrNew(this, part(null, "Role")), uri);
    }

    public boolean hasDetail() {
        return getDetail() != null;
    }

    public javax.xml.soap.Detail getDetail() {
        applyPending();
        // Only elements that are Detail objects count. A parsed detail becomes one through
        // faultPart.
        for (Iterator it = getChildElements(); it.hasNext();) {
            Object o = entryValue(it.next());
            if (o instanceof javax.xml.soap.Detail) {
                return (javax.xml.soap.Detail) o;
            }
        }
        return null;
    }

    public javax.xml.soap.Detail addDetail() throws javax.xml.soap.SOAPException {
        applyPending();
        // A fault holds at most one detail.
        if (hasDetail()) {
            throw new javax.xml.soap.SOAPException("The fault already has a detail");
        }
        try {
            // The SOAP 1.2 Detail is qualified with the fault's prefix; the SOAP 1.1 detail is
            // unqualified.
            Detail d = isSOAP12()
                    ? new Detail((Name) Name.create("Detail", getElementName().getPrefix(), SOAP12_NS))
                    : new Detail((Name) Name.create("detail"));
            d.setProtocol(getProtocol());
            d.setOwnerDocument(getDocument());
            d.fixNamespaceDecls(this);
            addChildElement(d);
            return d;
        } catch (com.wm.app.b2b.server.SOAPException e) {
            throw new javax.xml.soap.SOAPException(e);
        }
    }
}
