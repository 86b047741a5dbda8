package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.auth.KerberosAliasUtil;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;

import java.io.File;
import java.util.List;

/**
 * Deployer for the Kerberos aliases of config/security/kerberos/kerberos_aliases.cnf; deploy adds
 * or updates each alias through KerberosAliasUtil.
 */
public class KerberosSettingsDeployerImpl extends AbstractDeployerImpl {

	private static final String[] SUBSTITUTABLE = { "JaasContext", "PrincipalName", "ServicePrincipalName", "ServicePrincipalNameFormat" };
	private static final String[] SECURE = { "PrincipalPassword" };

	@Override
	public String getAssetImplementationType() {
		return "iskerberosconfig";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return new File(fileHandler.getResources().getConfigDir(),
				"security" + File.separator + "kerberos" + File.separator + "kerberos_aliases.cnf");
	}

	@Override
	protected String getOutputFolderName() {
		return "kerberos";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		return extractEntries(fileHandler, messages, "KerberosConfig",
				getDocumentEntries(readConfigData(fileHandler, getConfigFile(fileHandler))), SUBSTITUTABLE, SECURE);
	}

	@Override
	protected void deployData(IData data, ComponentConfig component, List<AcdlReportMessage> messages) {
		KerberosAliasUtil.addKerberosAlias(data);
	}

	@Override
	protected boolean assetExists(String assetName) {
		try {
			return KerberosAliasUtil.getKerberosAlias(assetName) != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		if (!assetExists(assetName)) {
			addWarningMessage(messages, DeployerUtils.formatMessage("assetDoesNotExist", assetId), assetId, getAssetImplementationType());
			return;
		}
		KerberosAliasUtil.deleteKrbAlias(assetName);
		addDeleteMessage(messages, DeployerUtils.formatMessage("deleteAsset", assetId), assetId);
	}
}
