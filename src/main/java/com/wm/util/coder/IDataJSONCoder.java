package com.wm.util.coder;

import com.wm.data.BasicData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads and writes IData as JSON. An object becomes an IData with its members in order; an
 * array becomes a String[] when all its items are strings, an IData[] when all are objects, else
 * an Object[]; integers become Integer or Long (BigInteger when larger), other numbers Double,
 * true/false Boolean, null null. Writing does the reverse; values of other types are written as
 * their string. Malformed input raises org.codehaus.jackson.JsonParseException.
 */
public class IDataJSONCoder
{
    /** The Unicode encodings JSON may be written in, by their charset names. */
    public static enum JSON_ENCODING
    {
        /**
         * The strings are JDK charset names, given by toString to InputStreamReader and
         * OutputStreamWriter.
         */
        UTF8("UTF-8"), UTF16_BE("UTF-16BE"), UTF16_LE("UTF-16LE"), UTF32_BE("UTF-32BE"), UTF32_LE("UTF-32LE");

        private final String charset;

        JSON_ENCODING(String charset)
        {
            this.charset = charset;
        }

        public String toString()
        {
            return charset;
        }

        /** The encoding named by a charset or constant name; UTF8 for null or an unknown name. */
        public static JSON_ENCODING fromString(String s)
        {
            if (s != null) {
                String t = s.trim();
                // Matching ignores case and hyphens. For example "utf8", "UTF16_BE" and " utf-32le
                // " all match.
                for (JSON_ENCODING e : values())
                    if (e.charset.equalsIgnoreCase(t) || e.name().equalsIgnoreCase(t)
                            || e.charset.replace("-", "").equalsIgnoreCase(t.replace("-", "")))
                        return e;
            }
            // An unknown name silently gives UTF8 rather than an error.
            return UTF8;
        }
    }

    // the parser leaves the stream open: it may be the connection a request came in on
    private static final JsonFactory factory = new JsonFactory().disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

    private boolean prettyPrint;
    private JSON_ENCODING encoding = JSON_ENCODING.UTF8;
    /**
     * JSONCoder sets this so documents, and arrays of them, are read back as Values.
     */
    boolean valuesMode;

    public IDataJSONCoder()
    {
    }

    public void setPrettyPrint(boolean prettyPrint)
    {
        this.prettyPrint = prettyPrint;
    }

    public void setEncoding(JSON_ENCODING encoding)
    {
        this.encoding = encoding == null ? JSON_ENCODING.UTF8 : encoding;
    }

    public String getContentType()
    {
        return "application/json";
    }

    // ----- encoding -----

    public void encode(OutputStream os, IData data) throws IOException
    {
        // Neither the writer nor the stream is closed; both are flushed so the bytes reach os and
        // the caller still owns it.
        Writer w = new OutputStreamWriter(os, encoding.toString());
        JsonGenerator g = factory.createJsonGenerator(w);
        if (prettyPrint)
            g.useDefaultPrettyPrinter();
        // The identity map holds the documents on the current path. It stops a document that
        // contains itself from recursing without end.
        writeData(g, data, new java.util.IdentityHashMap<Object, Object>());
        g.flush();
        w.flush();
    }

