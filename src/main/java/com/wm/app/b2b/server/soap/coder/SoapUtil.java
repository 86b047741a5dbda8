package com.wm.app.b2b.server.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.util.Config;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;

/**
 * Static helpers shared by the SOAP coders: conversion between the IS document form of data
 * (IData, with "@name" keys for attributes and "*body" for text content) and XML, both as
 * com.wm.lang.xml nodes and as Axiom elements, optionally guided by the NSRecord describing
 * the content; the array wrappers of IS-generated WSDL; and the style/use mapping.
 *
 * <p>An element named "prefix:local" takes the namespace bound to the prefix by an
 * "@xmlns:prefix" key of the data, by the record's "xmlns" hints, or by the record's
 * namespace declarations; "{uri}local" names carry the namespace themselves.
 */
public class SoapUtil implements CoderConstants {

    /** Server property switching on debug logging of the SOAP coders. */
    public static final String DEBUG_PROPERTY = "watt.server.SOAP.debug";

    /** Key of the text content of an element in IS documents. */
    public static final String BODY_KEY = "*body";

    /** Hint of a record holding its namespace declarations (prefix to URI). */
    public static final String XMLNS_HINT = "xmlns";

    /** First and last part of the item element names of array wrappers. */
    public static final String ARRAY_WRAPPER_PREFIX = "ArrayOf";
    public static final String ARRAY_WRAPPER_SUFFIX = "Item";

    static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    private SoapUtil() {
    }

    /** Whether the SOAP coders log their input and output (watt.server.SOAP.debug). */
    public static boolean isDebug() {
        return Config.getBooleanProperty(false, DEBUG_PROPERTY);
    }

    // ------------------------------------------------------------------ style and use

    /**
     * The coder kind for a binding style ("document" or "rpc") and use ("literal" or
     * "encoded"); document style is always literal, and rpc defaults to literal.
     */
    public static STYLE_USE deriveStyleAndUse(String style, String use) {
        if (style != null && style.trim().equalsIgnoreCase("rpc")) {
            if (use != null && use.trim().equalsIgnoreCase("encoded"))
                return STYLE_USE.rpc_encoded;
            return STYLE_USE.rpc_literal;
        }
        return STYLE_USE.document_literal;
    }

    /** The style and use strings ({style, use}) of a coder kind. */
    public static String[] extractStyleAndUse(STYLE_USE styleAndUse) {
        if (styleAndUse == null)
            styleAndUse = STYLE_USE.document_literal;
        switch (styleAndUse) {
        case rpc_encoded:
            return new String[] { "rpc", "encoded" };
        case rpc_literal:
            return new String[] { "rpc", "literal" };
        default:
            return new String[] { "document", "literal" };
        }
    }

    // ------------------------------------------------------------------ record wrapping

    public static NSRecord wrapRecord(NSRecord record, String prefix, String name, String namespace) {
        return wrapRecord(record, prefix, name, namespace, true);
    }

    /**
     * A nameless record with one field: a record named name (prefix:name when a namespace is
     * given) holding copies of the fields of record, with the prefix bound to the namespace in
     * its "xmlns" hints.
     */
    public static NSRecord wrapRecord(NSRecord record, String prefix, String name, String namespace, boolean nillable) {
        com.wm.lang.ns.Namespace ns = record != null ? record.getNamespace() : null;
        boolean qualified = namespace != null && namespace.length() > 0;
        if (qualified && (prefix == null || prefix.length() == 0))
            prefix = "ns0";
        String fieldName = qualified ? prefix + ":" + name : name;

        Values v = new Values();
        v.put("field_name", fieldName);
        v.put("field_type", "record");
        v.put("field_dim", "0");
        v.put("nillable", String.valueOf(nillable));
        if (record != null)
            v.put("rec_closed", String.valueOf(record.isClosed()));
        if (qualified) {
            IData hints = IDataFactory.create();
            IDataCursor hc = hints.getCursor();
            IData decls = IDataFactory.create();
            IDataCursor dc = decls.getCursor();
            dc.insertAfter(prefix, namespace);
            dc.destroy();
            hc.insertAfter(XMLNS_HINT, decls);
            hc.destroy();
            v.put("hints", hints);
        }
        List<IData> defs = new ArrayList<IData>();
        if (record != null) {
            NSField[] fields = record.getFields();
            for (int i = 0; fields != null && i < fields.length; i++)
                if (fields[i] != null)
                    defs.add(fields[i].getValues());
        }
        v.put("rec_fields", defs.toArray(new IData[defs.size()]));

        NSRecord inner = new NSRecord(ns);
        inner.setValues(v);
        NSRecord outer = new NSRecord(ns);
        outer.setClosed(false);
        outer.addField(inner);
        return outer;
    }

    // ------------------------------------------------------------------ array wrappers

