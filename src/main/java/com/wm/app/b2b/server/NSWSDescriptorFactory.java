package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.Values;

public class NSWSDescriptorFactory implements NodeFactory
{
	/**
	 * Returns a new NSWSDescriptor given a Values def. This method does not do a fullLookup() that's the
	 * responsibility of the caller.
	 */
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef)
	{

		if (nodeDef == null)
			return null;
		// The definition is modified in place before creation, which adds a marker and the node's
		// store path. The caller's Values object changes.
		nodeDef.put("NSWSDescriptorFactory", "yes");
        nodeDef.put("nsPath",pkg.getStore().getNodePath(name));

		NSWSDescriptor desc = NSWSDescriptor.create(Namespace.current(), nodeDef);
		desc.setPackage(pkg);
		desc.setNSName(name);
        
        // Addressing properties are applied only when the package manager is not offline.
        if(!PackageManager.isOffline())
            WSStackDeploymentUtils.setAddressingProperties(desc);
		return desc;

	}
}
