/*
 * Represents a flat file schema node as a type-definition asset whose category depends on
 * configuration.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.util.APConfiguration;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSNode;

/**
 * FlatFileSchemaAsset represents an IS flat file schema.
 */
public class FlatFileSchemaAsset extends TypeDefAsset {

	public static final String NSNODE_TYPE = "Flat File Schema";

	public FlatFileSchemaAsset(NSNode conn, Package pkg) {
		super(conn, pkg);
	}

	@Override
	public AssetCategoryType getCategory() {
		// Only when CSAF is enabled does the schema keep the inherited category; otherwise it
		// reports OTHER.
		if (APConfiguration.getInstance().isCSAFEnabled()) {
			return super.getCategory();
		} else {
			return AssetCategoryType.OTHER;
		}
	}

	@Override
	public AssetType getType() {
		return AssetType.FLAT_FILE_SCHEMA;
	}

}
