package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Deployer for the Enterprise Gateway rules (enterpriseGatewayRules.cnf), one asset; deploy writes
 * them to this server's rules file.
 */
public class EnterpriseGatewayRulesDeployerImpl extends AbstractDeployerImpl {

	private static final String RULES_FILE = "enterpriseGatewayRules.cnf";

	@Override
	public String getAssetImplementationType() {
		return "isenterprisegatewayrules";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return new File(fileHandler.getResources().getEnterpriseGatewayDir(), RULES_FILE);
	}

	@Override
	protected String getOutputFolderName() {
		return "enterprisegateway";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// readConfigData can return null; then the entry map is empty and no asset is extracted.
		// Otherwise the whole file is one entry, keyed by the asset type.
		IData data = readConfigData(fileHandler, getConfigFile(fileHandler));
		Map<String, IData> entries = data == null ? Collections.<String, IData>emptyMap()
				: Collections.singletonMap(getAssetImplementationType(), data);
		// No substitutable or secure property names are given, so the rules travel as one unit.
		List<ComponentConfig> components = extractEntries(fileHandler, messages, "EnterpriseGatewayConfig", entries, null, null);
		for (ComponentConfig component : components) {
			component.setDisplayName("Enterprise Gateway Rules");
		}
		return components;
	}

	@Override
	protected void deployData(IData data, ComponentConfig component, List<AcdlReportMessage> messages) throws Exception {
		// The whole received data is written to this server's own gateway directory as the rules
		// file, not through the FileHandler used on extract.
		new IDataXMLCoder().writeToFile(new File(Server.getResources().getEnterpriseGatewayDir(), RULES_FILE), data);
	}

	@Override
	protected boolean assetExists(String assetName) {
		// The asset name is not used: the single asset exists whenever the rules file does.
		return new File(Server.getResources().getEnterpriseGatewayDir(), RULES_FILE).exists();
	}
}
