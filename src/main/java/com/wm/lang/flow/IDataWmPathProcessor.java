package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;

import java.lang.reflect.Array;

/**
 * Reads, writes and removes values in a pipeline (IData) by field path: each step names a key
 * of the document reached so far, optionally with an index into a list.
 */
public class IDataWmPathProcessor
{
    /** The value at the path; null when a step is not there. */
    public static Object getNode(IData data, String path)
    {
        // The path string is parsed on every call. Callers reusing a path can pass the parsed
        // items instead.
        return getNode(data, WmPathInfo.parsePath(path));
    }

    public static Object getNode(IData data, WmPathItem[] path)
    {
        if (data == null || path == null || path.length == 0)
            return null;
        Object cur = data;
        for (int i = 0; i < path.length; i++) {
            // A step past a value that is not a document yields null.
            if (!(cur instanceof IData))
                return null;
            IDataCursor c = findCursor((IData) cur, path[i]);
            if (c == null)
                return null;
            cur = c.getValue();
            c.destroy();
            // The index is applied after the key. A value that is not an array, or an index out of
            // range, gives null.
            if (path[i].hasIndex())
                cur = element(cur, path[i].getIndex());
        }
        return cur;
    }

    /** True when every step of the path is there (the value may be null). */
    public static boolean exists(IData data, WmPathItem[] path)
    {
        if (data == null || path == null || path.length == 0)
            return false;
        Object cur = data;
        for (int i = 0; i < path.length; i++) {
            if (!(cur instanceof IData))
                return false;
            IDataCursor c = findCursor((IData) cur, path[i]);
            if (c == null)
                return false;
            cur = c.getValue();
            c.destroy();
            if (path[i].hasIndex()) {
                // Unlike getNode, a key present with a null value counts as existing, but an index
                // past the end of the list does not.
                if (cur == null || !cur.getClass().isArray() || Array.getLength(cur) <= path[i].getIndex())
                    return false;
                cur = Array.get(cur, path[i].getIndex());
            }
        }
        return true;
    }

    private static Object element(Object array, int index)
    {
        if (array == null || !array.getClass().isArray() || index < 0 || index >= Array.getLength(array))
            return null;
        return Array.get(array, index);
    }

    /** A cursor on the key one step names; null when it is not there. */
    public static IDataCursor findCursor(IData data, WmPathItem item)
    {
        if (data == null || item == null)
            return null;
        IDataCursor c = data.getCursor();
        // The cursor returned is positioned on the key, and the caller must destroy it.
        if (c.first(item.getName()))
            return c;
        c.destroy();
        return null;
    }

    public static void putNode(IData data, IData value, String path)
    {
        putNode(data, (Object) value, path);
    }

    public static void putNode(IData data, String value, String path)
    {
        putNode(data, (Object) value, path);
    }

    /** Puts a value at the path, making the documents (and list slots) on the way. */
    public static void putNode(IData data, Object value, String path)
    {
        putNode(data, value, WmPathInfo.parsePath(path));
    }

    public static void putNode(IData data, Object value, WmPathItem[] path)
    {
        if (data == null || path == null || path.length == 0)
            return;
        IData cur = data;
        for (int i = 0; i < path.length - 1; i++) {
            WmPathItem it = path[i];
            IDataCursor c = cur.getCursor();
            // Every step but the last must reach a document; one is made where it is missing.
            Object v = c.first(it.getName()) ? c.getValue() : null;
            IData next;
            if (it.hasIndex()) {
                // A value that is not an IData[] at an indexed step is replaced by a new list.
                // Example: index 2 on a missing key gives a list of length 3, with only slot 2
                // holding a new document.
                IData[] arr = v instanceof IData[] ? (IData[]) v : new IData[0];
                if (arr.length <= it.getIndex()) {
                    IData[] bigger = new IData[it.getIndex() + 1];
                    System.arraycopy(arr, 0, bigger, 0, arr.length);
                    arr = bigger;
                }
                // The list is written back under the key, because it may be a new, longer array.
                if (arr[it.getIndex()] == null)
                    arr[it.getIndex()] = IDataFactory.create();
                next = arr[it.getIndex()];
                set(c, it.getName(), arr);
            } else {
                // A value in the way that is not a document is overwritten by a new one.
                if (v instanceof IData) {
                    next = (IData) v;
                } else {
                    next = IDataFactory.create();
                    set(c, it.getName(), next);
                }
            }
            c.destroy();
            cur = next;
        }
        WmPathItem last = path[path.length - 1];
        IDataCursor c = cur.getCursor();
        if (last.hasIndex()) {
            Object v = c.first(last.getName()) ? c.getValue() : null;
            Object arr = v != null && v.getClass().isArray() ? v : null;
            // The existing array's element type is kept. Otherwise the type follows the value.
            Class<?> comp = arr != null ? arr.getClass().getComponentType()
                : (value instanceof String ? String.class : value instanceof IData ? IData.class : Object.class);
            // If the value does not fit the element type, Object is used, so Array.set cannot
            // fail. Example: an IData put into slot 1 of a one-item String[] gives an Object[] of
            // length 2.
            if (value != null && !comp.isInstance(value))
                comp = Object.class;
            int len = arr == null ? 0 : Array.getLength(arr);
            // A new array is always made, of length max(len, index + 1). Example: index 3 on a
            // list of 2 gives 4 slots. Holders of the old array do not see the change.
            Object na = Array.newInstance(comp, Math.max(len, last.getIndex() + 1));
            for (int i = 0; i < len; i++)
                Array.set(na, i, Array.get(arr, i));
            Array.set(na, last.getIndex(), value);
            set(c, last.getName(), na);
        } else {
            set(c, last.getName(), value);
        }
        c.destroy();
    }

    /**
     * Sets the first entry with the key in place, else appends the key at the end, so key order is
     * kept.
     */
    private static void set(IDataCursor c, String key, Object value)
    {
        if (c.first(key))
            c.setValue(value);
        else {
            c.last();
            c.insertAfter(key, value);
        }
    }

    /** Removes the value at the path (a list slot is set to null); false when it was not there. */
    public static boolean deleteNode(IData data, WmPathItem[] path)
    {
        if (data == null || path == null || path.length == 0)
            return false;
        IData parent = data;
        if (path.length > 1) {
            // The parent is found by the path without its last step.
            WmPathItem[] head = new WmPathItem[path.length - 1];
            System.arraycopy(path, 0, head, 0, head.length);
            Object p = getNode(data, head);
            if (!(p instanceof IData))
                return false;
            parent = (IData) p;
        }
        WmPathItem last = path[path.length - 1];
        IDataCursor c = parent.getCursor();
        try {
            if (!c.first(last.getName()))
                return false;
            if (last.hasIndex()) {
                Object v = c.getValue();
                if (v == null || !v.getClass().isArray() || Array.getLength(v) <= last.getIndex())
                    return false;
                // The slot is nulled in place, so the list keeps its length and later items keep
                // their indexes.
                Array.set(v, last.getIndex(), null);
                return true;
            }
            // With duplicate keys, only the first entry is removed.
            c.delete();
            return true;
        } finally {
            // Runs on every return, so the cursor is always destroyed.
            c.destroy();
        }
    }
}
