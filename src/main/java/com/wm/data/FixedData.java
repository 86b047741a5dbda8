package com.wm.data;

/**
 * An IData with a fixed schema: its first entries are the schema's keys, in order, each with its
 * default value, and subclasses reach them by slot number (nextID hands out 0, 1, 2... as the
 * subclass's fields are initialized). Further entries may be added after the schema's; the schema
 * entries themselves are not removed (deleting one clears its value) and inserting one of their
 * keys sets its slot.
 */
public class FixedData extends BasicData
{
    private static final long serialVersionUID = 1L;

    private final int fixed;
    private transient int nextId;

    public FixedData(Object[][] schema)
    {
        super(schema == null ? 8 : schema.length + 4);
        // Null and empty rows are skipped, so slot numbers count only kept rows:
        // {{"a",1},null,{"b"}} puts a at slot 0 and b at slot 1 with a null value.
        int n = 0;
        if (schema != null)
            for (int i = 0; i < schema.length; i++)
                if (schema[i] != null && schema[i].length > 0) {
                    store.insertAt(n++, String.valueOf(schema[i][0]), schema[i].length > 1 ? schema[i][1] : null);
                }
        // Entries below this count are the schema entries; every override below uses it as the
        // boundary.
        fixed = n;
    }

    /** The rows of a followed by those of b. */
    public static Object[][] merge(Object[][] a, Object[][] b)
    {
        if (a == null)
            return b;
        if (b == null)
            return a;
        Object[][] r = new Object[a.length + b.length][];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** The next slot number. */
    protected int nextID()
    {
        // nextId is transient, so it is not saved with the object.
        return nextId++;
    }

    public Object get(int id)
    {
        // The id is a position in the entry list; below the schema count it names a schema entry.
        return valueAt(id);
    }

    public void set(int id, Object value)
    {
        setValueAt(id, value);
    }

    /** A schema key sets its slot; any other key is added after the schema's entries. */
    protected int insertAt(int i, String key, Object value)
    {
        for (int k = 0; k < fixed; k++) {
            String sk = keyAt(k);
            if (sk != null && sk.equals(key)) {
                setValueAt(k, value);
                return k;
            }
        }
        // New keys never land among the schema entries: inserting at 0 with three schema keys
        // inserts at 3.
        return super.insertAt(Math.max(i, fixed), key, value);
    }

    protected boolean removeAt(int i)
    {
        // A schema entry is never removed, only emptied, so the size does not shrink and slot
        // numbers stay valid.
        if (i >= 0 && i < fixed) {
            setValueAt(i, null);
            return true;
        }
        return super.removeAt(i);
    }

    protected void setKeyAt(int i, String key)
    {
        // Schema keys cannot be renamed; the call is ignored for them.
        if (i >= fixed)
            super.setKeyAt(i, key);
    }

    protected void clear()
    {
        for (int i = 0; i < fixed; i++)
            setValueAt(i, null);
        // Removes from the end so the positions still to go do not shift.
        while (size() > fixed)
            super.removeAt(size() - 1);
    }
}
