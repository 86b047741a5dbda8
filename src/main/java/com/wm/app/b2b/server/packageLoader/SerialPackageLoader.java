package com.wm.app.b2b.server.packageLoader;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Loads the packages one after the other, each after the packages it requires. In the graph a
 * package's successors are the packages it requires and its predecessors the packages that
 * require it; its count is the number of its requirements not loaded yet.
 */
public class SerialPackageLoader extends AbstractPackageLoader {

    public SerialPackageLoader() {
    }

    /**
     * The dependency graph of the packages; the packages without requirements go into leafs.
     * Requirements on packages that are not installed do not count.
     */
    public Hashtable<String, GraphNode> makeGraph(final Hashtable<String, Manifest> pinfos, final List<GraphNode> leafs) {
        // Names are sorted, so the nodes are built and leafs filled in name order, and the result
        // does not depend on Hashtable iteration order.
        Hashtable<String, GraphNode> graph = new Hashtable<String, GraphNode>();
        List<String> names = new ArrayList<String>(pinfos.keySet());
        Collections.sort(names);
        for (String name : names)
            graph.put(name, new GraphNode(name, pinfos.get(name).getVersion()));
        for (String name : names) {
            GraphNode node = graph.get(name);
            // requirements() drops duplicates, so each required package adds one to the count and
            // is decremented once when it loads.
            for (String req : requirements(pinfos.get(name))) {
                GraphNode r = graph.get(req);
                // A requirement on itself or on a package not in pinfos is skipped. Otherwise the
                // count could never drop to 0 and the package would be treated as part of a cycle.
                if (r == null || req.equals(name))
                    continue;
                node.addSuccessor(req);
                node.setCount(node.getCount() + 1);
                r.addPreDecessor(name);
            }
        }
        if (leafs != null) {
            for (String name : names) {
                GraphNode n = graph.get(name);
                if (n.getCount() == 0)
                    leafs.add(n);
            }
        }
        return graph;
    }

    /**
     * The distinct required package names, in manifest order. A null manifest, null list, null
     * entry or null package name contributes nothing.
     */
    static List<String> requirements(Manifest m) {
        List<String> l = new ArrayList<String>();
        Vector reqs = m == null ? null : m.getRequires();
        if (reqs == null)
            return l;
        for (Enumeration e = reqs.elements(); e.hasMoreElements();) {
            Manifest.Requires r = (Manifest.Requires) e.nextElement();
            if (r != null && r.getPackage() != null && !l.contains(r.getPackage()))
                l.add(r.getPackage());
        }
        return l;
    }

    /**
     * The packages in an order that puts every package after the ones it requires; packages in a
     * requirement cycle come last, by name.
     */
    public String[] getLoadOrder(final Hashtable<String, Manifest> pinfos) {
        List<GraphNode> leafs = new LinkedList<GraphNode>();
        Hashtable<String, GraphNode> graph = makeGraph(pinfos, leafs);
        List<String> order = new ArrayList<String>();
        LinkedList<GraphNode> ready = new LinkedList<GraphNode>(leafs);
        while (!ready.isEmpty()) {
            GraphNode n = ready.removeFirst();
            order.add(n.getName());
            List<String> preds = n.getPredecessorList();
            if (preds == null)
                continue;
            List<String> sorted = new ArrayList<String>(preds);
            // Dependents are released in name order, so the order is repeatable. For example, if A
            // and B both require C, the order is C, A, B.
            Collections.sort(sorted);
            for (String p : sorted) {
                GraphNode pn = graph.get(p);
                pn.decreaseCount();
                if (pn.getCount() == 0)
                    ready.add(pn);
            }
        }
        // Whatever was never released is part of a cycle, or depends on one. Each such package is
        // logged and appended by name. For example, if X requires Y and Y requires X, the order
        // ends with X, Y.
        if (order.size() < graph.size()) {
            List<String> rest = new ArrayList<String>();
            for (String name : graph.keySet())
                if (!order.contains(name))
                    rest.add(name);
            Collections.sort(rest);
            for (String name : rest)
                JournalLogger.logError(12, 28, name);
            order.addAll(rest);
        }
        return order.toArray(new String[order.size()]);
    }

    /**
     * Loads the packages in load order. In lightweight mode (safe boot) only the system packages
     * are loaded. A package whose requirements are not met (missing, disabled or of another
     * version) is not loaded.
     */
    public void loadPackages(final Hashtable<String, Manifest> loadOrder, final boolean lightweightMode, final boolean isDynamicReload) {
        // Dependents always follow their requirements here, so a failure reaches them through
        // failed before their turn.
        String[] order = getLoadOrder(loadOrder);
        Set<String> failed = new HashSet<String>();
        for (String name : order) {
            if (!shouldLoad(name, loadOrder, lightweightMode, failed))
                continue;
            if (!load(name))
                failed.add(name);
        }
    }

    /**
     * Whether the package is to be loaded: in lightweight mode only system packages are, and a
     * package whose requirements are not met or failed to load is not (it is marked failed).
     */
    boolean shouldLoad(String name, Hashtable<String, Manifest> pinfos, boolean lightweightMode, Set<String> failed) {
        // A name without a manifest is skipped but not marked failed.
        Manifest m = pinfos.get(name);
        if (m == null)
            return false;
        // The root package is loaded in lightweight mode even if it is not a system package.
        if (lightweightMode && !m.isSystemPkg() && !PackageManager.ROOT_PKGNAME.equals(name)) {
            failed.add(name);
            return false;
        }
        Vector reqs = m.getRequires();
        // Only the requirements of enabled packages are checked.
        if (reqs != null && m.isEnabled()) {
            for (Enumeration e = reqs.elements(); e.hasMoreElements();) {
                Manifest.Requires r = (Manifest.Requires) e.nextElement();
                if (r == null)
                    continue;
                // Marking this package failed lets the failure pass on to every package that
                // requires it.
                if (failed.contains(r.getPackage()) || !properRequiredManifest(r, pinfos.get(r.getPackage()))) {
                    JournalLogger.logError(13, 28, name, r.toPrettyString());
                    failed.add(name);
                    return false;
                }
            }
        }
        return true;
    }

    /** Loads one package as part of a batch (its startup services run later, with the others). */
    boolean load(String name) {
        try {
            // Any Throwable counts as a failed load, so one bad package does not stop the rest of
            // the batch.
            return PackageManager.loadPackage(name, false, false, true, true);
        } catch (Throwable t) {
            JournalLogger.logError(14, 28, name, t);
            return false;
        }
    }
}
