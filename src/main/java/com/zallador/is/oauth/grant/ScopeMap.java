package com.zallador.is.oauth.grant;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.resources.OAuthErrorBundle;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;

import java.util.ListResourceBundle;

public class ScopeMap {
	
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static ScopeMap instance;
	private static Class<? extends ListResourceBundle> bundleClass = OAuthErrorBundle.class;
	
	/*
	 * Singleton method. Prevent instantiation.
	 */
	private ScopeMap() {}
	
	public static ScopeMap getInstance() {
		if (instance == null) {
			instance =  new ScopeMap();
		}
		
		return instance;
	}
	
	/**
	 * Removes the scope mapping with the given name.
	 * 
	 * @param scopeName The scope name to be deleted.
	 */
	public void removeScope(String scopeName) throws ServiceException {
		// Scope mappings are held by ConfigStore. This only forwards the removal.
		ConfigStore.getInstance().removeScopeMapping(scopeName);
	}
	
	@SuppressWarnings("unused")
	private void validateNSName(String nsName) throws ServiceException {
		Namespace ns = Namespace.current();
		NSNode node = ns.getNode(nsName);
		
		// A name missing from the namespace gives ISS.0010.9004. A node of any type other than the
		// three accepted gives ISS.0010.9005.
		if (node == null) {
			// Node does not appear within the namespace
			throw new ServiceException(bundleClass, "ISS.0010.9004", (String) null, nsName);
		}
		
		// Only these node types are accepted
		int type = node.getNodeType();
		if (type != 1 && type != 2
				&& type != 64) {
			throw new ServiceException(bundleClass, "ISS.0010.9005", (String) null, nsName);
		}
	}

}
