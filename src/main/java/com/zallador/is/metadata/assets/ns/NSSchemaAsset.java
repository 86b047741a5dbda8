package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSSchema;

/**
 * Asset for an XML schema of the namespace, published as a type definition.
 */
public class NSSchemaAsset extends TypeDefAsset {

	private final NSSchema _schema;

	public NSSchemaAsset(NSSchema schema, com.wm.app.b2b.server.Package pkg) {
		super(schema, pkg);
		_schema = schema;
	}

	@Override
	public AssetCategoryType getCategory() {
		// The URI segment is ".xsd", although the asset is a type definition.
		return AssetCategoryType.SCHEMA;
	}

	@Override
	public AssetType getType() {
		return AssetType.XML_SCHEMA;
	}

	@Override
	public String getJAXRClassification() {
		return "ESBXMLSchemaAsset";
	}

	@Override
	public boolean isModifiable() {
		// There is no null check here, unlike the document asset, so the schema given to the
		// constructor must not be null.
		return _schema.isModifiable();
	}
}