    /** The item element name used for array values of a field. */
    static String wrapperItemName(NSField field) {
        String t;
        switch (field.getType()) {
        case NSField.FIELD_STRING:
            t = field.getDimensions() == NSField.DIM_TABLE ? "stringArray" : "string";
            break;
        case NSField.FIELD_OBJECT:
            t = "anyType";
            break;
        default:
            t = field.getPartialName();
        }
        return ARRAY_WRAPPER_PREFIX + t + ARRAY_WRAPPER_SUFFIX;
    }

    static boolean isWrapperItemName(String name) {
        return name != null && name.startsWith(ARRAY_WRAPPER_PREFIX) && name.endsWith(ARRAY_WRAPPER_SUFFIX)
                && name.length() > ARRAY_WRAPPER_PREFIX.length() + ARRAY_WRAPPER_SUFFIX.length();
    }

    /**
     * Replaces, in the record and its sub-records, every array or table field by a scalar
     * record of the same name holding the items as an array field: the shape of arrays in WSDL
     * that IS generates for its own services. String tables become two levels of wrappers and
     * their paths are added to stringTables. Each reference to a document type is expanded
     * into a copy of the type, except within the type itself: the names of the types being
     * expanded are kept in visited so recursive references end. A record that is itself a
     * reference stays as it is, its fields being its document type's.
     */
    public static void addWrappersForArrayTypes(NSRecord record, Vector<String> stringTables, Values nsDecls, List<NSName> visited) {
        addWrappers(record, "", stringTables, visited, new IdentityHashMap<NSRecord, NSRecord>());
    }

    private static void addWrappers(NSRecord record, String path, Vector<String> stringTables, List<NSName> visited,
            IdentityHashMap<NSRecord, NSRecord> seen) {
        if (record == null || seen.put(record, record) != null)
            return;
        if (record instanceof NSRecordRef) {
            NSName target = ((NSRecordRef) record).getTargetName();
            if (target != null) {
                if (visited != null && visited.contains(target))
                    return;
                if (visited != null)
                    visited.add(target);
            }
        }
        NSField[] fields = record.getFields();
        if (fields == null)
            return;
        boolean changed = false;
        NSField[] result = new NSField[fields.length];
        for (int i = 0; i < fields.length; i++) {
            NSField f = fields[i];
            result[i] = f;
            if (f == null || f.getName() == null || f.getName().startsWith("@") || BODY_KEY.equals(f.getName()))
                continue;
            String fPath = path.length() == 0 ? f.getName() : path + "/" + f.getName();
            NSName expanded = null;
            if (f instanceof NSRecordRef && ((NSRecordRef) f).targetExists()
                    && (visited == null || !visited.contains(((NSRecordRef) f).getTargetName()))) {
                // the reference is expanded into a copy of its document type, which stays as it is
                NSRecordRef ref = (NSRecordRef) f;
                expanded = ref.getTargetName();
                if (visited != null && expanded != null)
                    visited.add(expanded);
                NSRecord copy = ref.getNSRecord().deepClone();
                copy.setName(ref.getName());
                copy.setDimensions(ref.getDimensions());
                copy.setOptional(ref.isOptional());
                copy.setNillable(ref.isNillable());
                result[i] = f = copy;
                changed = true;
            }
            // the fields of a record that is a reference are its document type's own: they stay as they are
            if (f instanceof NSRecord && !(f instanceof NSRecordRef) && !(record instanceof NSRecordRef))
                addWrappers((NSRecord) f, fPath, stringTables, visited, seen);
            // the type is expanded again beside this field, only not within itself
            if (visited != null && expanded != null)
                visited.remove(expanded);
            if (f.getDimensions() == NSField.DIM_SCALAR)
                continue;
            result[i] = createArrayWrapper(record, f);
            if (f.getDimensions() == NSField.DIM_TABLE && stringTables != null && !stringTables.contains(fPath))
                stringTables.add(fPath);
            changed = true;
        }
        if (!changed || record instanceof NSRecordRef)
            return;
        for (int i = record.getFieldCount() - 1; i >= 0; i--)
            record.removeField(i);
        for (int i = 0; i < result.length; i++)
            if (result[i] != null)
                record.addField(result[i]);
    }

    private static NSRecord createArrayWrapper(NSRecord parent, NSField f) {
        com.wm.lang.ns.Namespace ns = parent.getNamespace();
        NSRecord wrapper = new NSRecord(ns, f.getName(), NSField.DIM_SCALAR);
        wrapper.setNillable(f.isNillable());
        wrapper.setOptional(f.isOptional());
        String itemName = wrapperItemName(f);
        NSField item = NSField.createField(ns, copyValues(f, itemName, NSField.DIM_ARRAY));
        if (f.getDimensions() == NSField.DIM_TABLE) {
            // each row is itself wrapped
            NSRecord row = new NSRecord(ns, itemName, NSField.DIM_ARRAY);
            row.addField(NSField.createField(ns, copyValues(f, ARRAY_WRAPPER_PREFIX + "string" + ARRAY_WRAPPER_SUFFIX, NSField.DIM_ARRAY)));
            item = row;
        }
        wrapper.addField(item);
        return wrapper;
    }

