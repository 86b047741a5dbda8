package com.wm.app.repov4;

import com.wm.app.repov4.server.IRemoteRepoServer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * A session with a repository server. Each directory node of the server's tree holds "dirs"
 * (subdirectory nodes by name), "entries" (values by name) and "versions" (the earlier values
 * of updated entries, oldest first). Changes apply to the tree at once; the session notes what
 * each change replaced, so rollback can put it back, and commit saves the tree.
 */
public class RepoSession implements IRepository {

    static final String DIRS = "dirs";
    static final String ENTRIES = "entries";
    static final String VERSIONS = "versions";
    /**
     * An update keeps at most this many earlier values. With five already kept, the sixth update
     * drops the oldest.
     */
    static final int MAX_VERSIONS = 5;

    /**
     * Marks a key that is absent. It differs from a stored null, so rollback can tell a removal
     * from putting back a null.
     */
    private static final Object MISSING = new Object();

    private final IRemoteRepoServer server;
    /**
     * Undo notes in the order they were made, each {container, key, value before}.
     */
    private final List<Object[]> undo = new ArrayList<Object[]>();
    private boolean loggedOff;

    RepoSession(IRemoteRepoServer server) {
        this.server = server;
    }

    Object lock() {
        return server.getLock();
    }

    /**
     * Every operation calls this first. After logoff or a server shutdown, the session only throws
     * RepositoryConnFailedException.
     */
    void check() throws RepositoryException {
        if (loggedOff)
            throw new RepositoryConnFailedException("The repository session has ended");
        if (!server.isOpen())
            throw new RepositoryConnFailedException("The repository server is shut down");
    }

    public IRepoDirectory getRootDirectory() throws RepositoryException {
        check();
        return new Dir(this, "", server.getRoot());
    }

    public void commit() throws RepositoryException {
        check();
        // The save writes the whole shared tree, including changes that other sessions have not
        // committed.
        synchronized (lock()) {
            server.save();
            undo.clear();
        }
    }

    public void rollback() throws RepositoryException {
        check();
        synchronized (lock()) {
            // Replayed newest first, so a key changed several times ends with the value it had
            // before the first change. Example: put a=1 then a=2 over a missing a notes MISSING
            // and then 1; the replay puts 1 back, then removes a.
            for (int i = undo.size() - 1; i >= 0; i--) {
                Object[] u = undo.get(i);
                IData container = (IData) u[0];
                String key = (String) u[1];
                IDataCursor c = container.getCursor();
                if (u[2] == MISSING)
                    IDataUtil.remove(c, key);
                else
                    IDataUtil.put(c, key, u[2]);
                c.destroy();
            }
            undo.clear();
        }
    }

    public void logoff() throws RepositoryException {
        if (loggedOff)
            return;
        // On a shut-down server rollback would throw, so the changes are left in the tree and the
        // session just ends.
        if (server.isOpen())
            rollback();
        loggedOff = true;
    }

    /** Sets key in the container, noting the value it had for rollback. */
    void set(IData container, String key, Object value) {
        IDataCursor c = container.getCursor();
        Object old = c.first(key) ? c.getValue() : MISSING;
        undo.add(new Object[] { container, key, old });
        if (value == MISSING)
            IDataUtil.remove(c, key);
        else
            IDataUtil.put(c, key, value);
        c.destroy();
    }

    /**
     * Passing MISSING removes the key and still notes the old value.
     */
    void unset(IData container, String key) {
        set(container, key, MISSING);
    }

    /**
     * Creates the named part the first time it is used. That creation is not noted, so rollback
     * leaves an empty part behind.
     */
    static IData part(IData node, String name) {
        IDataCursor c = node.getCursor();
        IData d = IDataUtil.getIData(c, name);
        if (d == null) {
            d = IDataFactory.create();
            IDataUtil.put(c, name, d);
        }
        c.destroy();
        return d;
    }

    /**
     * Returns MISSING when the key is absent; a stored null comes back as null.
     */
    static Object lookup(IData container, String key) {
        IDataCursor c = container.getCursor();
        Object v = c.first(key) ? c.getValue() : MISSING;
        c.destroy();
        return v;
    }

