package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

public class NSFieldFactory implements NodeFactory
{
	/**
	 * Returns a new NSField given a Values def.  This method does not do a
	 * fullLookup()--that's the responsibility of the caller.
	 */
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef)
	{
		// Returns null when either the definition or its "field" section is missing. The caller
		// has to handle null.
		if (nodeDef == null)
			return null;
		Values recVal = nodeDef.getValues("field");
		if (recVal == null)
			return null;
		
		NSField fld = NSField.createField(Namespace.current(), recVal);

		fld.setPackage(pkg);
		fld.setNSName(name);
		return fld;
	}
}
