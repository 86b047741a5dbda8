/*
 * Base class for asset handlers that runs the batch operations of AssetHandler by looping over the
 * input items and handing each one to a per-item hook or to the addAsset type filter.
 * createPartialContribution and checkIfAssetExists act only on items whose type addAsset accepts.
 * deleteAssets and getAssetReferences pass every item on, but their default hooks do nothing or
 * return nothing until a subclass overrides them. extract, preDeploy and postDeploy are not
 * implemented here, so concrete subclasses must supply them.
 */
package com.wm.app.b2b.server.deployer.handlers;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAssetHandler implements AssetHandler {

	public AbstractAssetHandler() {

	}

	/**
	 * Names with no matching component in the input config are skipped without a message; the same
	 * addedFolders list is passed for every component, so whatever DeployerUtils records in it
	 * carries over between iterations.
	 */
	public void createPartialContribution(
			List<String> assetNames, 
			CompositeConfig inCompositeConfig, 
			CompositeConfig outCompositeConfig, 
			FileHandler fileHandler,
			List<AcdlReportMessage> messages
		) throws DeployerException {
		String packageName = inCompositeConfig.getName();
		List<String> addedFolders = new ArrayList<String>();
		for(String assetName : assetNames) {
			ComponentConfig component = inCompositeConfig.getComponent(assetName);
			if(component != null) {				
				String implementationType = component.getImplementation().getType();
				if(this.addAsset(implementationType)) {
					try {
						DeployerUtils.addFiles(component, fileHandler, packageName, addedFolders);
					} catch(DeployerException ex) {
						// A failed file copy is reported as an ERROR message, and the loop goes on
						// to the next asset instead of aborting.
						AcdlReportMessage message = new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, ex.getMessage(), component.getName(), component.getImplementationType(), ex);
						messages.add(message);
					}
					// The component is added to the output config even when its files failed to
					// copy.
					outCompositeConfig.addComponent(component);
				}
			}
		}
	}
	
	/**
	 * Type filter deciding which implementation types this handler claims; both
	 * createPartialContribution and checkIfAssetExists rely on it.
	 */
	protected abstract boolean addAsset(String assetType);

	public void checkIfAssetExists(List<IData> asset) {
		for (IData data : asset) {
			String type = IDataUtil.getString(data.getCursor(), "type");
			String id = IDataUtil.getString(data.getCursor(), "id");
			boolean flag = true;
			// Items whose type this handler does not claim are left without the existence
			// property.
			if(this.addAsset(type)) {
				flag = this.assetExists(id);
				if(flag) {
					DeployerUtils.addPropertyForCheckIfAssetExists(data, flag);
				} else {
					DeployerUtils.addPropertyForCheckIfAssetExists(data, flag);
				}
			}
		}
	}
	
	/**
	 * Converts the asset id to a namespace name and asks the current Namespace whether that node
	 * exists; subclasses may override this.
	 */
	protected boolean assetExists(String id) {
		NSName nsName = DeployerUtils.formNSNameFromAssetName(id);
		return Namespace.current().nodeExists(nsName);
	}
	
	/**
	 * Passes every item to deleteAsset without type filtering, so the override must ignore types
	 * it does not own.
	 */
	public void deleteAssets(List<IData> asset, List<AcdlReportMessage> messages) {
		for (IData data : asset) {
			String type = IDataUtil.getString(data.getCursor(), "type");
			String id = IDataUtil.getString(data.getCursor(), "id");
			this.deleteAsset(type, id, messages);
		}
	}
	
	/**
	 * Does nothing by default, which makes deleteAssets a no-op unless a subclass overrides it.
	 */
	protected void deleteAsset(String type, String id, List<AcdlReportMessage> messages) {
	}
	
	public List<IData> getAssetReferences(List<IData> assets, List<AcdlReportMessage> messages){
		List<IData> references = new ArrayList<IData>();
		for(IData asset : assets) {
			String type = IDataUtil.getString(asset.getCursor(), "type");
			String id = IDataUtil.getString(asset.getCursor(), "id");
			String name = IDataUtil.getString(asset.getCursor(), "name");
			// Results for all assets are merged into one flat list.
			references.addAll(this.getAssetReferences(id, name, type, messages));
		}
		return references;
	}
	
	/**
	 * Returns an empty list by default, so the batch method yields no references unless a subclass
	 * overrides it.
	 */
	protected List<IData> getAssetReferences(String id, String name, String type, List<AcdlReportMessage> messages){
		return new ArrayList<IData>();
	}
}
