package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.auth.saml.SAMLIssuerUtil;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;

import java.io.File;
import java.util.List;

/**
 * Deployer for the trusted SAML issuers of config/security/saml/trusted_saml_issuers.cnf; deploy
 * adds or updates each issuer through SAMLIssuerUtil.
 */
public class SAMLIssuersDeployerImpl extends AbstractDeployerImpl {

	private static final String[] SUBSTITUTABLE = { "TruststoreAlias", "CertAlias", "ClockSkew" };

	@Override
	public String getAssetImplementationType() {
		return "issamlissuer";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return new File(fileHandler.getResources().getConfigDir(),
				"security" + File.separator + "saml" + File.separator + "trusted_saml_issuers.cnf");
	}

	@Override
	protected String getOutputFolderName() {
		return "samlissuers";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		return extractEntries(fileHandler, messages, "SAMLIssuer",
				getDocumentEntries(readConfigData(fileHandler, getConfigFile(fileHandler))), SUBSTITUTABLE, null);
	}

	@Override
	protected void deployData(IData data, ComponentConfig component, List<AcdlReportMessage> messages) {
		SAMLIssuerUtil.addIssuer(data);
	}

	@Override
	protected boolean assetExists(String assetName) {
		try {
			return SAMLIssuerUtil.getSAMLIssuer(assetName) != null;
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
		SAMLIssuerUtil.deleteIssuer(assetName);
		addDeleteMessage(messages, DeployerUtils.formatMessage("deleteAsset", assetId), assetId);
	}
}
