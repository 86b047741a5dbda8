package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSchema;
import com.wm.util.Values;

public class NSSchemaFactory implements NodeFactory {

	/**
	 * Returns a new NSSchema given a Values def. This method does not do a fullLookup() that's the
	 * responsibility of the caller.
	 */
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
		// Returns null when either the definition or its "schema" section is missing.
		if (nodeDef == null)
			return null;
		Values schemaVal = nodeDef.getValues("schema");
		if (schemaVal == null)
			return null;

		NSSchema schema = NSSchema.create(Namespace.current(), schemaVal);

		schema.setPackage(pkg);
		schema.setNSName(name);
		return schema;
	}
}