    public byte[] encodeToBytes(IData data) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        encode(bos, data);
        return bos.toByteArray();
    }

    private void writeData(JsonGenerator g, IData data, Map<Object, Object> open) throws IOException
    {
        g.writeStartObject();
        // A null document, or one already on the path, is written as {}. A cycle therefore ends in
        // an empty object.
        if (data != null && !open.containsKey(data)) {
            open.put(data, data);
            IDataCursor c = data.getCursor();
            while (c.next()) {
                String k = c.getKey();
                // A null key is written as "".
                g.writeFieldName(k == null ? "" : k);
                writeValue(g, c.getValue(), open);
            }
            c.destroy();
            // The document leaves the path once written, so the same document twice side by side
            // is written in full both times.
            open.remove(data);
        }
        g.writeEndObject();
    }

    private void writeValue(JsonGenerator g, Object v, Map<Object, Object> open) throws IOException
    {
        if (v == null)
            g.writeNull();
        else if (v instanceof String)
            g.writeString((String) v);
        else if (v instanceof Boolean)
            g.writeBoolean(((Boolean) v).booleanValue());
        else if (v instanceof Integer || v instanceof Short || v instanceof Byte)
            g.writeNumber(((Number) v).intValue());
        else if (v instanceof Long)
            g.writeNumber(((Long) v).longValue());
        else if (v instanceof BigInteger)
            g.writeNumber((BigInteger) v);
        else if (v instanceof BigDecimal)
            g.writeNumber((BigDecimal) v);
        else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // NaN and Infinity are not JSON numbers, so they are written as the strings "NaN" and
            // "Infinity" and read back as String.
            if (Double.isNaN(d) || Double.isInfinite(d))
                g.writeString(v.toString());
            else
                g.writeNumber(d);
        } else if (v instanceof IData)
            writeData(g, (IData) v, open);
        else if (v instanceof IDataCodable)
            writeData(g, ((IDataCodable) v).getIData(), open);
        else if (v instanceof ValuesCodable)
            writeData(g, ((ValuesCodable) v).getValues(), open);
        else if (v instanceof IDataPortable)
            writeData(g, ((IDataPortable) v).getAsData(), open);
        else if (v instanceof Map) {
            g.writeStartObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // Keys are turned into text with String.valueOf, so a null key becomes "null".
                g.writeFieldName(String.valueOf(e.getKey()));
                writeValue(g, e.getValue(), open);
            }
            g.writeEndObject();
        } else if (v instanceof byte[])
            g.writeString(new String((byte[]) v, "UTF-8"));
        else if (v.getClass().isArray()) {
            // Reflection covers primitive arrays such as int[] as well as object arrays.
            g.writeStartArray();
            int n = Array.getLength(v);
            for (int i = 0; i < n; i++)
                writeValue(g, Array.get(v, i), open);
            g.writeEndArray();
        } else if (v instanceof Collection) {
            g.writeStartArray();
            for (Object o : (Collection<?>) v)
                writeValue(g, o, open);
            g.writeEndArray();
        } else
            g.writeString(v.toString());
    }

    // ----- decoding -----

    /** The document read; an empty stream gives an empty document, a top-level array is put under "$rootArray". */
    public IData decode(InputStream is) throws IOException
    {
        // detect needs mark and reset.
        if (!is.markSupported())
            is = new java.io.BufferedInputStream(is);
        // A charset recognised from the first bytes overrides setEncoding, which applies only when
        // nothing is recognised.
        String cs = detect(is);
        Reader r = new InputStreamReader(is, cs);
        JsonParser p = factory.createJsonParser(r);
        JsonToken t = p.nextToken();
        IData d;
        if (t == null)
            d = newData();
        else if (t == JsonToken.START_OBJECT)
            d = readObject(p);
        else if (t == JsonToken.START_ARRAY) {
            d = newData();
            IDataCursor c = d.getCursor();
            // Writing this document back gives {"$rootArray":[...]}, not the bare array.
            c.insertAfter("$rootArray", readArray(p));
            c.destroy();
        } else
            throw new JsonParseException("A JSON document must be an object or an array", p.getCurrentLocation());
        // Trailing content is rejected: "{}{}" fails, trailing whitespace does not.
        if (p.nextToken() != null)
            throw new JsonParseException("Unexpected content after the JSON document", p.getCurrentLocation());
        return d;
    }

    public IData decodeFromBytes(byte[] bytes) throws IOException
    {
        // Null bytes read as empty input, so they give an empty document.
        return decode(new ByteArrayInputStream(bytes == null ? new byte[0] : bytes));
    }

    private IData newData()
    {
        return valuesMode ? new Values() : new BasicData();
    }

    /** The charset of a stream from its first four bytes (RFC 4627), skipping a UTF-8 byte order mark. */
    private String detect(InputStream is) throws IOException
    {
        // Mark and reset leave the stream at its start, so detection consumes nothing.
        is.mark(4);
        byte[] b = new byte[4];
        int n = 0;
        // A read may return fewer bytes than asked. The loop stops at end of stream, leaving n
        // below 4 for short input.
        while (n < 4) {
            int k = is.read(b, n, 4 - n);
            if (k < 0)
                break;
            n += k;
        }
        is.reset();
        // The byte order mark is skipped so the parser never sees U+FEFF.
        if (n >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF) {
            is.skip(3);
            return "UTF-8";
        }
        if (n == 4) {
            // JSON text starts with an ASCII character, so the zeros among the first four bytes
            // show the width and order. For example, {" in UTF-16BE is 00 7B 00 22.
            if (b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] != 0)
                return "UTF-32BE";
            if (b[0] == 0 && b[1] != 0 && b[2] == 0 && b[3] != 0)
                return "UTF-16BE";
            if (b[0] != 0 && b[1] == 0 && b[2] == 0 && b[3] == 0)
                return "UTF-32LE";
            if (b[0] != 0 && b[1] == 0 && b[2] != 0 && b[3] == 0)
                return "UTF-16LE";
        }
        // This covers input shorter than four bytes and any pattern not matched above.
        return encoding == null ? "UTF-8" : encoding.toString();
    }

    private IData readObject(JsonParser p) throws IOException
    {
        IData d = newData();
        IDataCursor c = d.getCursor();
        JsonToken t;
        // A null token here means the input ended inside the object.
        while ((t = p.nextToken()) != JsonToken.END_OBJECT) {
            if (t == null)
                throw new JsonParseException("Unexpected end of JSON input", p.getCurrentLocation());
            // The parser is on the field name; the next token moves it to the value.
            String name = p.getCurrentName();
            p.nextToken();
            c.insertAfter(name, readValue(p));
        }
        c.destroy();
        return d;
    }

    private Object readValue(JsonParser p) throws IOException
    {
        JsonToken t = p.getCurrentToken();
        if (t == null)
            throw new JsonParseException("Unexpected end of JSON input", p.getCurrentLocation());
        switch (t) {
        case START_OBJECT:
            return readObject(p);
        case START_ARRAY:
            return readArray(p);
        case VALUE_STRING:
            return p.getText();
        case VALUE_NUMBER_INT:
            // Integers take the smallest type that holds them: 2147483647 gives Integer,
            // 2147483648 gives Long, and 9223372036854775808 gives BigInteger.
            switch (p.getNumberType()) {
            case INT:
                return Integer.valueOf(p.getIntValue());
            case LONG:
                return Long.valueOf(p.getLongValue());
            default:
                return p.getBigIntegerValue();
            }
        case VALUE_NUMBER_FLOAT:
            // Every number with a fraction or exponent becomes Double, so 1.0 reads back as
            // Double, not Integer.
            return Double.valueOf(p.getDoubleValue());
        case VALUE_TRUE:
            return Boolean.TRUE;
        case VALUE_FALSE:
            return Boolean.FALSE;
        case VALUE_NULL:
            return null;
        default:
            throw new JsonParseException("Unexpected token " + t, p.getCurrentLocation());
        }
    }

    private Object readArray(JsonParser p) throws IOException
    {
        ArrayList<Object> items = new ArrayList<Object>();
        JsonToken t;
        while ((t = p.nextToken()) != JsonToken.END_ARRAY) {
            if (t == null)
                throw new JsonParseException("Unexpected end of JSON input", p.getCurrentLocation());
            items.add(readValue(p));
        }
        // Nulls count against neither test, so ["a", null] gives a String[].
        boolean allStrings = true, allData = true;
        for (Object o : items) {
            if (o != null && !(o instanceof String))
                allStrings = false;
            if (o != null && !(o instanceof IData))
                allData = false;
        }
        // An empty array, or one of nulls only, gives an Object[].
        if (!items.isEmpty() && allStrings)
            return items.toArray(new String[items.size()]);
        if (!items.isEmpty() && allData)
            return valuesMode ? items.toArray(new Values[items.size()]) : items.toArray(new IData[items.size()]);
        return items.toArray(new Object[items.size()]);
    }
}
