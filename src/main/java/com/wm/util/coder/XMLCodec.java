package com.wm.util.coder;

import com.wm.data.BasicData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The XML form shared by XMLCoder and IDataXMLCoder. A document is a &lt;Values version="2.0"&gt;
 * element holding one element per entry, named by its name attribute:
 * <pre>
 *   value     a string (type="java.lang.Character" or "com.wm.util.Name" for those; javaclass=
 *             a StringCodable class)
 *   number    a number, type= its class
 *   boolean   true or false
 *   datetime  a java.util.Date, as yyyy-MM-dd'T'HH:mm:ss.SSSXXX
 *   bytes     a byte[] in base64
 *   null      a null value
 *   record    a nested document (javaclass= its class; also IDataCodable, ValuesCodable,
 *             IDataPortable and Codable objects, rebuilt from the nested entries)
 *   array     an array, javaclass= the array class, type= value/record/object, depth= dimensions;
 *             its elements are unnamed child elements
 *   list      a java.util.List (javaclass= its class), elements as children
 *   map       a java.util.Map (javaclass= its class), entries as named children
 *   object    any other serializable object, javaclass= its class, base64 of its serialized form;
 *             empty for an object that cannot be written (read back as null)
 *   ref       with object ids on, a second reference to a record already written (oid=)
 * </pre>
 * Text is escaped so that it reads back exactly, carriage returns and tabs included.
 */
class XMLCodec
{
    static final String ROOT = "Values";
    static final String VERSION = "2.0";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    // ----- encoding -----

    static void encode(OutputStream os, IData data, boolean indent, boolean useOIDs, String encoding)
            throws IOException
    {
        if (encoding == null)
            encoding = "UTF-8";
        Writer w = new OutputStreamWriter(os, encoding);
        Encoder e = new Encoder(w, indent, useOIDs);
        w.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n\n");
        w.write("<" + ROOT + " version=\"" + VERSION + "\">");
        e.nl();
        if (data != null)
            e.entries(data, 1);
        w.write("</" + ROOT + ">\n");
        w.flush();
    }

    private static class Encoder
    {
        private final Writer w;
        private final boolean indent;
        private final boolean useOIDs;
        private final IdentityHashMap<Object, Integer> oids = new IdentityHashMap<Object, Integer>();
        private final IdentityHashMap<Object, Object> open = new IdentityHashMap<Object, Object>();

        Encoder(Writer w, boolean indent, boolean useOIDs)
        {
            this.w = w;
            this.indent = indent;
            this.useOIDs = useOIDs;
        }

        void nl() throws IOException
        {
            w.write('\n');
        }

        void pad(int depth) throws IOException
        {
            if (indent)
                for (int i = 0; i < depth; i++)
                    w.write("  ");
        }

        void entries(IData data, int depth) throws IOException
        {
            IDataCursor c = data.getCursor();
            try {
                while (c.next())
                    element(c.getKey(), c.getValue(), depth, true);
            } finally {
                c.destroy();
            }
        }

        private void start(String tag, String name, boolean named, String[] attrs, int depth) throws IOException
        {
            pad(depth);
            w.write('<');
            w.write(tag);
            if (named && name != null) {
                w.write(" name=\"");
                w.write(escape(name, true));
                w.write('"');
            }
            if (attrs != null)
                for (int i = 0; i + 1 < attrs.length; i += 2)
                    if (attrs[i + 1] != null) {
                        w.write(' ');
                        w.write(attrs[i]);
                        w.write("=\"");
                        w.write(escape(attrs[i + 1], true));
                        w.write('"');
                    }
        }

        private void leaf(String tag, String name, boolean named, String[] attrs, String text, int depth)
                throws IOException
        {
            start(tag, name, named, attrs, depth);
            if (text == null) {
                w.write("/>");
            } else {
                w.write('>');
                w.write(escape(text, false));
                w.write("</");
                w.write(tag);
                w.write('>');
            }
            nl();
        }

        private void end(String tag, int depth) throws IOException
        {
            pad(depth);
            w.write("</");
            w.write(tag);
            w.write('>');
            nl();
        }

