package com.wm.data;

import java.io.Serializable;

/**
 * The default in-memory IData: an ordered array of key/value pairs in which keys may repeat.
 * Access is synchronized on the instance, so cursors of several threads may share one document.
 */
public class BasicData implements IData, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    /** The entries; shared with the Values views made of this document. */
    protected Store store;

    public BasicData()
    {
        // Starts with room for 8 entries; the store doubles when full.
        this(8);
    }

    public BasicData(int capacity)
    {
        store = new Store(capacity);
    }

    /** A document over the given entries: both see the same keys and values. */
    protected BasicData(Store store)
    {
        this.store = store;
    }

    public static IData create()
    {
        return new BasicData();
    }

    /** The entries of a document, to be shared by a view of it. */
    public static Store storeOf(IData data)
    {
        // A BasicData's own store is shared as is; any other IData is wrapped so that reads and
        // changes go through its cursors to the document itself.
        if (data instanceof BasicData)
            return ((BasicData) data).store;
        return new CursorStore(data);
    }

    public IDataCursor getCursor()
    {
        return new Cursor(this);
    }

    public IDataSharedCursor getSharedCursor()
    {
        // The shared cursor makes each step under the store's lock.
        return new SharedCursor(new Cursor(this));
    }

    public IDataIndexCursor getIndexCursor()
    {
        // Index, hash and tree cursors are all the same Cursor class.
        return new Cursor(this);
    }

    public IDataHashCursor getHashCursor()
    {
        return new Cursor(this);
    }

    public IDataTreeCursor getTreeCursor()
    {
        return new Cursor(this);
    }

    /** The number of entries. */
    public int size()
    {
        return store.size();
    }

    /** A shallow copy: a new document of the same class holding the same keys and values. */
    public Object clone()
    {
        try {
            BasicData d = (BasicData) super.clone();
            // Without this the clone would share its entries with the original; the values
            // themselves are not copied.
            d.store = store.copy();
            return d;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("{");
        int n = store.size();
        for (int i = 0; i < n; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(store.keyAt(i)).append('=');
            Object v = store.valueAt(i);
            // Nested arrays print their contents rather than their identity.
            if (v instanceof Object[])
                sb.append(java.util.Arrays.deepToString((Object[]) v));
            else
                sb.append(v == this ? "(this)" : String.valueOf(v));
        }
        return sb.append('}').toString();
    }

    // ----- storage primitives used by the cursors and subclasses -----

    protected String keyAt(int i) { return store.keyAt(i); }
    /**
     * Positions outside 0..size-1 read as null and writes to them do nothing; see Store.
     */
    protected Object valueAt(int i) { return store.valueAt(i); }
    protected void setKeyAt(int i, String key) { store.setKeyAt(i, key); }
    protected void setValueAt(int i, Object value) { store.setValueAt(i, value); }
    protected int insertAt(int i, String key, Object value) { return store.insertAt(i, key, value); }
    protected boolean removeAt(int i) { return store.removeAt(i); }
    protected int indexOf(String key, int from) { return store.indexOf(key, from); }
    protected int lastIndexOf(String key, int from) { return store.lastIndexOf(key, from); }
    protected void clear() { store.clear(); }

    /** The entries of a BasicData: parallel arrays of keys and values, locked on this object. */
    public static class Store implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private String[] keys;
        private Object[] values;
        private int count;

        public Store(int capacity)
        {
            // At least 1, so the doubling in insertAt always adds room.
            if (capacity < 1)
                capacity = 1;
            keys = new String[capacity];
            values = new Object[capacity];
        }

        public synchronized Store copy()
        {
            // Trimmed to the entries in use, and at least 1 for the same reason as in the
            // constructor.
            Store s = new Store(Math.max(count, 1));
            System.arraycopy(keys, 0, s.keys, 0, count);
            System.arraycopy(values, 0, s.values, 0, count);
            s.count = count;
            return s;
        }

        public synchronized int size()
        {
            return count;
        }

        public synchronized String keyAt(int i)
        {
            // An out-of-range read cannot be told apart from a stored null.
            return (i >= 0 && i < count) ? keys[i] : null;
        }

        public synchronized Object valueAt(int i)
        {
            return (i >= 0 && i < count) ? values[i] : null;
        }

        public synchronized void setKeyAt(int i, String key)
        {
            if (i >= 0 && i < count)
                keys[i] = key;
        }

        public synchronized void setValueAt(int i, Object value)
        {
            if (i >= 0 && i < count)
                values[i] = value;
        }

        /** Inserts at position i (0..count) and returns the position used. */
        public synchronized int insertAt(int i, String key, Object value)
        {
            // Out-of-range positions go to the front or the end; the returned position says which.
            if (i < 0)
                i = 0;
            if (i > count)
                i = count;
            if (count == keys.length) {
                // E.g. a full store of 8 grows to 16.
                int n = keys.length * 2;
                String[] nk = new String[n];
                Object[] nv = new Object[n];
                System.arraycopy(keys, 0, nk, 0, count);
                System.arraycopy(values, 0, nv, 0, count);
                keys = nk;
                values = nv;
            }
            // Moves entries i..count-1 one place right; nothing moves when appending.
            System.arraycopy(keys, i, keys, i + 1, count - i);
            System.arraycopy(values, i, values, i + 1, count - i);
            keys[i] = key;
            values[i] = value;
            count++;
            return i;
        }

        public synchronized boolean removeAt(int i)
        {
            if (i < 0 || i >= count)
                return false;
            System.arraycopy(keys, i + 1, keys, i, count - i - 1);
            System.arraycopy(values, i + 1, values, i, count - i - 1);
            count--;
            // Clears the freed slot so the removed key and value are no longer held.
            keys[count] = null;
            values[count] = null;
            return true;
        }

        /** The position of the first entry with the key at or after from, or -1. */
        public synchronized int indexOf(String key, int from)
        {
            // A null key matches entries whose key is null; a negative from starts at 0.
            for (int i = Math.max(from, 0); i < count; i++)
                if (key == null ? keys[i] == null : key.equals(keys[i]))
                    return i;
            return -1;
        }

        /** The position of the last entry with the key at or before from, or -1. */
        public synchronized int lastIndexOf(String key, int from)
        {
            // A from past the end starts at the last entry; a negative from finds nothing.
            for (int i = Math.min(from, count - 1); i >= 0; i--)
                if (key == null ? keys[i] == null : key.equals(keys[i]))
                    return i;
            return -1;
        }

        public synchronized void clear()
        {
            for (int i = 0; i < count; i++) {
                keys[i] = null;
                values[i] = null;
            }
            count = 0;
        }

        /** Replaces the entries with those of the copy. */
        synchronized void restore(Store copy)
        {
            // Refilled through insertAt, growing the arrays as needed, all under this store's
            // lock.
            clear();
            int n = copy.size();
            for (int i = 0; i < n; i++)
                insertAt(i, copy.keyAt(i), copy.valueAt(i));
        }
    }

    /**
     * The entries of an IData of another kind, reached through its cursors, so that a view of
     * it reads and changes the document itself.
     */
    static class CursorStore extends Store
    {
        private static final long serialVersionUID = 1L;
        /**
         * Transient: the target is not written when the store is serialized.
         */
        private final transient IData target;

        CursorStore(IData target)
        {
            // The base arrays stay unused; every call goes to the target.
            super(1);
            this.target = target;
        }

        /** A cursor on entry i, or null when there is none. */
        private IDataCursor at(int i)
        {
            // Walks i steps from the first entry, so each positional call costs O(i). The caller
            // destroys the cursor returned.
            IDataCursor c = target.getCursor();
            if (i < 0 || !c.first()) {
                c.destroy();
                return null;
            }
            for (int k = 0; k < i; k++)
                if (!c.next()) {
                    c.destroy();
                    return null;
                }
            return c;
        }

        public synchronized Store copy()
        {
            Store s = new Store(8);
            IDataCursor c = target.getCursor();
            int i = 0;
            // A snapshot in a plain Store; later changes to the target do not show in it.
            while (c.next())
                s.insertAt(i++, c.getKey(), c.getValue());
            c.destroy();
            return s;
        }

        public synchronized int size()
        {
            IDataCursor c = target.getCursor();
            // Counts by walking the whole target on every call.
            int n = 0;
            while (c.next())
                n++;
            c.destroy();
            return n;
        }

        public synchronized String keyAt(int i)
        {
            IDataCursor c = at(i);
            if (c == null)
                return null;
            String k = c.getKey();
            c.destroy();
            return k;
        }

        public synchronized Object valueAt(int i)
        {
            IDataCursor c = at(i);
            if (c == null)
                return null;
            Object v = c.getValue();
            c.destroy();
            return v;
        }

        public synchronized void setKeyAt(int i, String key)
        {
            IDataCursor c = at(i);
            if (c != null) {
                c.setKey(key);
                c.destroy();
            }
        }

        public synchronized void setValueAt(int i, Object value)
        {
            IDataCursor c = at(i);
            if (c != null) {
                c.setValue(value);
                c.destroy();
            }
        }

        public synchronized int insertAt(int i, String key, Object value)
        {
            int n = size();
            if (i < 0)
                i = 0;
            if (i > n)
                i = n;
            IDataCursor c;
            // At the front, insert before the first entry; an empty target has no first entry, so
            // insertAfter is used instead.
            if (i == 0) {
                c = target.getCursor();
                if (c.first())
                    c.insertBefore(key, value);
                else
                    c.insertAfter(key, value);
            } else {
                // Here 1 <= i <= size, so entry i-1 exists and at() returns a cursor.
                c = at(i - 1);
                c.insertAfter(key, value);
            }
            c.destroy();
            return i;
        }

        public synchronized boolean removeAt(int i)
        {
            IDataCursor c = at(i);
            if (c == null)
                return false;
            c.delete();
            c.destroy();
            return true;
        }

        public synchronized int indexOf(String key, int from)
        {
            IDataCursor c = target.getCursor();
            int i = -1;
            // finally destroys the cursor on the early return as well.
            try {
                while (c.next()) {
                    i++;
                    String k = c.getKey();
                    if (i >= from && (key == null ? k == null : key.equals(k)))
                        return i;
                }
                return -1;
            } finally {
                c.destroy();
            }
        }

        public synchronized int lastIndexOf(String key, int from)
        {
            IDataCursor c = target.getCursor();
            int i = -1, found = -1;
            while (c.next()) {
                i++;
                // Stops once past from, keeping the last match at or before it; a negative from
                // finds nothing.
                if (i > from)
                    break;
                String k = c.getKey();
                if (key == null ? k == null : key.equals(k))
                    found = i;
            }
            c.destroy();
            return found;
        }

        public synchronized void clear()
        {
            IDataCursor c = target.getCursor();
            // Deletes the first entry until none is left.
            while (c.first())
                c.delete();
            c.destroy();
        }
    }

    /** A new, empty document for insertData*; subclasses may give their own kind. */
    protected IData newData()
    {
        return new BasicData();
    }

    /** The cursor of a BasicData: an index into its entries, -1 before the first. */
    public static class Cursor implements IDataIndexCursor, IDataHashCursor, IDataTreeCursor
    {
        protected BasicData data;
        /**
         * Runs from -1 (before the first entry) to size (after a failed next()).
         */
        protected int pos = -1;
        private java.util.LinkedList<Object[]> stack;
        private int errorMode;
        private DataException lastError;

        public Cursor(BasicData data)
        {
            this.data = data;
        }

        public void setErrorMode(int mode)
        {
            errorMode = mode;
        }

        public DataException getLastError()
        {
            // Each error is handed out once; reading it clears it.
            DataException e = lastError;
            lastError = null;
            return e;
        }

        public boolean hasMoreErrors()
        {
            return lastError != null;
        }

        public void home()
        {
            pos = -1;
        }

        public String getKey()
        {
            return data.keyAt(pos);
        }

        public void setKey(String key)
        {
            data.setKeyAt(pos, key);
        }

        public Object getValue()
        {
            return data.valueAt(pos);
        }

        public void setValue(Object value)
        {
            data.setValueAt(pos, value);
        }

        public boolean delete()
        {
            // Fails without moving when the cursor is not on an entry.
            if (data.removeAt(pos)) {
                // left just before the entry that followed, so next() reaches it
                pos--;
                return true;
            }
            return false;
        }

        public void insertBefore(String key, Object value)
        {
            // Before the first entry the new one goes to the front; the cursor then sits on the
            // new entry.
            int at = pos < 0 ? 0 : pos;
            pos = data.insertAt(at, key, value);
        }

        public void insertAfter(String key, Object value)
        {
            // An unpositioned cursor also inserts at the front, not after.
            int at = pos < 0 ? 0 : pos + 1;
            pos = data.insertAt(at, key, value);
        }

        public IData insertDataBefore(String key)
        {
            // The child comes from newData so subclasses pick its kind; it is already in the
            // document, so changes made through it show there.
            IData d = data.newData();
            insertBefore(key, d);
            return d;
        }

        public IData insertDataAfter(String key)
        {
            IData d = data.newData();
            insertAfter(key, d);
            return d;
        }

        public boolean next()
        {
            int size = data.size();
            if (pos + 1 < size) {
                pos++;
                return true;
            }
            // At the end the cursor moves past the last entry, so previous() then returns to it.
            pos = size;
            return false;
        }

        public boolean next(String key)
        {
            int i = data.indexOf(key, pos + 1);
            // A miss leaves the cursor where it was, unlike next().
            if (i < 0)
                return false;
            pos = i;
            return true;
        }

        public boolean previous()
        {
            if (pos > 0) {
                pos--;
                return true;
            }
            // From the first entry it moves before the start and returns false.
            pos = -1;
            return false;
        }

        public boolean previous(String key)
        {
            // From the first entry or before the start it returns false without moving.
            if (pos <= 0)
                return false;
            int i = data.lastIndexOf(key, pos - 1);
            if (i < 0)
                return false;
            pos = i;
            return true;
        }

        public boolean first()
        {
            // An empty document leaves the position unchanged.
            if (data.size() == 0)
                return false;
            pos = 0;
            return true;
        }

        public boolean first(String key)
        {
            int i = data.indexOf(key, 0);
            if (i < 0)
                return false;
            pos = i;
            return true;
        }

        public boolean last()
        {
            int size = data.size();
            if (size == 0)
                return false;
            pos = size - 1;
            return true;
        }

        public boolean last(String key)
        {
            int i = data.lastIndexOf(key, data.size() - 1);
            if (i < 0)
                return false;
            pos = i;
            return true;
        }

        public boolean hasMoreData()
        {
            return pos + 1 < data.size();
        }

        public void destroy()
        {
            // Drops only the down()/up() path; the cursor stays usable.
            stack = null;
        }

        public IDataCursor getCursorClone()
        {
            // The clone has the same position but not the down() path, so up() on it returns
            // false.
            Cursor c = new Cursor(data);
            c.pos = pos;
            return c;
        }

        // IDataIndexCursor
        public int count()
        {
            return data.size();
        }

        public boolean seek(int index)
        {
            // Out of range, the position is left unchanged.
            if (index < 0 || index >= data.size())
                return false;
            pos = index;
            return true;
        }

        // IDataHashCursor
        public boolean seek(String key)
        {
            // Finds the first entry with the key, not the next one after the cursor.
            return first(key);
        }

        // IDataTreeCursor
        public boolean down()
        {
            Object v = getValue();
            // Only BasicData values can be entered; the document and position are saved so up()
            // returns to this entry.
            if (!(v instanceof BasicData))
                return false;
            if (stack == null)
                stack = new java.util.LinkedList<Object[]>();
            stack.push(new Object[] { data, Integer.valueOf(pos) });
            data = (BasicData) v;
            // Inside the child the cursor starts before its first entry.
            pos = -1;
            return true;
        }

        public boolean up()
        {
            if (stack == null || stack.isEmpty())
                return false;
            Object[] top = stack.pop();
            data = (BasicData) top[0];
            pos = ((Integer) top[1]).intValue();
            return true;
        }
    }

    /** A shared cursor: a cursor whose steps are each made under the document's lock. */
    public static class SharedCursor implements IDataSharedCursor
    {
        private final Cursor c;

        public SharedCursor(Cursor c)
        {
            this.c = c;
        }

        /**
         * Locks the store, the same monitor Store's own methods use, so steps that read the size
         * and then move cannot interleave with other threads.
         */
        public void home() { synchronized (c.data.store) { c.home(); } }
        public String getKey() { synchronized (c.data.store) { return c.getKey(); } }
        public void setKey(String key) { synchronized (c.data.store) { c.setKey(key); } }
        public Object getValue() { synchronized (c.data.store) { return c.getValue(); } }
        public void setValue(Object value) { synchronized (c.data.store) { c.setValue(value); } }
        public boolean delete() { synchronized (c.data.store) { return c.delete(); } }
        public void insertBefore(String key, Object value) { synchronized (c.data.store) { c.insertBefore(key, value); } }
        public void insertAfter(String key, Object value) { synchronized (c.data.store) { c.insertAfter(key, value); } }
        public IData insertDataBefore(String key) { synchronized (c.data.store) { return c.insertDataBefore(key); } }
        public IData insertDataAfter(String key) { synchronized (c.data.store) { return c.insertDataAfter(key); } }
        public boolean next() { synchronized (c.data.store) { return c.next(); } }
        public boolean next(String key) { synchronized (c.data.store) { return c.next(key); } }
        public boolean previous() { synchronized (c.data.store) { return c.previous(); } }
        public boolean previous(String key) { synchronized (c.data.store) { return c.previous(key); } }
        public boolean first() { synchronized (c.data.store) { return c.first(); } }
        public boolean first(String key) { synchronized (c.data.store) { return c.first(key); } }
        public boolean last() { synchronized (c.data.store) { return c.last(); } }
        public boolean last(String key) { synchronized (c.data.store) { return c.last(key); } }
        public boolean hasMoreData() { synchronized (c.data.store) { return c.hasMoreData(); } }
        /**
         * Needs no lock; it touches only this cursor's own state.
         */
        public void destroy() { c.destroy(); }

        public IDataSharedCursor getCursorClone()
        {
            // The clone has its own inner cursor, so the two move independently.
            return new SharedCursor((Cursor) c.getCursorClone());
        }

        public com.wm.txn.ITransaction startTXN()
        {
            Txn t = new Txn();
            // The document is copied now; changes made before this point are not undone by abort.
            t.join(c.data.store);
            return t;
        }

        Store store()
        {
            return c.data.store;
        }
    }

    /**
     * A transaction over in-memory documents: the entries of each document joined are copied when
     * it joins, abort puts the copies back and commit drops them.
     */
    static class Txn implements com.wm.txn.ITransaction
    {
        /**
         * Keyed by identity: one saved copy per document store.
         */
        private final java.util.IdentityHashMap<Store, Store> saved = new java.util.IdentityHashMap<Store, Store>();
        private boolean ended;

        synchronized void join(Store s)
        {
            // A second join keeps the first copy, so abort returns to the state at the first join.
            if (!saved.containsKey(s))
                saved.put(s, s.copy());
        }

        public synchronized void commitTXN() throws com.wm.txn.TransactionException
        {
            if (ended)
                throw new com.wm.txn.TransactionException("The transaction has ended");
            // After commit or abort any further call throws.
            ended = true;
            saved.clear();
        }

        public synchronized void abortTXN() throws com.wm.txn.TransactionException
        {
            if (ended)
                throw new com.wm.txn.TransactionException("The transaction has ended");
            ended = true;
            for (java.util.Map.Entry<Store, Store> e : saved.entrySet())
                e.getKey().restore(e.getValue());
            saved.clear();
        }

        public synchronized void joinTXN(IDataSharedCursor cursor) throws com.wm.txn.TransactionException
        {
            if (ended)
                throw new com.wm.txn.TransactionException("The transaction has ended");
            if (!(cursor instanceof SharedCursor))
                throw new com.wm.txn.TransactionException("The cursor cannot join this transaction");
            join(((SharedCursor) cursor).store());
        }
    }
}
