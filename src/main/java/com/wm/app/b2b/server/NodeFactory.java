package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

public interface NodeFactory
{
	/**
	 * Returns a new NSNode given a Values def.  This method does not do a
	 * fullLookup()--that's the responsibility of the caller.
	 */
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef);
}
