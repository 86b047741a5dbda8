/*
 * Wraps an adapter runtime listener namespace node as an asset in the OTHER category. Everything
 * else is inherited from NSNodeAsset, and getBeanClass returns null, so no registry bean class is
 * given for it.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.wm.lang.ns.NSNode;

public class AdapterListenerAsset extends NSNodeAsset {

	public static final String NSNODE_TYPE = "AdapterRuntimeListener";


	public AdapterListenerAsset(NSNode conn, com.wm.app.b2b.server.Package pkg) {
		super(conn, pkg);
	}

	@Override
	public AssetCategoryType getCategory()
	{
		return AssetCategoryType.OTHER;
	}
	
	@Override
	public Class<? extends RegistryBean> getBeanClass() {
		return null;
	}

}