    static boolean has(IData container, String key) {
        return lookup(container, key) != MISSING;
    }

    static List<String> keysOf(IData container) {
        List<String> l = new ArrayList<String>();
        IDataCursor c = container.getCursor();
        while (c.next())
            l.add(c.getKey());
        c.destroy();
        return l;
    }

    /** A directory handle of this session. */
    static class Dir implements IRepoDirectory {

        private final RepoSession session;
        private final String name;
        private final IData node;

        Dir(RepoSession session, String name, IData node) {
            this.session = session;
            this.name = name;
            this.node = node;
        }

        public String getName() {
            return name;
        }

        public boolean containsKey(String key) throws RepositoryException {
            session.check();
            synchronized (session.lock()) {
                // Entries and subdirectories share one set of names, so a name counts when either
                // part holds it.
                return has(part(node, ENTRIES), key) || has(part(node, DIRS), key);
            }
        }

        public IRepoDirectory createDirectory(String dirName) throws RepositoryException {
            session.check();
            // "/" separates path elements, so it cannot appear in a single name.
            if (dirName == null || dirName.length() == 0 || dirName.indexOf('/') >= 0)
                throw new RepositoryException("Invalid directory name: " + dirName);
            synchronized (session.lock()) {
                if (has(part(node, ENTRIES), dirName) || has(part(node, DIRS), dirName))
                    throw new RepositoryException("Directory or entry " + dirName + " already exists in " + name);
                IData child = IDataFactory.create();
                // The new child is noted like any change, so rollback removes it together with
                // everything created inside it.
                session.set(part(node, DIRS), dirName, child);
                return new Dir(session, dirName, child);
            }
        }

        public IRepoDirectory createDirectories(String path) throws RepositoryException {
            session.check();
            Dir d = this;
            // Empty elements from leading, trailing or doubled slashes are skipped. "a//b/" makes
            // a and then b, and "" returns this directory.
            for (String p : path.split("/")) {
                if (p.length() == 0)
                    continue;
                // The lookup and the creation run in one hold of the lock, so two sessions cannot
                // both create p. createDirectory takes the same monitor again, which Java allows.
                synchronized (session.lock()) {
                    Object child = lookup(part(d.node, DIRS), p);
                    // A name held by an entry is not in the dirs part, so createDirectory is
                    // called and fails on that name.
                    d = child instanceof IData ? new Dir(session, p, (IData) child) : (Dir) d.createDirectory(p);
                }
            }
            return d;
        }

        public IRepoDirectory getDirectory(String path) throws RepositoryException {
            session.check();
            Dir d = this;
            synchronized (session.lock()) {
                for (String p : path.split("/")) {
                    if (p.length() == 0)
                        continue;
                    Object child = lookup(part(d.node, DIRS), p);
                    if (!(child instanceof IData))
                        throw new RepositoryNoEntryException("No directory " + path + " in " + name);
                    d = new Dir(session, p, (IData) child);
                }
            }
            return d;
        }

        public Object get(String key) throws RepositoryException {
            session.check();
            synchronized (session.lock()) {
                Object v = lookup(part(node, ENTRIES), key);
                if (v == MISSING)
                    throw new RepositoryNoEntryException("No entry " + key + " in " + name);
                return v;
            }
        }

        public void put(String key, Object value) throws RepositoryException {
            session.check();
            synchronized (session.lock()) {
                // A subdirectory name cannot become an entry. Unlike update, put keeps no earlier
                // version.
                if (has(part(node, DIRS), key))
                    throw new RepositoryException(key + " is a directory in " + name);
                session.set(part(node, ENTRIES), key, value);
            }
        }

        public void insert(String key, Object value) throws RepositoryException {
            session.check();
            synchronized (session.lock()) {
                if (has(part(node, ENTRIES), key) || has(part(node, DIRS), key))
                    throw new RepositoryException("Entry " + key + " already exists in " + name);
                session.set(part(node, ENTRIES), key, value);
            }
        }