    private static Values copyValues(NSField f, String name, int dim) {
        Values v = f.getValues();
        v.put("field_name", name);
        v.put("field_dim", Integer.toString(dim));
        return v;
    }

    /**
     * Puts the array values of data under the item keys of the wrappers a record got from
     * addWrappersForArrayTypes(NSRecord, ...), so the data matches the wrapped record.
     */
    public static void addWrappersForArrayTypes(IData data, NSRecord wrappedRecord) {
        if (data == null || wrappedRecord == null)
            return;
        IDataCursor c = data.getCursor();
        try {
            for (boolean ok = c.first(); ok; ok = c.next()) {
                String key = c.getKey();
                NSField f = findField(wrappedRecord, key, false);
                if (f == null)
                    continue;
                Object value = c.getValue();
                String itemName = arrayWrapperItem(f);
                if (itemName != null && value != null && value.getClass().isArray()) {
                    NSField itemField = ((NSRecord) f).getField(0);
                    c.setValue(wrapArray(value, itemName, itemField));
                } else if (f instanceof NSRecord) {
                    if (value instanceof IData) {
                        addWrappersForArrayTypes((IData) value, (NSRecord) f);
                    } else if (value instanceof IData[]) {
                        IData[] arr = (IData[]) value;
                        for (int i = 0; i < arr.length; i++)
                            addWrappersForArrayTypes(arr[i], (NSRecord) f);
                    }
                }
            }
        } finally {
            c.destroy();
        }
    }

    /** The item name of a wrapper record made by addWrappersForArrayTypes, or null. */
    private static String arrayWrapperItem(NSField f) {
        if (!(f instanceof NSRecord) || f.getDimensions() != NSField.DIM_SCALAR)
            return null;
        NSRecord r = (NSRecord) f;
        if (r.getFieldCount() != 1)
            return null;
        NSField item = r.getField(0);
        if (item == null || item.getDimensions() != NSField.DIM_ARRAY || !isWrapperItemName(item.getName()))
            return null;
        return item.getName();
    }

    private static IData wrapArray(Object array, String itemName, NSField itemField) {
        Object items = array;
        if (array instanceof String[][]) {
            String[][] table = (String[][]) array;
            IData[] rows = new IData[table.length];
            String rowItem = ARRAY_WRAPPER_PREFIX + "string" + ARRAY_WRAPPER_SUFFIX;
            for (int i = 0; i < table.length; i++)
                rows[i] = IDataFactory.create(new Object[][] { { rowItem, table[i] } });
            items = rows;
        } else if (array instanceof IData[] && itemField instanceof NSRecord) {
            IData[] arr = (IData[]) array;
            for (int i = 0; i < arr.length; i++)
                addWrappersForArrayTypes(arr[i], (NSRecord) itemField);
        }
        return IDataFactory.create(new Object[][] { { itemName, items } });
    }

    /**
     * Undoes array wrappers in decoded data: a document value holding only an
     * "ArrayOf...Item" key is replaced by that key's value, and rows of string tables become
     * a String[][].
     */
    public static void removeWrappersForArrayTypes(IData data) {
        if (data == null)
            return;
        IDataCursor c = data.getCursor();
        try {
            for (boolean ok = c.first(); ok; ok = c.next()) {
                Object value = c.getValue();
                if (value instanceof IData) {
                    Object unwrapped = unwrapArray((IData) value);
                    if (unwrapped != value)
                        c.setValue(unwrapped);
                    else
                        removeWrappersForArrayTypes((IData) value);
                } else if (value instanceof IData[]) {
                    IData[] arr = (IData[]) value;
                    for (int i = 0; i < arr.length; i++)
                        removeWrappersForArrayTypes(arr[i]);
                }
            }
        } finally {
            c.destroy();
        }
    }

    private static Object unwrapArray(IData value) {
        IDataCursor c = value.getCursor();
        try {
            if (!c.first() || !isWrapperItemName(c.getKey()))
                return value;
            Object items = c.getValue();
            if (c.next())
                return value;
            if (items == null)
                return value;
            if (items instanceof IData[]) {
                IData[] arr = (IData[]) items;
                // rows of a string table
                String[][] table = new String[arr.length][];
                boolean allRows = arr.length > 0;
                for (int i = 0; i < arr.length && allRows; i++) {
                    Object row = arr[i] == null ? null : unwrapArray(arr[i]);
                    if (row instanceof String[])
                        table[i] = (String[]) row;
                    else
                        allRows = false;
                }
                if (allRows)
                    return table;
                for (int i = 0; i < arr.length; i++)
                    removeWrappersForArrayTypes(arr[i]);
                return arr;
            }
            if (items instanceof IData) {
                removeWrappersForArrayTypes((IData) items);
                return new IData[] { (IData) items };
            }
            if (items instanceof String)
                return new String[] { (String) items };
            return items;
        } finally {
            c.destroy();
        }
    }

