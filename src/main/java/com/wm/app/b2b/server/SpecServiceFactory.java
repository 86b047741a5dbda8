/*
 * Node factory building a SpecService from a package, name and node definition; a null definition
 * yields null.
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

public class SpecServiceFactory implements NodeFactory {

	@Override
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
		if (nodeDef == null)
			return null;

		return new SpecService(pkg, name, nodeDef);
	}

}
