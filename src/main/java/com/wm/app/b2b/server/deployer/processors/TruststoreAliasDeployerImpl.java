package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.security.keystore.ISKeyStoreManager;

import java.util.List;

/**
 * Deployer for truststore aliases (the trustStores of keystore.cnf).
 */
public class TruststoreAliasDeployerImpl extends AbstractKeystoreAliasDeployerImpl {

	@Override
	public String getAssetImplementationType() {
		return "istruststorealias";
	}

	@Override
	protected String getStoreListKey() {
		return "trustStores";
	}

	@Override
	protected String getComponentPrefix() {
		return "TruststoreAlias";
	}

	@Override
	protected String getOutputFolderName() {
		return "truststores";
	}

	@Override
	protected String getAddOrUpdateServiceName() {
		return "setTrustStoreAlias";
	}

	@Override
	protected boolean assetExists(String assetName) {
		try {
			// A lookup that throws counts as absent.
			return ISKeyStoreManager.getInstance().getTrustStore(assetName) != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// Deletion goes through the deleteTrustStoreAlias service, with the alias under "name".
		deleteByService("deleteTrustStoreAlias", "name", assetId, assetName, messages);
	}

	/**
	 * Adds a dependency of a component on a truststore alias; a blank alias adds none.
	 */
	public static void addTruststoreAliasReference(ComponentConfig componentConfig, String alias) {
		if (alias != null && alias.trim().length() > 0) {
			// The runtime name uses the same "TruststoreAlias" prefix as getComponentPrefix, so
			// the reference resolves to the alias's own component.
			componentConfig.addReference(alias, DeployerUtils.formRuntimeComponentName("TruststoreAlias", alias), alias, "run");
		}
	}
}
