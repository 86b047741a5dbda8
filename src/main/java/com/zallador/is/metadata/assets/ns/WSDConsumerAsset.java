package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSWSDescriptor;

/**
 * Asset for a consumer (outbound) web service descriptor; its connector services refer to it.
 */
public class WSDConsumerAsset extends WSDAsset {

	public WSDConsumerAsset(NSWSDescriptor wsd, com.wm.app.b2b.server.Package pkg) {
		super(wsd, pkg);
	}

	/**
	 * Consumer and provider descriptors share the ".wsdl" category and origin. They differ only in
	 * classification and type.
	 */
	@Override
	public String getJAXRClassification() {
		return "ESBWSDConsumerAsset";
	}

	@Override
	public AssetType getType() {
		return AssetType.WSD_CONSUMER;
	}
}
