package com.wm.util.coder;

import com.wm.data.BasicData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The binary form shared by IDataBinCoder and the RPC coders: a four byte magic, a version
 * byte, then one tagged value. Documents keep their class, key order and repeated keys; a
 * document met twice is written once and referred to by number after. Objects that are not
 * serializable are kept by the ReferenceManager (when there is one) and written as its key, or
 * written as their string or as null.
 */
class BinCodec
{
    static final int NULL = 0, STRING = 1, RECORD = 2, ARRAY = 3, INT = 4, LONG = 5, SHORT = 6, BYTE = 7,
        FLOAT = 8, DOUBLE = 9, BOOLEAN = 10, CHAR = 11, BIGINT = 12, BIGDEC = 13, DATE = 14, BYTES = 15,
        LIST = 16, MAP = 17, SERIAL = 18, REF = 19, IDATACODABLE = 20, VALUESCODABLE = 21, PORTABLE = 22,
        CODABLE = 23, STRINGCODABLE = 24, BACKREF = 25, NAME = 26;

    private static final AtomicLong refCounter = new AtomicLong();

    final byte[] magic;
    int version = 1;
    ReferenceManager refMgr;
    ClassLoader priorityLoader;
    ClassLoader loader;
    boolean valuesMode;
    boolean unknownAsString;

    BinCodec(String magic)
    {
        this.magic = magic.getBytes(StandardCharsets.US_ASCII);
    }

    // ----- encoding -----

    void encode(OutputStream os, Object root) throws IOException
    {
        DataOutputStream out = new DataOutputStream(os);
        out.write(magic);
        out.writeByte(version);
        new Writer(out).value(root);
        out.flush();
    }

    private class Writer
    {
        final DataOutputStream out;
        final IdentityHashMap<Object, Integer> seen = new IdentityHashMap<Object, Integer>();

        Writer(DataOutputStream out)
        {
            this.out = out;
        }

        void str(String s) throws IOException
        {
            if (s == null) {
                out.writeInt(-1);
                return;
            }
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
        }

        private boolean back(Object o) throws IOException
        {
            Integer id = seen.get(o);
            if (id != null) {
                out.writeByte(BACKREF);
                out.writeInt(id.intValue());
                return true;
            }
            seen.put(o, Integer.valueOf(seen.size()));
            return false;
        }

        void entries(IData d) throws IOException
        {
            ArrayList<Object[]> list = new ArrayList<Object[]>();
            if (d != null) {
                IDataCursor c = d.getCursor();
                while (c.next())
                    list.add(new Object[] { c.getKey(), c.getValue() });
                c.destroy();
            }
            out.writeInt(list.size());
            for (Object[] e : list) {
                str((String) e[0]);
                value(e[1]);
            }
        }

