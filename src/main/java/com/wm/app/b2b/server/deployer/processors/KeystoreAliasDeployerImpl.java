package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.security.keystore.ISKeyStoreManager;

import java.util.List;

/**
 * Deployer for keystore aliases (the keyStores of keystore.cnf).
 */
public class KeystoreAliasDeployerImpl extends AbstractKeystoreAliasDeployerImpl {

	@Override
	public String getAssetImplementationType() {
		return "iskeystorealias";
	}

	@Override
	protected String getStoreListKey() {
		// Aliases are read from the keyStores list of keystore.cnf.
		return "keyStores";
	}

	@Override
	protected String getComponentPrefix() {
		return "KeystoreAlias";
	}

	@Override
	protected String getOutputFolderName() {
		return "keystores";
	}

	@Override
	protected String getAddOrUpdateServiceName() {
		return "setKeyStoreAlias";
	}

	@Override
	protected boolean assetExists(String assetName) {
		try {
			// Any failure while looking up the keystore counts as the alias not existing.
			return ISKeyStoreManager.getInstance().getKeyStore(assetName) != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// The alias name is passed to deleteKeyStoreAlias as the "name" input.
		deleteByService("deleteKeyStoreAlias", "name", assetId, assetName, messages);
	}

	/**
	 * Adds a dependency of a component on a keystore alias; a blank alias adds none.
	 */
	public static void addKeystoreAliasReference(ComponentConfig componentConfig, String alias) {
		if (alias != null && alias.trim().length() > 0) {
			// Builds the target name with the same "KeystoreAlias" prefix that getComponentPrefix
			// returns.
			componentConfig.addReference(alias, DeployerUtils.formRuntimeComponentName("KeystoreAlias", alias), alias, "run");
		}
	}
}
