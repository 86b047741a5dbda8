/*
 * Service asset for a namespace Java service: it reuses the base service handling and adds only
 * its own asset type and the classification "ESBJavaServiceAsset".
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.JavaService;

public class JavaServiceAsset extends BaseServiceAsset {

	private final JavaService js;

	public JavaServiceAsset(JavaService js, com.wm.app.b2b.server.Package pkg) {
		super(js, pkg);
		this.js = js;
	}

	@Override
	public String getJAXRClassification() {
		return "ESBJavaServiceAsset";
	}

	@Override
	public AssetType getType() {
		return AssetType.JAVA_SERVICE;
	}

}
