package com.wm.lang.ns;

/**
 * Finds and places fields in a record by field path.
 */
public class NSRecordWmPathProcessor
{
    /** The field at the path; null when a step is not there. */
    public static NSField get(NSRecord record, String path)
    {
        // The string path is parsed into steps first, so both forms of get walk a record the same
        // way.
        return get(record, WmPathInfo.parsePath(path));
    }

    /**
     * An empty or null path gives null, never the record itself.
     */
    public static NSField get(NSRecord record, WmPathItem[] path)
    {
        if (record == null || path == null || path.length == 0)
            return null;
        NSRecord r = record;
        NSField f = null;
        for (int i = 0; i < path.length; i++) {
            if (r == null)
                return null;
            f = get(r, path[i]);
            if (f == null)
                return null;
            // A field that is not a record ends the walk, and any further step returns null.
            r = f instanceof NSRecord ? (NSRecord) f : null;
        }
        return f;
    }

    /** The field of the record one step names (by name, and by type when the step has one). */
    public static NSField get(NSRecord record, WmPathItem item)
    {
        if (record == null || item == null)
            return null;
        NSField[] fs = record.getFields();
        NSField byName = null;
        for (int i = 0; i < fs.length; i++) {
            if (!item.getName().equals(fs[i].getName()))
                continue;
            // A field whose type also matches wins, and a record step accepts a record reference.
            // Failing that, the first field of the name is returned.
            if (item.getType() == WmPathItem.TYPE_UNKNOWN || item.getType() == fs[i].getType()
                    || (item.getType() == NSField.FIELD_RECORD && fs[i].getType() == NSField.FIELD_RECREF))
                return fs[i];
            if (byName == null)
                byName = fs[i];
        }
        return byName;
    }

    /**
     * Places a field at the path: the steps before the last must name records (they are made
     * when missing), the last step's field is replaced or added.
     */
    public static void put(NSRecord record, NSField node, WmPathItem[] path)
    {
        if (record == null || node == null || path == null || path.length == 0)
            return;
        NSRecord r = record;
        for (int i = 0; i < path.length - 1; i++) {
            NSField f = get(r, path[i]);
            if (!(f instanceof NSRecord)) {
                // A field of this name that is not a record stays; a new record is added beside
                // it. A negative dimension becomes 0.
                NSRecord sub = new NSRecord(record.getNamespace(), path[i].getName(), Math.max(0, path[i].getDim()));
                r.addField(sub);
                f = sub;
            }
            r = (NSRecord) f;
        }
        NSField[] fs = r.getFields();
        String last = path[path.length - 1].getName();
        // Only the first field with the last step's name is removed, whatever its type.
        for (int i = 0; i < fs.length; i++) {
            if (last.equals(fs[i].getName())) {
                r.removeField(i);
                break;
            }
        }
        // A node that already has a name keeps it, even when it differs from the last step.
        if (node.getName() == null)
            node.setName(last);
        r.addField(node);
    }
}