        public void update(String key, Object value) throws RepositoryException {
            session.check();
            synchronized (session.lock()) {
                IData entries = part(node, ENTRIES);
                Object old = lookup(entries, key);
                if (old == MISSING)
                    throw new RepositoryNoEntryException("No entry " + key + " in " + name);
                // Earlier values are kept oldest first and trimmed from the front. Example:
                // versions [v1..v5] plus old value v6 gives [v2..v6].
                IData versions = part(node, VERSIONS);
                Object prev = lookup(versions, key);
                List<Object> list = new ArrayList<Object>();
                if (prev instanceof Object[])
                    for (Object o : (Object[]) prev)
                        list.add(o);
                list.add(old);
                while (list.size() > MAX_VERSIONS)
                    list.remove(0);
                // A new array is stored, not the old one changed, so the undo note still holds the
                // previous list intact.
                session.set(versions, key, list.toArray());
                session.set(entries, key, value);
            }
        }

        public void delete(String key) throws RepositoryException {
            session.check();
            synchronized (session.lock()) {
                if (!has(part(node, ENTRIES), key) && !has(part(node, DIRS), key))
                    throw new RepositoryNoEntryException("No entry " + key + " in " + name);
                // remove takes the same monitor again and clears the name from entries, versions
                // and dirs.
                remove(key);
            }
        }

        /**
         * Returns null for an absent name, for a removed subdirectory, and for a removed entry
         * whose value was null.
         */
        public Object remove(String key) throws RepositoryException {
            session.check();
            synchronized (session.lock()) {
                IData entries = part(node, ENTRIES);
                Object v = lookup(entries, key);
                if (v != MISSING)
                    session.unset(entries, key);
                IData versions = part(node, VERSIONS);
                if (has(versions, key))
                    session.unset(versions, key);
                IData dirs = part(node, DIRS);
                if (has(dirs, key))
                    session.unset(dirs, key);
                return v == MISSING ? null : v;
            }
        }

        public void deleteOldestVersion(String key) throws RepositoryException {
            session.check();
            synchronized (session.lock()) {
                IData versions = part(node, VERSIONS);
                Object prev = lookup(versions, key);
                // With no versions, or a value that is not an array, nothing changes and nothing
                // is noted.
                if (!(prev instanceof Object[]) || ((Object[]) prev).length == 0)
                    return;
                Object[] old = (Object[]) prev;
                // Drops the first, oldest element. Example: [v1, v2, v3] becomes [v2, v3].
                Object[] rest = new Object[old.length - 1];
                System.arraycopy(old, 1, rest, 0, rest.length);
                // Removing the last version removes the key instead of leaving an empty array.
                if (rest.length == 0)
                    session.unset(versions, key);
                else
                    session.set(versions, key, rest);
            }
        }

        public String[] getAllEntryKeys() throws RepositoryException {
            session.check();
            synchronized (session.lock()) {
                List<String> l = keysOf(part(node, ENTRIES));
                return l.toArray(new String[l.size()]);
            }
        }

        public Object[] getAllEntryElements() throws RepositoryException {
            session.check();
            synchronized (session.lock()) {
                IData entries = part(node, ENTRIES);
                List<String> keys = keysOf(entries);
                Object[] out = new Object[keys.size()];
                for (int i = 0; i < out.length; i++)
                    out[i] = lookup(entries, keys.get(i));
                return out;
            }
        }

        public Enumeration keys() throws RepositoryException {
            session.check();
            synchronized (session.lock()) {
                // A snapshot taken under the lock, entries first and then subdirectories. Later
                // changes do not show in it.
                Vector<String> v = new Vector<String>(keysOf(part(node, ENTRIES)));
                v.addAll(keysOf(part(node, DIRS)));
                return v.elements();
            }
        }

        public Enumeration elements() throws RepositoryException {
            // Also a snapshot; the check and the lock happen inside getAllEntryElements.
            Object[] all = getAllEntryElements();
            Vector<Object> v = new Vector<Object>();
            for (Object o : all)
                v.add(o);
            return v.elements();
        }

        /** Nothing is held for a handle. */
        public void destroy() {
        }
    }
}