        void element(String name, Object v, int depth, boolean named) throws IOException
        {
            if (v == null) {
                leaf("null", name, named, null, null, depth);
            } else if (v instanceof String) {
                leaf("value", name, named, null, (String) v, depth);
            } else if (v instanceof Character) {
                leaf("value", name, named, new String[] { "type", "java.lang.Character" }, v.toString(), depth);
            } else if (v instanceof Name) {
                leaf("value", name, named, new String[] { "type", "com.wm.util.Name" }, v.toString(), depth);
            } else if (v instanceof Boolean) {
                leaf("boolean", name, named, null, v.toString(), depth);
            } else if (isPlainNumber(v)) {
                leaf("number", name, named, new String[] { "type", v.getClass().getName() }, v.toString(), depth);
            } else if (v.getClass() == Date.class) {
                leaf("datetime", name, named, new String[] { "type", "java.util.Date" },
                     new SimpleDateFormat(DATE_FORMAT).format((Date) v), depth);
            } else if (v instanceof byte[]) {
                leaf("bytes", name, named, null, Base64.getEncoder().encodeToString((byte[]) v), depth);
            } else if (v instanceof IData) {
                record(name, named, v, (IData) v, depth);
            } else if (v instanceof IDataCodable) {
                record(name, named, v, ((IDataCodable) v).getIData(), depth);
            } else if (v instanceof ValuesCodable) {
                record(name, named, v, ((ValuesCodable) v).getValues(), depth);
            } else if (v instanceof IDataPortable) {
                record(name, named, v, ((IDataPortable) v).getAsData(), depth);
            } else if (v instanceof Codable) {
                Codable cd = (Codable) v;
                Values vals = new Values();
                String[] keys = cd.getValueKeys();
                if (keys != null)
                    for (int i = 0; i < keys.length; i++)
                        vals.put(keys[i], cd.getValue(keys[i]));
                record(name, named, v, vals, depth);
            } else if (v instanceof StringCodable) {
                leaf("value", name, named, new String[] { "javaclass", v.getClass().getName() },
                     ((StringCodable) v).getValue(), depth);
            } else if (v.getClass().isArray()) {
                array(name, named, v, depth);
            } else if (v instanceof List) {
                if (open.containsKey(v)) {
                    leaf("null", name, named, null, null, depth);
                    return;
                }
                open.put(v, v);
                start("list", name, named, new String[] { "javaclass", v.getClass().getName() }, depth);
                w.write('>');
                nl();
                for (Object o : (Collection<?>) v)
                    element(null, o, depth + 1, false);
                end("list", depth);
                open.remove(v);
            } else if (v instanceof Map) {
                if (open.containsKey(v)) {
                    leaf("null", name, named, null, null, depth);
                    return;
                }
                open.put(v, v);
                start("map", name, named, new String[] { "javaclass", v.getClass().getName() }, depth);
                w.write('>');
                nl();
                for (Map.Entry<?, ?> me : ((Map<?, ?>) v).entrySet())
                    element(String.valueOf(me.getKey()), me.getValue(), depth + 1, true);
                end("map", depth);
                open.remove(v);
            } else if (v instanceof Serializable) {
                String data;
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(bos);
                    oos.writeObject(v);
                    oos.close();
                    data = Base64.getEncoder().encodeToString(bos.toByteArray());
                } catch (IOException e) {
                    data = null;
                }
                leaf("object", name, named, new String[] { "javaclass", v.getClass().getName(),
                     "encoding", data == null ? null : "base64" }, data, depth);
            } else {
                leaf("object", name, named, new String[] { "javaclass", v.getClass().getName() }, null, depth);
            }
        }

        private void record(String name, boolean named, Object owner, IData data, int depth) throws IOException
        {
            if (useOIDs) {
                Integer id = oids.get(owner);
                if (id != null) {
                    leaf("ref", name, named, new String[] { "oid", id.toString() }, null, depth);
                    return;
                }
                id = Integer.valueOf(oids.size() + 1);
                oids.put(owner, id);
                start("record", name, named, new String[] { "javaclass", owner.getClass().getName(),
                      "oid", id.toString() }, depth);
            } else {
                if (open.containsKey(owner)) {
                    leaf("null", name, named, null, null, depth);
                    return;
                }
                start("record", name, named, new String[] { "javaclass", owner.getClass().getName() }, depth);
            }
            open.put(owner, owner);
            w.write('>');
            nl();
            if (data != null)
                entries(data, depth + 1);
            end("record", depth);
            open.remove(owner);
        }

