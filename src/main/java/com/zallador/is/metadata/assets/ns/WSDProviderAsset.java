package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSWSDescriptor;

/**
 * Asset for a provider (inbound) web service descriptor.
 */
public class WSDProviderAsset extends WSDAsset {

	public WSDProviderAsset(NSWSDescriptor wsd, com.wm.app.b2b.server.Package pkg) {
		super(wsd, pkg);
	}

	@Override
	public String getJAXRClassification() {
		return "ESBWSDProviderAsset";
	}

	/**
	 * Category and origin come from WSDAsset.
	 */
	@Override
	public AssetType getType() {
		return AssetType.WSD_PROVIDER;
	}
}
