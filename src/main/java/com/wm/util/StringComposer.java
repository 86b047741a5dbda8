package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.lang.reflect.Array;

/**
 * Text forms of documents for logs and consoles: one "key = value" line per entry, nested
 * documents and arrays indented below their key.
 */
public class StringComposer
{
    public static String toString(IData data)
    {
        StringBuilder sb = new StringBuilder();
        append(sb, data, 0, new java.util.IdentityHashMap<Object, Object>());
        return sb.toString();
    }

    private static void indent(StringBuilder sb, int depth)
    {
        for (int i = 0; i < depth; i++)
            sb.append("  ");
    }

    private static void append(StringBuilder sb, IData data, int depth, java.util.Map<Object, Object> open)
    {
        if (data == null)
            return;
        if (open.containsKey(data)) {
            indent(sb, depth);
            sb.append("(recursive reference)\n");
            return;
        }
        open.put(data, data);
        IDataCursor c = data.getCursor();
        while (c.next()) {
            indent(sb, depth);
            sb.append(c.getKey());
            value(sb, c.getValue(), depth, open);
        }
        c.destroy();
        open.remove(data);
    }

    private static void value(StringBuilder sb, Object v, int depth, java.util.Map<Object, Object> open)
    {
        if (v instanceof IData) {
            sb.append(" =\n");
            append(sb, (IData) v, depth + 1, open);
        } else if (v != null && v.getClass().isArray() && !(v instanceof byte[]) && !(v instanceof char[])) {
            int n = Array.getLength(v);
            sb.append(" = [").append(n).append("]\n");
            for (int i = 0; i < n; i++) {
                indent(sb, depth + 1);
                sb.append('[').append(i).append(']');
                value(sb, Array.get(v, i), depth + 1, open);
            }
        } else if (v instanceof char[]) {
            sb.append(" = ").append(new String((char[]) v)).append('\n');
        } else {
            sb.append(" = ").append(v).append('\n');
        }
    }
}