        private void array(String name, boolean named, Object a, int depth) throws IOException
        {
            Class<?> cls = a.getClass();
            int dims = 0;
            Class<?> base = cls;
            while (base.isArray()) {
                base = base.getComponentType();
                dims++;
            }
            String type = String.class.equals(base) ? "value"
                        : IData.class.isAssignableFrom(base) ? "record" : "object";
            start("array", name, named, new String[] { "type", type, "depth", String.valueOf(dims),
                  "javaclass", cls.getName() }, depth);
            w.write('>');
            nl();
            int n = Array.getLength(a);
            for (int i = 0; i < n; i++)
                element(null, Array.get(a, i), depth + 1, false);
            end("array", depth);
        }
    }

    static boolean isPlainNumber(Object v)
    {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte
            || v instanceof Float || v instanceof Double || v instanceof BigInteger || v instanceof BigDecimal;
    }

    static String escape(String s, boolean attr)
    {
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            String rep = null;
            switch (ch) {
            case '&': rep = "&amp;"; break;
            case '<': rep = "&lt;"; break;
            case '>': rep = "&gt;"; break;
            case '"': rep = attr ? "&quot;" : null; break;
            case '\r': rep = "&#13;"; break;
            case '\n': rep = attr ? "&#10;" : null; break;
            case '\t': rep = attr ? "&#9;" : null; break;
            default:
                if ((ch < 0x20) || ch == 0xFFFE || ch == 0xFFFF)
                    rep = "\uFFFD";
            }
            if (rep != null) {
                if (sb == null) {
                    sb = new StringBuilder(s.length() + 16);
                    sb.append(s, 0, i);
                }
                sb.append(rep);
            } else if (sb != null)
                sb.append(ch);
        }
        return sb == null ? s : sb.toString();
    }

    // ----- decoding -----

    /**
     * Reads a document. Records with no usable javaclass become Values when valuesMode is set,
     * else the default IData.
     */
    static IData decode(InputStream is, boolean valuesMode, ClassLoader loader) throws IOException
    {
        Decoder d = new Decoder(valuesMode, loader);
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setNamespaceAware(false);
            f.setValidating(false);
            try {
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
                // the parser does not know the feature
            }
            SAXParser p = f.newSAXParser();
            p.parse(is, d);
        } catch (SAXException e) {
            IOException ioe = new IOException("Invalid XML document: " + e.getMessage());
            ioe.initCause(e);
            throw ioe;
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException(e.toString());
        }
        if (d.root == null)
            return valuesMode ? new Values() : new BasicData();
        return d.root;
    }

    static Class<?> load(String name, ClassLoader loader)
    {
        if (name == null || name.length() == 0)
            return null;
        try {
            if (loader != null)
                return Class.forName(name, false, loader);
        } catch (Throwable t) {
            // try the others
        }
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl != null)
                return Class.forName(name, false, cl);
        } catch (Throwable t) {
            // try our own
        }
        try {
            return Class.forName(name, false, XMLCodec.class.getClassLoader());
        } catch (Throwable t) {
            return null;
        }
    }

    static Object instantiate(Class<?> c)
    {
        if (c == null)
            return null;
        try {
            java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (Throwable t) {
            return null;
        }
    }

    /** One open container element. */
    private static class Frame
    {
        String tag;
        String name;
        Attributes attrs;
        // record
        IData data;
        IDataCursor cursor;
        Object owner;       // the codable object a record is rebuilt into, or null
        String oid;
        // array, list and map
        List<Object> items;
        List<String> names;
        StringBuilder text;
    }

    private static class Decoder extends DefaultHandler
    {
        final boolean valuesMode;
        final ClassLoader loader;
        final ArrayList<Frame> stack = new ArrayList<Frame>();
        final Map<String, Object> byOid = new java.util.HashMap<String, Object>();
        IData root;

        Decoder(boolean valuesMode, ClassLoader loader)
        {
            this.valuesMode = valuesMode;
            this.loader = loader;
        }

        IData newData()
        {
            return valuesMode ? new Values() : new BasicData();
        }

        private Frame top()
        {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }

        public void startElement(String uri, String local, String qName, Attributes atts)
        {
            Frame f = new Frame();
            f.tag = qName;
            f.name = atts.getValue("name");
            f.attrs = new org.xml.sax.helpers.AttributesImpl(atts);
            if (stack.isEmpty()) {
                // the document element
                f.data = newData();
                f.cursor = f.data.getCursor();
                f.tag = "record";
                root = f.data;
            } else if (qName.equals("record")) {
                Class<?> c = load(atts.getValue("javaclass"), loader);
                Object inst = null;
                // the default IData reads back as this coder's own kind of document
                if (c != null && c != BasicData.class && IData.class.isAssignableFrom(c))
                    inst = instantiate(c);
                if (inst instanceof IData) {
                    f.data = (IData) inst;
                } else {
                    f.data = newData();
                    if (c != null && (IDataCodable.class.isAssignableFrom(c) || ValuesCodable.class.isAssignableFrom(c)
                            || IDataPortable.class.isAssignableFrom(c) || Codable.class.isAssignableFrom(c))) {
                        f.owner = instantiate(c);
                        if (ValuesCodable.class.isAssignableFrom(c) || Codable.class.isAssignableFrom(c))
                            f.data = new Values();
                    }
                }
                f.cursor = f.data.getCursor();
                f.oid = atts.getValue("oid");
                if (f.oid != null)
                    byOid.put(f.oid, f.owner != null ? f.owner : f.data);
            } else if (qName.equals("array") || qName.equals("list") || qName.equals("map")) {
                f.items = new ArrayList<Object>();
                f.names = new ArrayList<String>();
            } else {
                f.text = new StringBuilder();
            }
            stack.add(f);
        }

        public void characters(char[] ch, int start, int length)
        {
            Frame f = top();
            if (f != null && f.text != null)
                f.text.append(ch, start, length);
        }

        public void endElement(String uri, String local, String qName) throws SAXException
        {
            Frame f = stack.remove(stack.size() - 1);
            Object value;
            if (f.cursor != null) {
                f.cursor.destroy();
                value = f.data;
                if (f.owner != null)
                    value = rebuild(f.owner, f.data);
                if (stack.isEmpty())
                    return;
            } else if (f.items != null) {
                value = collection(f);
            } else {
                value = leaf(f);
            }
            Frame parent = top();
            if (parent == null)
                return;
            if (parent.cursor != null) {
                parent.cursor.last();
                parent.cursor.insertAfter(f.name, value);
            } else if (parent.items != null) {
                parent.items.add(value);
                parent.names.add(f.name);
            }
        }

        private Object rebuild(Object owner, IData data)
        {
            if (owner instanceof IDataCodable)
                ((IDataCodable) owner).setIData(data);
            else if (owner instanceof ValuesCodable)
                ((ValuesCodable) owner).setValues(Values.use(data));
            else if (owner instanceof IDataPortable)
                ((IDataPortable) owner).setFromData(data);
            else if (owner instanceof Codable) {
                IDataCursor c = data.getCursor();
                while (c.next())
                    ((Codable) owner).setValue(c.getKey(), c.getValue());
                c.destroy();
            }
            return owner;
        }

        private Object collection(Frame f) throws SAXException
        {
            String jc = f.attrs.getValue("javaclass");
            if (f.tag.equals("array")) {
                Class<?> ac = load(jc, loader);
                Class<?> comp = ac != null && ac.isArray() ? ac.getComponentType() : null;
                if (valuesMode && (comp == IData.class || comp == BasicData.class))
                    comp = Values.class;
                if (comp == null) {
                    String type = f.attrs.getValue("type");
                    int depth = 1;
                    try {
                        depth = Integer.parseInt(String.valueOf(f.attrs.getValue("depth")));
                    } catch (NumberFormatException e) {
                        depth = 1;
                    }
                    Class<?> base = "value".equals(type) ? String.class
                                  : "record".equals(type) ? (valuesMode ? Values.class : IData.class) : Object.class;
                    comp = base;
                    for (int i = 1; i < depth; i++)
                        comp = Array.newInstance(comp, 0).getClass();
                }
                int n = f.items.size();
                Object a = Array.newInstance(comp, n);
                for (int i = 0; i < n; i++) {
                    Object v = f.items.get(i);
                    try {
                        if (comp.isPrimitive()) {
                            if (v != null)
                                Array.set(a, i, v);
                        } else if (v == null || comp.isInstance(v)) {
                            Array.set(a, i, v);
                        } else if (comp == Values.class && v instanceof IData) {
                            Array.set(a, i, Values.use((IData) v));
                        }
                    } catch (IllegalArgumentException e) {
                        // an element of another type is left out
                    }
                }
                return a;
            }
            Class<?> c = load(jc, loader);
            Object inst = instantiate(c);
            if (f.tag.equals("list")) {
                @SuppressWarnings("unchecked")
                Collection<Object> col = inst instanceof Collection ? (Collection<Object>) inst : new java.util.Vector<Object>();
                col.addAll(f.items);
                return col;
            }
            @SuppressWarnings("unchecked")
            Map<Object, Object> m = inst instanceof Map ? (Map<Object, Object>) inst : new java.util.Hashtable<Object, Object>();
            for (int i = 0; i < f.items.size(); i++) {
                Object v = f.items.get(i);
                String k = f.names.get(i);
                if (k != null && v != null)
                    m.put(k, v);
                else if (k != null && !(m instanceof java.util.Hashtable))
                    m.put(k, null);
            }
            return m;
        }

        private Object leaf(Frame f) throws SAXException
        {
            String t = f.text.toString();
            String tag = f.tag;
            if (tag.equals("value")) {
                String jc = f.attrs.getValue("javaclass");
                if (jc != null) {
                    Object o = instantiate(load(jc, loader));
                    if (o instanceof StringCodable) {
                        ((StringCodable) o).setValue(t);
                        return o;
                    }
                }
                String type = f.attrs.getValue("type");
                if ("java.lang.Character".equals(type))
                    return t.length() > 0 ? Character.valueOf(t.charAt(0)) : null;
                if ("com.wm.util.Name".equals(type))
                    return Name.create(t);
                return t;
            }
            if (tag.equals("null"))
                return null;
            if (tag.equals("boolean"))
                return Boolean.valueOf(t.trim());
            if (tag.equals("number"))
                return number(f.attrs.getValue("type"), t.trim());
            if (tag.equals("datetime")) {
                try {
                    return new SimpleDateFormat(DATE_FORMAT).parse(t.trim());
                } catch (ParseException e) {
                    try {
                        return new Date(Long.parseLong(t.trim()));
                    } catch (NumberFormatException e2) {
                        return null;
                    }
                }
            }
            if (tag.equals("bytes"))
                return Base64.getMimeDecoder().decode(t.trim());
            if (tag.equals("ref"))
                return byOid.get(f.attrs.getValue("oid"));
            if (tag.equals("object")) {
                String s = t.trim();
                if (s.length() == 0)
                    return null;
                try {
                    byte[] b = Base64.getMimeDecoder().decode(s);
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b)) {
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                        {
                            Class<?> c = load(desc.getName(), loader);
                            return c != null ? c : super.resolveClass(desc);
                        }
                    };
                    ois.setObjectInputFilter(SerialFilter.FILTER);
                    return ois.readObject();
                } catch (Exception e) {
                    return null;
                }
            }
            // an element of an unknown kind is read as its text
            return t;
        }

        private Object number(String type, String t)
        {
            try {
                if (type == null || type.equals("java.lang.String"))
                    return t;
                if (type.equals("java.lang.Integer"))
                    return Integer.valueOf(t);
                if (type.equals("java.lang.Long"))
                    return Long.valueOf(t);
                if (type.equals("java.lang.Double"))
                    return Double.valueOf(t);
                if (type.equals("java.lang.Float"))
                    return Float.valueOf(t);
                if (type.equals("java.lang.Short"))
                    return Short.valueOf(t);
                if (type.equals("java.lang.Byte"))
                    return Byte.valueOf(t);
                if (type.equals("java.math.BigInteger"))
                    return new BigInteger(t);
                if (type.equals("java.math.BigDecimal"))
                    return new BigDecimal(t);
                Class<?> c = load(type, loader);
                if (c != null)
                    return c.getConstructor(String.class).newInstance(t);
            } catch (Exception e) {
                // fall through
            }
            return t;
        }
    }
}
