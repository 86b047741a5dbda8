/*
 * Keeps a static registry that maps a node type string to the NodeFactory that builds nodes of
 * that type, and a second table that records which package registered each plug-in factory.
 * createFromNodeDef looks up the factory for a type and delegates to it, and unregisterFactory
 * uses the package table to drop the factories a package added. The two Hashtables are each
 * synchronized per call, but no lock covers both tables together.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.NSPluginNodeFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;

public final class NodeMaster {
    static final Hashtable nodeFactories = new Hashtable(11);
    static final Hashtable plugInPkgMap = new Hashtable(11);

    public static NodeFactory getFactory(String nodeType) {
        if (nodeType == null) {
            // A null type is answered with null here, because Hashtable.get would throw
            // NullPointerException on it.
            return null;
        } else {
            return (NodeFactory)nodeFactories.get(nodeType);
        }
    }

    public static void registerFactory(String str, NodeFactory nodefactory) {
        // Any factory already registered under the same type is replaced, and Hashtable rejects a
        // null key or value with NullPointerException.
        nodeFactories.put(str, nodefactory);
    }

    public static void registerFactory(String str, NSPluginNodeFactory nspluginnodefactory, String pkgName) {
        registerFactory(str, (NodeFactory)nspluginnodefactory);
        // Only this overload records the owning package, so unregisterFactory never removes
        // factories registered through the two-argument form.
        plugInPkgMap.put(str, pkgName);
    }

    public static NSNode createFromNodeDef(String nodeType, Package pkg, NSName nsname, Values values) {
        NSNode nsnode = null;
        NodeFactory nodeFactory = getFactory(nodeType);
        // An unknown or null type gives null rather than an exception.
        if (nodeFactory != null)
            nsnode = nodeFactory.createFromNodeDef(pkg, nsname, values);
        return nsnode;
    }

    /**
     * Checking whether the node factory with given name is registered or not.
     * @param nodeName
     * @return true is registered
     */
    public static boolean isFactoryRegistered(String nodeName) {
    	return nodeFactories.containsKey(nodeName);
    }

    /**
     * Method to unregister all node factories that belong to the specified package
     *
     * @param pkgName
     */
    public static void unregisterFactory(String pkgName) {
	    for(Enumeration e = plugInPkgMap.keys(); e.hasMoreElements();) {
		    String key = (String) e.nextElement();
		    String regPkg = (String) plugInPkgMap.get(key);
		    if (regPkg.equals(pkgName)) {
			    nodeFactories.remove(key);
			    plugInPkgMap.remove(key);
		    }
	    }
    }
}
