package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;

/**
 * Asset for a folder that is a REST resource: it holds services named after the HTTP methods
 * (_get, _post, ...) that handle requests to it.
 */
public class RESTResourceAsset extends InterfaceAsset {

	/**
	 * Names must match exactly and are case-sensitive. A folder holding only "_GET" or "get" is
	 * not a REST resource.
	 */
	private static final String[] METHOD_SERVICES = { "_get", "_post", "_put", "_delete", "_patch", "_head", "_options", "_default" };

	/**
	 * True when the folder holds, in the given package (any package for null), a service named
	 * after an HTTP method.
	 */
	public static boolean hasRESTMethod(Interface iface, com.wm.app.b2b.server.Package pkg) {
		NSNode[] nodes = iface.getNodes();
		if (nodes == null) {
			return false;
		}
		for (NSNode node : nodes) {
			// Nameless nodes are skipped so getNodeName is never reached through a null name.
			if (!(node instanceof NSService) || node.getNSName() == null) {
				continue;
			}
			// Packages are compared by identity, so a different Package object for the same
			// package does not match.
			if (pkg != null && node.getPackage() != pkg) {
				continue;
			}
			// Only the node's own name is compared, not the folder part of its full name.
			String local = node.getNSName().getNodeName().toString();
			for (String m : METHOD_SERVICES) {
				if (m.equals(local)) {
					return true;
				}
			}
		}
		return false;
	}

	public RESTResourceAsset(Interface iface, com.wm.app.b2b.server.Package pkg) {
		super(iface, pkg);
	}

	@Override
	public String getJAXRClassification() {
		return "ESBRESTResourceAsset";
	}

	@Override
	public AssetType getType() {
		return AssetType.REST_RESOURCE;
	}
}
