package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.NodeMaster;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageStore;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.UIDRegistry;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * The server's namespace: every loaded node (folders, services, document types, triggers,
 * descriptors) by its NSName, held in a tree of Interface folders under a nameless root, and
 * the packages the nodes belong to. There is one per server, reached by current().
 */
public class Namespace extends com.wm.lang.ns.Namespace
{
    /**
     * The single namespace. It is created only inside the synchronized current().
     */
    private static Namespace gCurrent;

    /** Every registered node, folders included, by name. */
    private final Hashtable<NSName, NSNode> nodes = new Hashtable<NSName, NSNode>();

    /** The packages added, by name, in the order they were added. */
    private final LinkedHashMap<String, NSPackage> packages = new LinkedHashMap<String, NSPackage>();

    /** The root folder; it has no name and holds the top-level folders. */
    private Interface root;

    protected Namespace()
    {
    }

    /**
     * The server's namespace, made with its root folder on first use.
     */
    public static synchronized Namespace current()
    {
        if (gCurrent == null) {
            gCurrent = new Namespace();
            // The root is made after gCurrent is set: Interface's constructor asks for current().
            gCurrent.root = new Interface((NSName) null);
        }
        return gCurrent;
    }

    // ------------------------------------------------------------------ lookups

    public NSNode getNode(NSName name)
    {
        // A null name gives null.
        if (name == null)
            return null;
        return nodes.get(name);
    }

    public NSNode getNode(String name)
    {
        if (name == null)
            return null;
        return getNode(NSName.create(name));
    }

    public boolean nodeExists(NSName name)
    {
        return name != null && nodes.containsKey(name);
    }

    public boolean nodeExists(String name)
    {
        return name != null && nodeExists(NSName.create(name));
    }

    /**
     * The folder holding the node, or null for a top-level folder or an unknown node.
     */
    public NSNode getParentNode(NSNode node)
    {
        if (node == null || node.getNSName() == null)
            return null;
        NSName parent = node.getNSName().getParent();
        // A parent name whose folder is not registered also gives null.
        return parent == null ? null : getNode(parent);
    }

    /**
     * The nodes of a package, folders excluded, in no particular order.
     */
    public Vector getNodes(NSPackage pkg)
    {
        Vector v = new Vector();
        if (pkg == null)
            return v;
        // Holding the table's lock keeps puts and removes out of the table during the walk.
        synchronized (nodes) {
            Enumeration e = nodes.elements();
            while (e.hasMoreElements()) {
                NSNode n = (NSNode) e.nextElement();
                if (n instanceof Interface)
                    continue;
                NSPackage p = n.getPackage();
                // A package matches by identity or by name, so a reloaded package object still
                // finds its nodes.
                if (p == pkg || (p != null && p.getName().equals(pkg.getName())))
                    v.addElement(n);
            }
        }
        return v;
    }

    /**
     * The folder by name, made with its parent folders when it does not exist yet; the root
     * for null.
     */
    public Interface getInterfaceNode(NSName name)
    {
        // Makes sure the server's namespace and its root exist.
        current();
        if (name == null)
            return root;
        NSNode n = getNode(name);
        if (n instanceof Interface)
            return (Interface) n;
        // Recurses toward the root, so missing ancestors are made first: with only "a" present,
        // "a.b.c" makes "a.b" and then "a.b.c".
        Interface parent = getInterfaceNode(name.getParent());
        return parent.getInterfaceNode(name.getNodeName());
    }

    /**
     * The folder by name from the server's namespace (see getInterfaceNode).
     */
    public static Interface getInterface(NSName name)
    {
        return current().getInterfaceNode(name);
    }

    // ------------------------------------------------------------------ changes

    /**
     * Enters a node in the name table and registers a service, trigger or publishable document
     * type; called by a folder when a node is inserted in it.
     */
    public void registerNode(NSNode node)
    {
        if (node == null || node.getNSName() == null)
            return;
        // Replaces any table entry under the same name.
        nodes.put(node.getNSName(), node);
        // A node is registered as at most one kind, checked in this order.
        if (node instanceof BaseService)
            ((BaseService) node).register();
        else if (node instanceof NSTrigger)
            ((NSTrigger) node).register();
        else if (node instanceof NSRecord)
            ((NSRecord) node).register();
    }

    /**
     * Puts the node in its folder, replacing a node of the same name; with save, its
     * description is written to the package's store too.
     */
    public synchronized void putNode(NSNode node, boolean save, Package pkg)
    {
        if (node == null || node.getNSName() == null)
            return;
        if (pkg != null)
            node.setPackage(pkg);
        NSName name = node.getNSName();
        NSNode old = getNode(name);
        // When a folder replaces a folder, it takes over the old folder's nodes, so re-reading a
        // folder does not drop its contents.
        if (old != null && old != node && old instanceof Interface && node instanceof Interface) {
            // a folder read again keeps the nodes already in it
            ((Interface) node).nodes = ((Interface) old).nodes;
        }
        Interface parent = getInterfaceNode(name.getParent());
        // A replaced non-folder, or a folder replaced by another kind, is removed from the parent
        // before the new node goes in.
        if (old != null && old != node && !(old instanceof Interface && node instanceof Interface)) {
            parent.deleteNode(old);
        }
        parent.insertNode(node);
        // The node is saved only after it is in its folder.
        if (save)
            saveNode(node);
    }

