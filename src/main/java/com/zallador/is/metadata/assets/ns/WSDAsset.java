package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetCategoryType;
import com.wm.lang.ns.NSWSDescriptor;

/**
 * Asset for a web service descriptor, published as a service interface; its origin is the WSDL
 * it was generated from.
 */
public abstract class WSDAsset extends ServiceInterface {

	private final NSWSDescriptor _wsd;

	public WSDAsset(NSWSDescriptor wsd, com.wm.app.b2b.server.Package pkg) {
		super(wsd, pkg);
		_wsd = wsd;
	}

	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.WSD;
	}

	/** The URL of the WSDL the descriptor was created from; null for one made from a service. */
	@Override
	public String getOriginURI() {
		// There is no null check, so the descriptor given to the constructor must not be null. The
		// URL is returned as the descriptor reports it.
		return _wsd.getExternalWSDLURL();
	}
}
