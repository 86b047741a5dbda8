package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of which nodes use which: each registered node's references (what it uses, with
 * the path of each use) and, the other way round, the nodes that use a given one. A subclass
 * says how nodes and references (names) map to each other and what a node references.
 */
public abstract class DependencyManager
{
    /** Chooses which nodes a listing shows: a node passes when filter returns it. */
    public interface Filter
    {
        public Object filter(Object node);

        public Object securityFilter(Object node);
    }

    protected static DependencyManager _instance;

    /**
     * When off, register does nothing and the listings return null, but unregister still forgets
     * nodes.
     */
    private volatile boolean enabled = true;
    /** A registered node's reference, to the references it has. */
    private final Map<Object, NSReference[]> references = new ConcurrentHashMap<Object, NSReference[]>();
    /** A reference, to the references of the registered nodes that use it. */
    private final Map<Object, Set<Object>> dependents = new ConcurrentHashMap<Object, Set<Object>>();

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean b)
    {
        enabled = b;
    }

    /** The node a reference names; null when there is none. */
    protected abstract Object getNode(Object reference);

    /** The reference (name) of a node. */
    protected abstract Object getReference(Object node);

    protected abstract String getName(Object reference);

    protected abstract NSType getType(Object reference);

    protected abstract boolean isPublishable(String name, NSType type);

    protected abstract boolean isXmlRecord(String name, NSType type);

    protected abstract boolean isNotification(String name, NSType type);

    /** What a node uses. */
    protected abstract NSReference[] getReferenceInfo(Object node);

    /** Makes a node use newRef where it used oldRef, at the given places. */
    protected abstract void changeReference(Object node, NSReference[] refs, Object oldRef, Object newRef) throws Exception;

    /** Whether a use lies in a disabled part of the node the walk came from. */
    protected boolean isFlowServiceDisabled(NSReference refInfo, List stack)
    {
        // By default no use counts as disabled. stack holds the nodes on the walk's path,
        // outermost first.
        return false;
    }

    /** The paths of a node that no longer lead into the node they refer to. */
    protected String[] getInvalidPaths(String nsname, String[] paths, Object node)
    {
        // By default no paths are reported.
        return null;
    }

    /** Records (again) what a node uses. */
    public void register(Object node)
    {
        if (!enabled || node == null)
            return;
        Object ref = getReference(node);
        if (ref == null)
            return;
        // The old record is removed first, so nodes the node no longer uses stop listing it as a
        // user.
        unregister(node);
        NSReference[] refs = getReferenceInfo(node);
        // A node with no references is still recorded, with an empty list.
        if (refs == null)
            refs = NSReference.REFERENCE_NONE;
        references.put(ref, refs);
        for (int i = 0; i < refs.length; i++) {
            Object used = refs[i].getReference();
            // Uses without a reference are kept in the node's list but indexed under no user set.
            if (used == null)
                continue;
            Set<Object> s = dependents.get(used);
            if (s == null) {
                // The set is synchronized because the listings iterate it under its lock while
                // other threads register.
                s = java.util.Collections.synchronizedSet(new LinkedHashSet<Object>());
                // putIfAbsent lets two threads registering users of the same node share one set;
                // the thread that loses the race uses the winner's.
                Set<Object> old = ((ConcurrentHashMap<Object, Set<Object>>) dependents).putIfAbsent(used, s);
                if (old != null)
                    s = old;
            }
            s.add(ref);
        }
    }

    /** Forgets what a node uses. */
    public void unregister(Object node)
    {
        if (node == null)
            return;
        Object ref = getReference(node);
        if (ref == null)
            return;
        NSReference[] refs = references.remove(ref);
        if (refs == null)
            return;
        for (int i = 0; i < refs.length; i++) {
            // Emptied sets stay in the map; the listings treat an empty set as no users.
            Set<Object> s = refs[i].getReference() == null ? null : dependents.get(refs[i].getReference());
            if (s != null)
                s.remove(ref);
        }
    }

    /** The registered references a node has. */
    public NSReference[] getReferences(Object node)
    {
        Object ref = getReference(node);
        NSReference[] r = ref == null ? null : references.get(ref);
        // Never null: an unregistered node gives the empty list.
        return r == null ? NSReference.REFERENCE_NONE : r;
    }

    /**
     * The names of the registered nodes that use a node, passing the filter (when given); null
     * when there are none.
     */
    public String[] getDependentNodes(Object node, Filter filter, Object unused)
    {
        Object ref = node == null ? null : getReference(node);
        Set<Object> s = ref == null ? null : dependents.get(ref);
        if (s == null || s.isEmpty())
            return null;
        List<String> l = new ArrayList<String>();
        // A synchronized set must be locked by hand while it is iterated.
        synchronized (s) {
            for (Object d : s) {
                Object n = getNode(d);
                // With a filter, a user whose node is gone is dropped. Without one, every user is
                // listed, unlike getDependent.
                if (filter != null && (n == null || filter.filter(n) == null || filter.securityFilter(n) == null))
                    continue;
                l.add(d.toString());
            }
        }
        return l.isEmpty() ? null : l.toArray(new String[l.size()]);
    }

    /**
     * The registered nodes that use a node, passing the filter (when given), as IData:
     * <code>name</code> and <code>referencedBy</code>, one IData per user whose <code>name</code>
     * is written <code>package/node</code>. Null when the manager is off or nothing uses the node.
     */
    public IData getDependent(Object node, Filter filter)
    {
        // This listing is off when the manager is; getDependentNodes is not.
        Object ref = !enabled || node == null ? null : getReference(node);
        Set<Object> s = ref == null ? null : dependents.get(ref);
        if (s == null || s.isEmpty())
            return null;
        List<IData> users = new ArrayList<IData>();
        synchronized (s) {
            for (Object d : s) {
                Object n = getNode(d);
                if (n == null || (filter != null && (filter.filter(n) == null || filter.securityFilter(n) == null)))
                    continue;
                NSPackage pkg = n instanceof NSNode ? ((NSNode) n).getPackage() : null;
                IData u = IDataFactory.create();
                IDataCursor uc = u.getCursor();
                // Example: a user in package "Util" whose name is "a.b:c" gives "Util/a.b:c".
                // Without a package, only the name.
                uc.insertAfter("name", (pkg == null ? "" : pkg.getName() + "/") + getName(d));
                uc.destroy();
                users.add(u);
            }
        }
        if (users.isEmpty())
            return null;
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        c.insertAfter("name", getName(ref));
        c.insertAfter("referencedBy", users.toArray(new IData[users.size()]));
        c.destroy();
        return out;
    }

    /**
     * What a node uses, and what those use in turn, as IData: <code>name</code>,
     * <code>status</code> (<code>reference</code> when it uses others, listed under
     * <code>reference</code>; <code>resolved</code>; <code>unresolved</code> when it does not
     * exist) for each. Null when the manager is off or the node uses nothing.
     */
    public IData getReferenced(Object node, Filter filter)
    {
        if (!enabled || node == null)
            return null;
        // The stack holds the nodes on the current walk path, to stop cycles.
        Stack<Object> stack = new Stack<Object>();
        return referenced(node, filter, stack);
    }

    private IData referenced(Object node, Filter filter, Stack<Object> stack)
    {
        Object ref = getReference(node);
        // Uses are read from the node itself, not the registered record, so unregistered nodes can
        // be walked too.
        NSReference[] refs = getReferenceInfo(node);
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("name", getName(ref));
        if (refs == null || refs.length == 0) {
            c.insertAfter("status", "resolved");
            c.destroy();
            return d;
        }
        stack.push(node);
        List<IData> out = new ArrayList<IData>();
        Set<Object> seen = new LinkedHashSet<Object>();
        for (int i = 0; i < refs.length; i++) {
            Object used = refs[i].getReference();
            // A reference used several times by one node is listed once. seen is per node, so the
            // same node can appear under several parents.
            if (used == null || !seen.add(used) || isFlowServiceDisabled(refs[i], stack))
                continue;
            Object n = getNode(used);
            if (n == null) {
                IData u = IDataFactory.create();
                IDataCursor uc = u.getCursor();
                uc.insertAfter("name", getName(used));
                uc.insertAfter("status", "unresolved");
                uc.destroy();
                out.add(u);
                continue;
            }
            // Filtered nodes are left out entirely, while unresolved ones are listed before the
            // filter applies.
            if (filter != null && (filter.filter(n) == null || filter.securityFilter(n) == null))
                continue;
            // A node already on the walk path is listed as resolved without expanding it. Example:
            // A uses B and B uses A gives A, then B, then A as resolved.
            if (stack.contains(n)) {
                IData u = IDataFactory.create();
                IDataCursor uc = u.getCursor();
                uc.insertAfter("name", getName(used));
                uc.insertAfter("status", "resolved");
                uc.destroy();
                out.add(u);
                continue;
            }
            out.add(referenced(n, filter, stack));
        }
        // Popped after the children, so siblings are not mistaken for cycles.
        stack.pop();
        // When every use was skipped, the node counts as resolved.
        if (out.isEmpty()) {
            c.insertAfter("status", "resolved");
        } else {
            c.insertAfter("status", "reference");
            c.insertAfter("reference", out.toArray(new IData[out.size()]));
        }
        c.destroy();
        return d;
    }

    /**
     * A node was renamed: each registered node that used the old name is changed to use the new
     * one and registered again. Returns the references of the nodes changed.
     */
    public Collection<Object> renameReference(Object oldRef, Object newRef) throws Exception
    {
        List<Object> changed = new ArrayList<Object>();
        Set<Object> s = oldRef == null ? null : dependents.get(oldRef);
        if (s == null)
            return changed;
        List<Object> users;
        synchronized (s) {
            // Copied under the lock, because register changes these sets during the loop.
            users = new ArrayList<Object>(s);
        }
        for (Object u : users) {
            Object n = getNode(u);
            // Users whose node no longer exists are neither changed nor returned.
            if (n == null)
                continue;
            // The places to change come from the registered record, which may predate the node's
            // current contents.
            NSReference[] refs = references.get(u);
            List<NSReference> at = new ArrayList<NSReference>();
            for (int i = 0; refs != null && i < refs.length; i++)
                if (oldRef.equals(refs[i].getReference()))
                    at.add(refs[i]);
            changeReference(n, at.toArray(new NSReference[at.size()]), oldRef, newRef);
            // Registering again removes the user from the old name's set and adds it to the new
            // one's.
            register(n);
            changed.add(u);
        }
        return changed;
    }
}
