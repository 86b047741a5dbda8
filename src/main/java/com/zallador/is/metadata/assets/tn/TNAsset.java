/*
 * Base for trading-network assets: it fixes their location to TN, both for instances and for
 * building URIs, and gives a default JAXR classification that subclasses such as the document type
 * override.
 */
package com.zallador.is.metadata.assets.tn;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.util.URIFactory;

import java.net.URI;

/**
 * Top level class for all trading networks assets.
 * 
 */
public abstract class TNAsset extends Asset {

	public static final AssetLocationType LOCATION_TYPE_TN = AssetLocationType.TN;

	/**
	 * Builds a URI with the location fixed to TN, so callers pass only the category, identifier
	 * and URI type.
	 */
	public static URI createURI(AssetCategoryType category, String identifier, URIFactory.UriType uriType) {
		return createURI(LOCATION_TYPE_TN, category, identifier, uriType);
	}

	public TNAsset(TNGroupAsset tnGroup) {
	}

	@Override
	public AssetLocationType getLocation() {
		return LOCATION_TYPE_TN;
	}
	
	@Override
	public String getJAXRClassification() {
		return "TNAsset";
	}
}
