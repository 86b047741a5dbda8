/*
 * Pairs a handler instance with the name and description it was configured under;
 * AssetHandlerManager builds one for each configuration entry, and the fields are set only in the
 * constructor.
 */
package com.wm.app.b2b.server.deployer.handlers;

public class AssetHandlerHolder {
	private String name;
	private String description;
	private AssetHandler assetHandler;
	
	public AssetHandlerHolder(String name, String description, AssetHandler handler) {
		this.name = name;
		this.description = description;
		this.assetHandler = handler;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the assetHandler
	 */
	public AssetHandler getAssetHandler() {
		return assetHandler;
	}
}