    public void putNode(NSNode node, Package pkg)
    {
        putNode(node, false, pkg);
    }

    public void putNode(NSNode node)
    {
        NSPackage p = node == null ? null : node.getPackage();
        // Only a server Package is passed on. Any other package kind is treated as none.
        putNode(node, false, p instanceof Package ? (Package) p : null);
    }

    /**
     * Adds a node that is not there yet; fails when the name is taken.
     */
    public void makeNode(NSNode node) throws NSException
    {
        if (node == null || node.getNSName() == null)
            throw new NSException("node has no name");
        if (nodeExists(node.getNSName()))
            throw new NSException("node " + node.getNSName() + " already exists");
        putNode(node);
    }

    /**
     * Makes a service of the given type through the node factory registered for it, in the
     * package, without putting it in the namespace.
     */
    public NSNode createService(Package pkg, NSName name, NSServiceType type)
    {
        Values def = new Values();
        def.put("node_type", "service");
        def.put("svc_type", type.getType());
        def.put("svc_subtype", type.getSubtype());
        NSNode node = NodeMaster.createFromNodeDef(type.getType(), pkg, name, def);
        // The package is set after the factory too, whatever the factory assigned.
        if (node != null && pkg != null)
            node.setPackage(pkg);
        return node;
    }

    /**
     * Takes the node out of its folder and the name table; a folder goes with everything in it.
     * With permanent, its description is removed from the package's store as well.
     */
    public synchronized void deleteNode(NSName name, boolean permanent, Package pkg)
    {
        NSNode node = getNode(name);
        if (node == null)
            return;
        // Falls back to the node's own package, so a permanent delete can still reach the right
        // store.
        if (pkg == null && node.getPackage() instanceof Package)
            pkg = (Package) node.getPackage();
        // The folder's contents are removed first, depth first. Each child gets a null package, so
        // it uses its own package.
        if (node instanceof Interface) {
            NSNode[] children = ((Interface) node).getNodes();
            for (int i = 0; i < children.length; i++)
                deleteNode(children[i].getNSName(), permanent, null);
        }
        Interface parent = getInterfaceNode(name.getParent());
        parent.deleteNode(node);
        nodes.remove(name);
        if (node instanceof NSTrigger)
            ((NSTrigger) node).unregister();
        if (node instanceof BaseService) {
            QName un = ((BaseService) node).getUniversalName();
            // The universal name is dropped only while it still resolves to this node, so a name
            // now held by another service stays registered.
            if (un != null && name.equals(UIDRegistry.resolve(un)))
                UIDRegistry.unregister(un);
        }
        // If no package can be found, the node is removed from memory only.
        if (permanent && pkg != null) {
            PackageStore store = pkg.getStore();
            if (store != null) {
                store.deleteDescription(name);
                store.cleanupFiles(name);
            }
        }
    }

    public void deleteNode(NSName name, boolean permanent)
    {
        deleteNode(name, permanent, null);
    }

    public void deleteNode(NSNode node)
    {
        if (node != null)
            deleteNode(node.getNSName(), false, null);
    }

    private void saveNode(NSNode node)
    {
        NSPackage p = node.getPackage();
        if (!(p instanceof Package))
            return;
        Package pkg = (Package) p;
        // Services are saved through the package's service info, and other nodes through the
        // store's description.
        if (node instanceof BaseService) {
            pkg.setServiceInfo(node.getNSName(), (BaseService) node);
        } else if (pkg.getStore() != null) {
            pkg.getStore().updateDescription(node.getNSName(), node.getValues());
        }
    }

    // ------------------------------------------------------------------ packages

    public synchronized void addPackage(NSPackage pkg)
    {
        if (pkg != null)
            packages.put(pkg.getName(), pkg);
    }

    public synchronized void deletePackage(NSPackage pkg)
    {
        if (pkg != null)
            packages.remove(pkg.getName());
    }

    public synchronized NSPackage getPackage(String name)
    {
        return name == null ? null : packages.get(name);
    }

    public synchronized NSPackage[] getAllPackages()
    {
        // Packages come back in the order they were added.
        return packages.values().toArray(new Package[0]);
    }

    // ------------------------------------------------------------------ typed lookups

    /**
     * The service by name, or null when there is none or the node is not a service.
     */
    public static BaseService getService(NSName name)
    {
        NSNode n = current().getNode(name);
        return n instanceof BaseService ? (BaseService) n : null;
    }

    public static BaseService getService(String name)
    {
        return name == null ? null : getService(NSName.create(name));
    }

    public static NSWSDescriptor getWebServiceDescriptor(NSName name)
    {
        NSNode n = current().getNode(name);
        return n instanceof NSWSDescriptor ? (NSWSDescriptor) n : null;
    }

    public static NSWSDescriptor getWebServiceDescriptor(String name)
    {
        return name == null ? null : getWebServiceDescriptor(NSName.create(name));
    }

    public static List<NSWSDescriptor> getAllWebServiceDescriptors()
    {
        List<NSWSDescriptor> l = new ArrayList<NSWSDescriptor>();
        Namespace ns = current();
        // Locks the singleton's table while it is walked, as getNodes does.
        synchronized (ns.nodes) {
            Enumeration e = ns.nodes.elements();
            while (e.hasMoreElements()) {
                Object n = e.nextElement();
                if (n instanceof NSWSDescriptor)
                    l.add((NSWSDescriptor) n);
            }
        }
        return l;
    }
}
