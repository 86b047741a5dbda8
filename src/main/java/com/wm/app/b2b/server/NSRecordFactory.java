package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

public class NSRecordFactory implements NodeFactory
{
	/**
	 * Returns a new NSRecord given a Values def.  This method does not do a
	 * fullLookup()--that's the responsibility of the caller.
	 */
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef)
	{
		// Returns null when either the definition or its "record" section is missing.
		if (nodeDef == null)
			return null;
		Values recVal = nodeDef.getValues("record");
		if (recVal == null)
			return null;
		
		NSRecord rec = NSRecord.createRecord(Namespace.current(), recVal);

		rec.setPackage(pkg);
		rec.setNSName(name);
		return rec;
	}
}