    // ------------------------------------------------------------------ encoding

    public static ElementNode convertIDataToXMLNode(IData data, String encoding, boolean encodeQName) throws Exception {
        return convertIDataToXMLNode(data, null, false, false, encoding, encodeQName);
    }

    /** The element for the first element key of data, described by record (consumer side). */
    public static ElementNode convertIDataToXMLNode(IData data, NSRecord record, String encoding, boolean encodeQName) throws Exception {
        return convertIDataToXMLNode(data, record, false, false, encoding, encodeQName);
    }

    /**
     * The element for the first element key of data that record declares, built from its value
     * as described by the matching field of record (null for no schema).
     */
    public static ElementNode convertIDataToXMLNode(IData data, NSRecord record, boolean provider, boolean wsdlFirst,
            String encoding, boolean encodeQName) throws Exception {
        Document doc = new Document();
        Object e = new Encoder(new DomTarget(doc), encodeQName).encodeRoot(data, record);
        return (ElementNode) e;
    }

    /**
     * The single child element of a wrapper element, detached from it and carrying the
     * wrapper's namespace declarations; the wrapper itself when it has several child
     * elements, null when it has none.
     */
    public static ElementNode unwrapElement(ElementNode wrapper) {
        if (wrapper == null)
            return null;
        ElementNode only = null;
        int count = 0;
        for (org.w3c.dom.Node n = wrapper.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof ElementNode) {
                if (count++ == 0)
                    only = (ElementNode) n;
            }
        }
        if (count == 0)
            return null;
        if (count > 1)
            return wrapper;
        for (com.wm.lang.xml.NamespaceDecl d = wrapper.getFirstNamespaceDecl(); d != null; d = wrapper.getNextNamespaceDecl(d)) {
            if (only.getFirstNamespaceDecl().lookupByPrefix(d.getPrefixWm()) == d)
                only.assignNamespaceDecl(d.getPrefixWm(), d.getUri());
        }
        wrapper.removeChild(only);
        return only;
    }

    public static OMElement convertIDataToAxiomNode(IData data, boolean encodeQName) throws Exception {
        return convertIDataToAxiomNode(data, null, false, false, null, encodeQName);
    }

    public static OMElement convertIDataToAxiomNode(IData data, NSRecord record, boolean encodeQName) throws Exception {
        return convertIDataToAxiomNode(data, record, false, false, null, encodeQName);
    }

    /**
     * The Axiom element for the first element key of data that record declares, built from its
     * value as described by the matching field of record (null for no schema).
     */
    public static OMElement convertIDataToAxiomNode(IData data, NSRecord record, boolean provider, boolean wsdlFirst,
            String soapProtocol, boolean encodeQName) throws Exception {
        return (OMElement) new Encoder(new AxiomTarget(OMAbstractFactory.getOMFactory()), encodeQName).encodeRoot(data, record);
    }

    /** Builds nodes of one XML object model. */
    interface Target {
        Object element(String uri, String prefix, String local);
        void declare(Object element, String prefix, String uri);
        void attribute(Object element, String uri, String prefix, String local, String value);
        void text(Object element, String text);
        void append(Object parent, Object child);
    }

    static final class DomTarget implements Target {
        private final Document doc;

        DomTarget(Document doc) {
            this.doc = doc;
        }

        public Object element(String uri, String prefix, String local) {
            String qn = prefix == null || prefix.length() == 0 ? local : prefix + ":" + local;
            return doc.createElementNS(uri, qn);
        }

        public void declare(Object element, String prefix, String uri) {
            ((ElementNode) element).assignNamespaceDecl(prefix == null || prefix.length() == 0 ? null : com.wm.util.Name.create(prefix),
                    com.wm.util.Name.create(uri == null ? "" : uri));
        }

        public void attribute(Object element, String uri, String prefix, String local, String value) {
            String qn = prefix == null || prefix.length() == 0 ? local : prefix + ":" + local;
            ((ElementNode) element).setAttributeNS(uri, qn, value);
        }

        public void text(Object element, String text) {
            ((ElementNode) element).appendChild(doc.createTextNode(text));
        }

        public void append(Object parent, Object child) {
            ((ElementNode) parent).appendChild((ElementNode) child);
        }
    }

    static final class AxiomTarget implements Target {
        private final OMFactory factory;

        AxiomTarget(OMFactory factory) {
            this.factory = factory;
        }

        public Object element(String uri, String prefix, String local) {
            if (uri == null || uri.length() == 0)
                return factory.createOMElement(local, null);
            return factory.createOMElement(local, factory.createOMNamespace(uri, prefix == null ? "" : prefix));
        }

        public void declare(Object element, String prefix, String uri) {
            OMElement e = (OMElement) element;
            if (prefix == null || prefix.length() == 0)
                e.declareDefaultNamespace(uri);
            else
                e.declareNamespace(uri, prefix);
        }

        public void attribute(Object element, String uri, String prefix, String local, String value) {
            OMNamespace ns = uri == null || uri.length() == 0 ? null : factory.createOMNamespace(uri, prefix);
            ((OMElement) element).addAttribute(local, value, ns);
        }

        public void text(Object element, String text) {
            factory.createOMText((OMElement) element, text);
        }

        public void append(Object parent, Object child) {
            ((OMElement) parent).addChild((OMNode) child);
        }
    }

    /** Namespace bindings in scope while encoding. */
    static final class Scope {
        final Scope parent;
        final Map<String, String> bindings = new HashMap<String, String>();

        Scope(Scope parent) {
            this.parent = parent;
        }

        String lookup(String prefix) {
            for (Scope s = this; s != null; s = s.parent) {
                String u = s.bindings.get(prefix);
                if (u != null)
                    return u;
            }
            return null;
        }

        String prefixFor(String uri) {
            for (Scope s = this; s != null; s = s.parent)
                for (Map.Entry<String, String> e : s.bindings.entrySet())
                    if (uri.equals(e.getValue()) && uri.equals(lookup(e.getKey())))
                        return e.getKey();
            return null;
        }
    }

    static final class Encoder {
        private final Target target;
        private final boolean encodeQName;
        private int generated;

        Encoder(Target target, boolean encodeQName) {
            this.target = target;
            this.encodeQName = encodeQName;
        }

        Object encodeRoot(IData data, NSRecord record) {
            if (data == null)
                return null;
            Scope scope = new Scope(null);
            addRecordBindings(scope, record);
            IDataCursor c = data.getCursor();
            try {
                for (boolean ok = c.first(); ok; ok = c.next()) {
                    String key = c.getKey();
                    if (key == null)
                        continue;
                    if (key.startsWith("@xmlns")) {
                        Object v = c.getValue();
                        scope.bindings.put(key.length() > 6 ? key.substring(7) : "", v == null ? "" : v.toString());
                    }
                }
                for (boolean ok = c.first(); ok; ok = c.next()) {
                    String key = c.getKey();
                    if (key == null || key.startsWith("@") || key.equals(BODY_KEY))
                        continue;
                    NSField field = record == null ? null : findField(record, key, false);
                    if (field == null && record != null && key.equals(record.getName()))
                        field = record;
                    if (field == null && declaresFields(record))
                        continue;
                    Object value = c.getValue();
                    if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
                        Object[] arr = (Object[]) value;
                        if (arr.length == 0)
                            return null;
                        value = arr[0];
                    }
                    return element(key, value, field, scope);
                }
                return null;
            } finally {
                c.destroy();
            }
        }

        private void addRecordBindings(Scope scope, NSRecord record) {
            if (record == null)
                return;
            IData hints = record.getHints();
            if (hints != null) {
                IDataCursor hc = hints.getCursor();
                try {
                    if (hc.first(XMLNS_HINT) && hc.getValue() instanceof IData) {
                        IDataCursor dc = ((IData) hc.getValue()).getCursor();
                        for (boolean ok = dc.first(); ok; ok = dc.next())
                            if (dc.getValue() != null)
                                scope.bindings.put(dc.getKey(), dc.getValue().toString());
                        dc.destroy();
                    }
                } finally {
                    hc.destroy();
                }
            }
        }

        private Object element(String key, Object value, NSField field, Scope outer) {
            Scope scope = new Scope(outer);
            if (field instanceof NSRecord)
                addRecordBindings(scope, (NSRecord) field);
            if (value instanceof IData)
                collectDecls((IData) value, scope);

            String[] qn = resolve(key, scope);
            Object el = target.element(qn[0], qn[1], qn[2]);
            for (Map.Entry<String, String> b : scope.bindings.entrySet())
                target.declare(el, b.getKey(), b.getValue());
            if (qn[0] != null && qn[3] != null) {
                // a namespace generated for a {uri}local name
                target.declare(el, qn[1], qn[0]);
                scope.bindings.put(qn[1], qn[0]);
            }

            if (value == null) {
                if (field == null || field.isNillable()) {
                    target.declare(el, "xsi", XSI_NS);
                    target.attribute(el, XSI_NS, "xsi", "nil", "true");
                }
                return el;
            }
            if (value instanceof IData) {
                content(el, (IData) value, field instanceof NSRecord ? (NSRecord) field : null, scope);
            } else {
                String text = toText(value);
                if (text != null)
                    target.text(el, text);
            }
            return el;
        }

        private void collectDecls(IData data, Scope scope) {
            IDataCursor c = data.getCursor();
            try {
                for (boolean ok = c.first(); ok; ok = c.next()) {
                    String key = c.getKey();
                    if (key != null && (key.equals("@xmlns") || key.startsWith("@xmlns:"))) {
                        Object v = c.getValue();
                        scope.bindings.put(key.length() > 6 ? key.substring(7) : "", v == null ? "" : v.toString());
                    }
                }
            } finally {
                c.destroy();
            }
        }

        private void content(Object el, IData data, NSRecord record, Scope scope) {
            IDataCursor c = data.getCursor();
            try {
                for (boolean ok = c.first(); ok; ok = c.next()) {
                    String key = c.getKey();
                    Object value = c.getValue();
                    if (key == null)
                        continue;
                    if (key.equals(BODY_KEY)) {
                        String text = toText(value);
                        if (text != null)
                            target.text(el, text);
                    } else if (key.startsWith("@")) {
                        if (key.equals("@xmlns") || key.startsWith("@xmlns:") || value == null)
                            continue;
                        String[] qn = resolveAttribute(key.substring(1), scope);
                        target.attribute(el, qn[0], qn[1], qn[2], toText(value));
                    } else {
                        NSField field = record == null ? null : findField(record, key, false);
                        if (field == null && declaresFields(record))
                            continue;
                        if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
                            Object[] arr = (Object[]) value;
                            for (int i = 0; i < arr.length; i++) {
                                Object item = arr[i];
                                if (item != null && item.getClass().isArray() && !(item instanceof byte[])) {
                                    // a row of a table: one element per row holding an item element per value
                                    Object rowEl = element(key, IDataFactory.create(), null, scope);
                                    Object[] row = (Object[]) item;
                                    for (int j = 0; j < row.length; j++)
                                        target.append(rowEl, element(ARRAY_WRAPPER_PREFIX + "string" + ARRAY_WRAPPER_SUFFIX, row[j], null, scope));
                                    target.append(el, rowEl);
                                } else {
                                    target.append(el, element(key, item, field, scope));
                                }
                            }
                        } else {
                            if (value == null && field != null && (field.isOptional() || !field.isNillable()))
                                continue;
                            target.append(el, element(key, value, field, scope));
                        }
                    }
                }
            } finally {
                c.destroy();
            }
        }

        /** {namespace URI, prefix, local name, generated-marker} of an element key. */
        private String[] resolve(String key, Scope scope) {
            if (key.startsWith("{")) {
                int end = key.indexOf('}');
                if (end > 0) {
                    String uri = key.substring(1, end);
                    String local = encodeName(key.substring(end + 1));
                    if (uri.length() == 0)
                        return new String[] { null, null, local, null };
                    String prefix = scope.prefixFor(uri);
                    if (prefix != null)
                        return new String[] { uri, prefix, local, null };
                    return new String[] { uri, "ns" + (++generated), local, "generated" };
                }
            }
            int colon = key.indexOf(':');
            if (colon > 0) {
                String prefix = key.substring(0, colon);
                String uri = scope.lookup(prefix);
                String local = encodeName(key.substring(colon + 1));
                if (uri != null && uri.length() > 0)
                    return new String[] { uri, prefix, local, null };
                return new String[] { null, null, local, null };
            }
            String def = scope.lookup("");
            return new String[] { def != null && def.length() > 0 ? def : null, null, encodeName(key), null };
        }

        private String[] resolveAttribute(String name, Scope scope) {
            int colon = name.indexOf(':');
            if (colon > 0) {
                String prefix = name.substring(0, colon);
                String uri = "xml".equals(prefix) ? "http://www.w3.org/XML/1998/namespace" : scope.lookup(prefix);
                if (uri != null && uri.length() > 0)
                    return new String[] { uri, prefix, name.substring(colon + 1) };
                return new String[] { null, null, name.substring(colon + 1) };
            }
            return new String[] { null, null, name };
        }

        private String encodeName(String local) {
            if (!encodeQName || local == null)
                return local;
            StringBuilder sb = null;
            for (int i = 0; i < local.length(); i++) {
                char ch = local.charAt(i);
                boolean ok = i == 0 ? (Character.isLetter(ch) || ch == '_') : (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.');
                if (ok && !(ch == '_' && local.startsWith("_x", i) && i + 6 < local.length() && local.charAt(i + 6) == '_')) {
                    if (sb != null)
                        sb.append(ch);
                    continue;
                }
                if (sb == null)
                    sb = new StringBuilder(local.substring(0, i));
                sb.append("_x").append(String.format("%04X", (int) ch)).append('_');
            }
            return sb == null ? local : sb.toString();
        }

        private static String toText(Object value) {
            if (value == null)
                return null;
            if (value instanceof byte[])
                return Base64.getEncoder().encodeToString((byte[]) value);
            return value.toString();
        }
    }

    /**
     * Whether record declares fields: data encoded by such a record holds only the keys it
     * declares; a record without fields (an open record standing for any content) takes all.
     */
    static boolean declaresFields(NSRecord record) {
        return record != null && record.getFields() != null && record.getFields().length > 0;
    }

    /**
     * The field of record named key: by exact name, else (unless exactOnly) by local name,
     * ignoring namespace prefixes.
     */
    static NSField findField(NSRecord record, String key, boolean exactOnly) {
        if (record == null || key == null)
            return null;
        NSField f = record.getFieldByName(key);
        if (f != null || exactOnly)
            return f;
        String local = localPart(key);
        NSField[] fields = record.getFields();
        for (int i = 0; fields != null && i < fields.length; i++) {
            if (fields[i] == null || fields[i].getName() == null)
                continue;
            boolean isAttr = fields[i].getName().startsWith("@");
            if (isAttr != key.startsWith("@"))
                continue;
            if (local.equals(localPart(isAttr ? fields[i].getName().substring(1) : fields[i].getName())))
                return fields[i];
        }
        return null;
    }

    static String localPart(String name) {
        if (name == null)
            return null;
        if (name.startsWith("@"))
            name = name.substring(1);
        if (name.startsWith("{")) {
            int e = name.indexOf('}');
            if (e > 0)
                name = name.substring(e + 1);
        }
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    // ------------------------------------------------------------------ decoding

    /** Element tree read from either object model. */
    static final class XElem {
        String uri;
        String prefix;
        String local;
        final List<String[]> attributes = new ArrayList<String[]>(); // {uri, prefix, local, value}
        final List<Object> children = new ArrayList<Object>(); // XElem or String

        String qname() {
            return prefix == null || prefix.length() == 0 ? local : prefix + ":" + local;
        }

        boolean isNil() {
            for (String[] a : attributes)
                if (XSI_NS.equals(a[0]) && "nil".equals(a[2]))
                    return "true".equals(a[3]) || "1".equals(a[3]);
            return false;
        }

        /** A SOAP-encoded array (SOAP-ENC:arrayType): its child elements are the items. */
        boolean isEncodedArray() {
            for (String[] a : attributes)
                if (SoapCoder.SOAP_ENCODING_URI.equals(a[0]) && "arrayType".equals(a[2]))
                    return true;
            return false;
        }

        boolean hasElements() {
            for (Object o : children)
                if (o instanceof XElem)
                    return true;
            return false;
        }

        boolean hasContentAttributes() {
            for (String[] a : attributes)
                if (!XSI_NS.equals(a[0]))
                    return true;
            return false;
        }

        String text() {
            StringBuilder sb = new StringBuilder();
            for (Object o : children)
                if (o instanceof String)
                    sb.append((String) o);
            return sb.toString();
        }
    }

    static XElem read(OMElement e) {
        XElem x = new XElem();
        x.local = e.getLocalName();
        OMNamespace ns = e.getNamespace();
        if (ns != null) {
            x.uri = ns.getNamespaceURI();
            x.prefix = ns.getPrefix();
        }
        for (Iterator<?> it = e.getAllAttributes(); it.hasNext();) {
            OMAttribute a = (OMAttribute) it.next();
            OMNamespace ans = a.getNamespace();
            x.attributes.add(new String[] { ans == null ? null : ans.getNamespaceURI(), ans == null ? null : ans.getPrefix(),
                    a.getLocalName(), a.getAttributeValue() });
        }
        for (Iterator<?> it = e.getChildren(); it.hasNext();) {
            Object c = it.next();
            if (c instanceof OMElement)
                x.children.add(read((OMElement) c));
            else if (c instanceof OMText)
                x.children.add(((OMText) c).getText());
        }
        return x;
    }

    static XElem read(org.w3c.dom.Element e) {
        XElem x = new XElem();
        x.local = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
        x.uri = e.getNamespaceURI();
        x.prefix = e.getPrefix();
        org.w3c.dom.NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            org.w3c.dom.Node a = attrs.item(i);
            String name = a.getNodeName();
            if (name == null || name.equals("xmlns") || name.startsWith("xmlns:") || XMLNS_NS.equals(a.getNamespaceURI()))
                continue;
            String local = a.getLocalName() != null ? a.getLocalName() : localPart(name);
            x.attributes.add(new String[] { a.getNamespaceURI(), a.getPrefix(), local, a.getNodeValue() });
        }
        for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof org.w3c.dom.Element)
                x.children.add(read((org.w3c.dom.Element) c));
            else if (c.getNodeType() == org.w3c.dom.Node.TEXT_NODE || c.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE)
                x.children.add(c.getNodeValue());
        }
        return x;
    }

    /** The content of the element as an IS document, without schema. */
    public static IData convertXMLToIData(OMElement element) throws Exception {
        if (element == null)
            return IDataFactory.create();
        return new Decoder(null, false, false, null).content(read(element), null, "");
    }

    /** The content of the element as an IS document, without schema. */
    public static IData convertXMLToIData(ElementNode element) throws Exception {
        if (element == null)
            return IDataFactory.create();
        return new Decoder(null, false, false, null).content(read(element), null, "");
    }

    /**
     * The content of the element as an IS document shaped by record: keys take the field
     * names, array fields always give arrays, record fields documents. A code-first provider
     * (provider and not wsdlFirst) matches elements by local name only; the 7.1x runtime keeps
     * element names as they appear in the message. Paths in stringTables that record does not
     * declare are string tables.
     */
    public static IData convertXMLToIData(OMElement element, NSRecord record, boolean provider, boolean wsdlFirst,
            boolean is71xRuntime, Vector<String> stringTables) throws Exception {
        if (element == null)
            return IDataFactory.create();
        return new Decoder(record, provider && !wsdlFirst, is71xRuntime, stringTables).content(read(element), record, "");
    }

    public static IData convertXMLToIData(ElementNode element, NSRecord record, boolean provider, boolean wsdlFirst,
            boolean is71xRuntime, Vector<String> stringTables) throws Exception {
        if (element == null)
            return IDataFactory.create();
        return new Decoder(record, provider && !wsdlFirst, is71xRuntime, stringTables).content(read(element), record, "");
    }

    static final class Decoder {
        private final boolean localNamesOnly;
        private final boolean keepMessageNames;
        private final Vector<String> stringTables;

        Decoder(NSRecord record, boolean localNamesOnly, boolean keepMessageNames, Vector<String> stringTables) {
            this.localNamesOnly = localNamesOnly;
            this.keepMessageNames = keepMessageNames;
            this.stringTables = stringTables;
        }

        IData content(XElem x, NSRecord record, String path) {
            IData out = IDataFactory.create();
            IDataCursor c = out.getCursor();
            try {
                for (String[] a : x.attributes) {
                    if (XSI_NS.equals(a[0]))
                        continue;
                    String name = a[1] == null || a[1].length() == 0 ? a[2] : a[1] + ":" + a[2];
                    NSField f = record == null ? null : findField(record, "@" + name, !localNamesOnly && a[1] != null);
                    c.insertAfter(f != null && !keepMessageNames ? f.getName() : "@" + name, a[3]);
                }
                // group child elements by key, keeping first-occurrence order
                LinkedHashMap<String, List<Object>> groups = new LinkedHashMap<String, List<Object>>();
                Map<String, NSField> groupFields = new HashMap<String, NSField>();
                for (Object o : x.children) {
                    if (!(o instanceof XElem))
                        continue;
                    XElem child = (XElem) o;
                    NSField f = record == null ? null : findField(record, child.qname(), false);
                    String key = f != null && !keepMessageNames ? f.getName() : child.qname();
                    String childPath = path.length() == 0 ? key : path + "/" + key;
                    List<Object> g = groups.get(key);
                    if (g == null) {
                        g = new ArrayList<Object>();
                        groups.put(key, g);
                        groupFields.put(key, f);
                    }
                    if (f != null && f.getDimensions() == NSField.DIM_ARRAY && child.isEncodedArray()) {
                        for (Object item : child.children)
                            if (item instanceof XElem)
                                g.add(value((XElem) item, f, childPath));
                    } else
                        g.add(value(child, f, childPath));
                }
                for (Map.Entry<String, List<Object>> e : groups.entrySet()) {
                    NSField f = groupFields.get(e.getKey());
                    List<Object> vals = e.getValue();
                    String childPath = path.length() == 0 ? e.getKey() : path + "/" + e.getKey();
                    boolean array = vals.size() > 1 || (f != null && f.getDimensions() != NSField.DIM_SCALAR)
                            || (f == null && stringTables != null && stringTables.contains(childPath));
                    c.insertAfter(e.getKey(), array ? toArray(vals) : vals.get(0));
                }
                // text content alongside attributes or elements
                String text = x.text();
                if ((x.hasElements() || x.hasContentAttributes() || record != null) && text.trim().length() > 0)
                    c.insertAfter(BODY_KEY, text);
            } finally {
                c.destroy();
            }
            return out;
        }

        private Object value(XElem x, NSField f, String path) {
            if (x.isNil())
                return null;
            boolean recordField = f instanceof NSRecord;
            if (recordField || x.hasElements() || x.hasContentAttributes()) {
                if (f != null && !recordField && !x.hasElements() && f.getType() == NSField.FIELD_STRING)
                    return x.text();
                return content(x, recordField ? (NSRecord) f : null, path);
            }
            return x.text();
        }

        private static Object toArray(List<Object> vals) {
            boolean allData = true, allString = true;
            for (Object v : vals) {
                if (v != null && !(v instanceof IData))
                    allData = false;
                if (v != null && !(v instanceof String))
                    allString = false;
            }
            if (allData)
                return vals.toArray(new IData[vals.size()]);
            if (allString)
                return vals.toArray(new String[vals.size()]);
            return vals.toArray(new Object[vals.size()]);
        }
    }
}