        void value(Object v) throws IOException
        {
            if (v == null) {
                out.writeByte(NULL);
            } else if (v instanceof String) {
                out.writeByte(STRING);
                str((String) v);
            } else if (v instanceof Integer) {
                out.writeByte(INT);
                out.writeInt(((Integer) v).intValue());
            } else if (v instanceof Long) {
                out.writeByte(LONG);
                out.writeLong(((Long) v).longValue());
            } else if (v instanceof Short) {
                out.writeByte(SHORT);
                out.writeShort(((Short) v).shortValue());
            } else if (v instanceof Byte) {
                out.writeByte(BYTE);
                out.writeByte(((Byte) v).byteValue());
            } else if (v instanceof Float) {
                out.writeByte(FLOAT);
                out.writeFloat(((Float) v).floatValue());
            } else if (v instanceof Double) {
                out.writeByte(DOUBLE);
                out.writeDouble(((Double) v).doubleValue());
            } else if (v instanceof Boolean) {
                out.writeByte(BOOLEAN);
                out.writeBoolean(((Boolean) v).booleanValue());
            } else if (v instanceof Character) {
                out.writeByte(CHAR);
                out.writeChar(((Character) v).charValue());
            } else if (v instanceof BigInteger) {
                out.writeByte(BIGINT);
                str(v.toString());
            } else if (v instanceof BigDecimal) {
                out.writeByte(BIGDEC);
                str(v.toString());
            } else if (v.getClass() == Date.class) {
                out.writeByte(DATE);
                out.writeLong(((Date) v).getTime());
            } else if (v instanceof Name) {
                out.writeByte(NAME);
                str(v.toString());
            } else if (v instanceof byte[]) {
                byte[] b = (byte[]) v;
                out.writeByte(BYTES);
                out.writeInt(b.length);
                out.write(b);
            } else if (v instanceof IData) {
                if (back(v))
                    return;
                out.writeByte(RECORD);
                str(v.getClass().getName());
                entries((IData) v);
            } else if (v instanceof IDataCodable) {
                if (back(v))
                    return;
                out.writeByte(IDATACODABLE);
                str(v.getClass().getName());
                entries(((IDataCodable) v).getIData());
            } else if (v instanceof ValuesCodable) {
                if (back(v))
                    return;
                out.writeByte(VALUESCODABLE);
                str(v.getClass().getName());
                entries(((ValuesCodable) v).getValues());
            } else if (v instanceof IDataPortable) {
                if (back(v))
                    return;
                out.writeByte(PORTABLE);
                str(v.getClass().getName());
                entries(((IDataPortable) v).getAsData());
            } else if (v instanceof Codable) {
                if (back(v))
                    return;
                Codable cd = (Codable) v;
                Values vals = new Values();
                String[] keys = cd.getValueKeys();
                if (keys != null)
                    for (int i = 0; i < keys.length; i++)
                        vals.put(keys[i], cd.getValue(keys[i]));
                out.writeByte(CODABLE);
                str(v.getClass().getName());
                entries(vals);
            } else if (v instanceof StringCodable) {
                out.writeByte(STRINGCODABLE);
                str(v.getClass().getName());
                str(((StringCodable) v).getValue());
            } else if (v.getClass().isArray()) {
                if (back(v))
                    return;
                out.writeByte(ARRAY);
                str(v.getClass().getName());
                int n = Array.getLength(v);
                out.writeInt(n);
                for (int i = 0; i < n; i++)
                    value(Array.get(v, i));
            } else if (v instanceof List) {
                if (back(v))
                    return;
                out.writeByte(LIST);
                str(v.getClass().getName());
                Collection<?> col = (Collection<?>) v;
                Object[] items = col.toArray();
                out.writeInt(items.length);
                for (int i = 0; i < items.length; i++)
                    value(items[i]);
            } else if (v instanceof Map) {
                if (back(v))
                    return;
                out.writeByte(MAP);
                str(v.getClass().getName());
                Object[] es = ((Map<?, ?>) v).entrySet().toArray();
                out.writeInt(es.length);
                for (int i = 0; i < es.length; i++) {
                    Map.Entry<?, ?> me = (Map.Entry<?, ?>) es[i];
                    value(me.getKey());
                    value(me.getValue());
                }
            } else {
                byte[] ser = null;
                if (v instanceof Serializable) {
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(bos);
                        oos.writeObject(v);
                        oos.close();
                        ser = bos.toByteArray();
                    } catch (IOException e) {
                        ser = null;
                    }
                }
                if (ser != null) {
                    out.writeByte(SERIAL);
                    out.writeInt(ser.length);
                    out.write(ser);
                } else if (refMgr != null && !unknownAsString) {
                    String key = "$ref:" + Long.toHexString(System.identityHashCode(v)) + ":"
                               + refCounter.incrementAndGet();
                    refMgr.put(key, v);
                    out.writeByte(REF);
                    str(key);
                } else if (unknownAsString || refMgr == null) {
                    out.writeByte(STRING);
                    str(v.toString());
                }
            }
        }
    }

    // ----- decoding -----

    /** The decoded value, or null for an empty stream. */
    Object decode(InputStream is) throws IOException
    {
        DataInputStream in = new DataInputStream(is);
        byte[] m = new byte[magic.length];
        int got = 0;
        while (got < m.length) {
            int n = in.read(m, got, m.length - got);
            if (n < 0)
                break;
            got += n;
        }
        if (got == 0)
            return null;
        if (got < m.length || !java.util.Arrays.equals(m, magic))
            throw new InvalidDatatypeException("Not a " + new String(magic, StandardCharsets.US_ASCII) + " stream");
        in.readUnsignedByte(); // version
        return new Reader(in).value();
    }

    private class Reader
    {
        final DataInputStream in;
        final ArrayList<Object> seen = new ArrayList<Object>();

        Reader(DataInputStream in)
        {
            this.in = in;
        }

        String str() throws IOException
        {
            int n = in.readInt();
            if (n < 0)
                return null;
            byte[] b = new byte[n];
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }

        Class<?> load(String name)
        {
            Class<?> c = null;
            if (priorityLoader != null)
                c = XMLCodec.load(name, priorityLoader);
            return c != null ? c : XMLCodec.load(name, loader);
        }

        IData readEntries(IData d) throws IOException
        {
            int n = in.readInt();
            IDataCursor c = d.getCursor();
            c.last();
            for (int i = 0; i < n; i++) {
                String k = str();
                c.insertAfter(k, value());
            }
            c.destroy();
            return d;
        }

        Object value() throws IOException
        {
            int tag = in.readUnsignedByte();
            switch (tag) {
            case NULL: return null;
            case STRING: return str();
            case INT: return Integer.valueOf(in.readInt());
            case LONG: return Long.valueOf(in.readLong());
            case SHORT: return Short.valueOf(in.readShort());
            case BYTE: return Byte.valueOf(in.readByte());
            case FLOAT: return Float.valueOf(in.readFloat());
            case DOUBLE: return Double.valueOf(in.readDouble());
            case BOOLEAN: return Boolean.valueOf(in.readBoolean());
            case CHAR: return Character.valueOf(in.readChar());
            case BIGINT: return new BigInteger(str());
            case BIGDEC: return new BigDecimal(str());
            case DATE: return new Date(in.readLong());
            case NAME: return Name.create(str());
            case BYTES: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            }
            case BACKREF: {
                int id = in.readInt();
                if (id < 0 || id >= seen.size())
                    throw new InvalidDatatypeException("bad back reference " + id);
                return seen.get(id);
            }
            case RECORD: {
                Class<?> c = load(str());
                Object inst = c != null && c != BasicData.class && IData.class.isAssignableFrom(c) ? XMLCodec.instantiate(c) : null;
                IData d = inst instanceof IData ? (IData) inst : (valuesMode ? new Values() : new BasicData());
                seen.add(d);
                return readEntries(d);
            }
            case IDATACODABLE: case VALUESCODABLE: case PORTABLE: case CODABLE: {
                Object owner = XMLCodec.instantiate(load(str()));
                int slot = seen.size();
                seen.add(owner);
                IData d = readEntries(tag == IDATACODABLE || tag == PORTABLE ? new BasicData() : new Values());
                if (owner instanceof IDataCodable && tag == IDATACODABLE)
                    ((IDataCodable) owner).setIData(d);
                else if (owner instanceof ValuesCodable && tag == VALUESCODABLE)
                    ((ValuesCodable) owner).setValues((Values) d);
                else if (owner instanceof IDataPortable && tag == PORTABLE)
                    ((IDataPortable) owner).setFromData(d);
                else if (owner instanceof Codable && tag == CODABLE) {
                    IDataCursor c = d.getCursor();
                    while (c.next())
                        ((Codable) owner).setValue(c.getKey(), c.getValue());
                    c.destroy();
                } else {
                    owner = d;
                    seen.set(slot, d);
                }
                return owner;
            }
            case STRINGCODABLE: {
                Object owner = XMLCodec.instantiate(load(str()));
                String s = str();
                if (owner instanceof StringCodable) {
                    ((StringCodable) owner).setValue(s);
                    return owner;
                }
                return s;
            }
            case ARRAY: {
                Class<?> ac = load(str());
                int n = in.readInt();
                Class<?> comp = ac != null && ac.isArray() ? ac.getComponentType() : Object.class;
                if (valuesMode && (comp == IData.class || comp == BasicData.class))
                    comp = Values.class;
                Object a = Array.newInstance(comp, n);
                seen.add(a);
                for (int i = 0; i < n; i++) {
                    Object v = value();
                    if (comp == Values.class && v instanceof IData && !(v instanceof Values))
                        v = Values.use((IData) v);
                    try {
                        if (v != null || !comp.isPrimitive())
                            Array.set(a, i, v);
                    } catch (IllegalArgumentException e) {
                        // an element of another type is left out
                    }
                }
                return a;
            }
            case LIST: {
                Object inst = XMLCodec.instantiate(load(str()));
                @SuppressWarnings("unchecked")
                Collection<Object> col = inst instanceof Collection ? (Collection<Object>) inst : new java.util.Vector<Object>();
                seen.add(col);
                int n = in.readInt();
                for (int i = 0; i < n; i++)
                    col.add(value());
                return col;
            }
            case MAP: {
                Object inst = XMLCodec.instantiate(load(str()));
                @SuppressWarnings("unchecked")
                Map<Object, Object> m = inst instanceof Map ? (Map<Object, Object>) inst : new java.util.Hashtable<Object, Object>();
                seen.add(m);
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    Object k = value();
                    Object v = value();
                    if (k != null && v != null || !(m instanceof java.util.Hashtable))
                        m.put(k, v);
                }
                return m;
            }
            case SERIAL: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                try {
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b)) {
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                        {
                            Class<?> c = load(desc.getName());
                            return c != null ? c : super.resolveClass(desc);
                        }
                    };
                    ois.setObjectInputFilter(SerialFilter.FILTER);
                    return ois.readObject();
                } catch (ClassNotFoundException e) {
                    return null;
                } catch (java.io.ObjectStreamException e) {
                    return null;
                }
            }
            case REF: {
                String key = str();
                return refMgr == null ? null : refMgr.get(key);
            }
            default:
                throw new InvalidDatatypeException("unknown type tag " + tag);
            }
        }
    }

}
