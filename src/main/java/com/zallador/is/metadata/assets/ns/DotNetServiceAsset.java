package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Package;

/**
 * DotNetServiceAsset represents an IS .NET service.
 */
public class DotNetServiceAsset extends BaseServiceAsset {

	/**
	 * Create the .NET service asset.
	 * 
	 * @param bs
	 *            the service definition.
	 * @param pkg
	 *            the package definition.
	 */
	public DotNetServiceAsset(BaseService bs, Package pkg) {
		// All service handling is inherited; only the classification and type differ.
		super(bs, pkg);
	}

	/////////////////
	// IAsset
	/////////////////
	
	@Override
	public String getJAXRClassification() {
		// This is the JAXR classification name under which the asset is registered.
		return "ESBDotNetServiceAsset";
	}
	
	@Override
	public AssetType getType() {
		return AssetType.DOT_NET_SERVICE;
	}
	
	
}
