/*
 * Contract for an asset handler: extract builds a ComponentConfig from an asset,
 * createPartialContribution copies selected components from one composite config to another, and
 * preDeploy and postDeploy are hooks around deployment. The batch methods take IData items
 * describing assets, and problems are reported by appending AcdlReportMessage entries to the list
 * passed in.
 */
package com.wm.app.b2b.server.deployer.handlers;

import com.zallador.is.metadata.assets.Asset;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;

import java.util.List;

public interface AssetHandler {
	public ComponentConfig extract(Asset asset, List<AcdlReportMessage> messages) throws DeployerException;
	public void createPartialContribution(List<String> assetNames, 
			CompositeConfig inCompositeConfig, 
			CompositeConfig outCompositeConfig, 
			FileHandler fileHandler, 
			List<AcdlReportMessage> messages) throws DeployerException;
	public void preDeploy(CompositeConfig compositeConfig, List<AcdlReportMessage> messages);
	public void postDeploy(CompositeConfig compositeConfig, List<AcdlReportMessage> messages);
	/**
	 * Returns nothing; AbstractAssetHandler writes the result as a property into each matching
	 * item.
	 */
	public void checkIfAssetExists(List<IData> assets);
	public void deleteAssets(List<IData> asset, List<AcdlReportMessage> messages);
	public List<IData> getAssetReferences(List<IData> assets, List<AcdlReportMessage> messages);
}
