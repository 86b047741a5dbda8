package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Create java services from a node definition
 */

public class JavaServiceFactory implements NodeFactory {
    /// The one no arg ctor:
	public JavaServiceFactory() {}
    
    /**
     * Creates a java service node from its node definition.
     */
    public NSNode createFromNodeDef (Package pkg, NSName name, Values nodeDef) {
        // A null name produces no node instead of an exception.
        if (name == null) return(null);
        
        return(new JavaService(pkg, name, nodeDef));
    }

}
