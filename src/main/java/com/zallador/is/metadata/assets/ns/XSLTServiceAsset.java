package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.BaseService;

/**
 * Asset for a service that runs an XSLT style sheet.
 */
public class XSLTServiceAsset extends BaseServiceAsset {

	public XSLTServiceAsset(BaseService svc, com.wm.app.b2b.server.Package pkg) {
		super(svc, pkg);
	}

	@Override
	public String getJAXRClassification() {
		return "ESBXSLTServiceAsset";
	}

	/**
	 * Only classification and type set this apart from other base service assets.
	 */
	@Override
	public AssetType getType() {
		return AssetType.XSLT_SERVICE;
	}
}
