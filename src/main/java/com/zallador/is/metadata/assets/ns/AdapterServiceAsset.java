/*
 * Adapter services reuse the BaseServiceAsset behavior unchanged except for two answers: the
 * registry classification ESBAdapterServiceAsset and the asset type ADAPTER_SERVICE.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.BaseService;

public class AdapterServiceAsset extends BaseServiceAsset {

	public static final String KEY_IRTNODE_PROPERTIES   = "IRTNODE_PROPERTIES";
	public static final String KEY_CONNECTION_NAME		= "connectionName";
	
	public AdapterServiceAsset(BaseService as, com.wm.app.b2b.server.Package pkg) {
		super(as, pkg);
	}

	@Override
	public String getJAXRClassification()
	{
		return "ESBAdapterServiceAsset";
	}

	@Override
	public AssetType getType()
	{
		return AssetType.ADAPTER_SERVICE;
	}
}
