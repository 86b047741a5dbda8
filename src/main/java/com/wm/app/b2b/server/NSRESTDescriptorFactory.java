package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.util.Values;

public class NSRESTDescriptorFactory implements NodeFactory
{
	/**
	 * Returns a new NSRESTDescriptor given a Values def. This method does not do a fullLookup() that's the
	 * responsibility of the caller.
	 */
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef)
	{

		// Unlike the other factories, this passes the whole definition through, with no nested
		// section required.
		if (nodeDef == null)
			return null;

		NSRESTDescriptor nsNode = NSRESTDescriptor.create(Namespace.current(), nodeDef);
		nsNode.setPackage(pkg);
		nsNode.setNSName(name);
		return nsNode;
	}
}
