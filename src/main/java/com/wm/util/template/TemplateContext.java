package com.wm.util.template;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.Namespace;
import com.wm.util.xform.StringDT;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The state of one rendering: where output goes, and the stack of scopes names are looked up
 * in. The innermost scope is searched first, then the enclosing ones. A scope may also carry the
 * current element of a loop ($index, $key and the value itself for %value%).
 */
class TemplateContext {

    static final class Frame {
        final IData data;
        final Object current;
        final String key;
        final int index;
        final boolean loop;

        Frame(IData data, Object current, String key, int index, boolean loop) {
            this.data = data;
            this.current = current;
            this.key = key;
            this.index = index;
            this.loop = loop;
        }
    }

    final Writer out;
    final File dir;
    final String encoding;
    final Locale locale;
    final Namespace namespace;
    final boolean filter;
    int includeDepth = 0;
    private final ArrayList frames = new ArrayList();

    TemplateContext(Writer out, IData data, File dir, String encoding, Locale locale, Namespace ns, boolean filter) {
        this.out = out;
        this.dir = dir;
        this.encoding = encoding;
        this.locale = locale;
        this.namespace = ns;
        this.filter = filter;
        push(new Frame(data, data, null, -1, false));
    }

    void push(Frame f) {
        this.frames.add(f);
    }

    void pop() {
        this.frames.remove(this.frames.size() - 1);
    }

    Frame top() {
        return (Frame) this.frames.get(this.frames.size() - 1);
    }

    /** The data of the innermost scope that has a document. */
    IData scopeData() {
        for (int i = this.frames.size() - 1; i >= 0; i--) {
            Frame f = (Frame) this.frames.get(i);
            if (f.data != null)
                return f.data;
        }
        return null;
    }

    /**
     * The value of a name: "" is the current loop element or scope, $key and $index come from
     * the innermost loop, a path a/b/c walks nested documents, and anything else is looked up
     * from the innermost scope outwards.
     */
    Object lookup(String name) {
        if (name == null || name.length() == 0)
            return top().current;
        if (name.equals("$key") || name.equals("$index")) {
            for (int i = this.frames.size() - 1; i >= 0; i--) {
                Frame f = (Frame) this.frames.get(i);
                if (f.loop)
                    return name.equals("$key") ? (Object) f.key : (Object) String.valueOf(f.index);
            }
            return null;
        }
        for (int i = this.frames.size() - 1; i >= 0; i--) {
            Frame f = (Frame) this.frames.get(i);
            if (f.data == null)
                continue;
            Object[] found = path(f.data, name);
            if (found != null)
                return found[0];
        }
        return null;
    }

    /** The value under the path, wrapped in a one-element array, or null when absent. */
    static Object[] path(IData data, String name) {
        String[] parts = name.split("/");
        Object cur = data;
        for (int i = 0; i < parts.length; i++) {
            if (!(cur instanceof IData))
                return null;
            String part = parts[i];
            int idx = -1;
            int b = part.indexOf('[');
            if (b > 0 && part.endsWith("]")) {
                try {
                    idx = Integer.parseInt(part.substring(b + 1, part.length() - 1).trim());
                } catch (NumberFormatException e) {
                    return null;
                }
                part = part.substring(0, b);
            }
            IDataCursor c = ((IData) cur).getCursor();
            boolean has = c.first(part);
            cur = has ? c.getValue() : null;
            c.destroy();
            if (!has)
                return null;
            if (idx >= 0) {
                if (cur == null || !cur.getClass().isArray() || idx >= Array.getLength(cur))
                    return null;
                cur = Array.get(cur, idx);
            }
        }
        return new Object[] { cur };
    }

    void write(String s) throws IOException {
        if (s != null)
            this.out.write(s);
    }

    /** Text of a value in the given encoding (html, xml, url, none), or filtered HTML. */
    String text(Object v, String encode) {
        String s = toText(v);
        if (s == null)
            return null;
        if (encode == null)
            encode = this.filter ? "html" : "none";
        if (encode.equalsIgnoreCase("html") || encode.equalsIgnoreCase("xml"))
            return StringDT.HTMLEncode(s);
        if (encode.equalsIgnoreCase("url")) {
            try {
                return java.net.URLEncoder.encode(s, this.encoding == null ? "UTF-8" : this.encoding);
            } catch (java.io.UnsupportedEncodingException e) {
                return s;
            }
        }
        return s;
    }

    static String toText(Object v) {
        if (v == null)
            return null;
        if (v instanceof Object[]) {
            Object[] a = (Object[]) v;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < a.length; i++) {
                if (i > 0)
                    sb.append(',');
                sb.append(toText(a[i]));
            }
            return sb.toString();
        }
        if (v instanceof char[])
            return new String((char[]) v);
        return v.toString();
    }
}
