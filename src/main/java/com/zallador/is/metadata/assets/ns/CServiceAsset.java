package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Package;

/**
 * This is a service asset that reuses the Java service handling and differs only in its
 * classification and type.
 */
public class CServiceAsset extends JavaServiceAsset {

	//////////////
	// Constructors
	//////////////

	/**
	 * Create the service definition.
	 * 
	 * @param cs
	 *            the service definition.
	 * @param pkg
	 *            the package definition.
	 */
	public CServiceAsset(JavaService cs, Package pkg) {
		super(cs, pkg);
	}

	///////////////
	// IAsset
	///////////////

	@Override
	public String getJAXRClassification() {
		// This is the JAXR classification name under which the asset is registered.
		return "ESBCServiceAsset";
	}

	@Override
	public AssetType getType() {
		return AssetType.C_SERVICE;
	}
}
