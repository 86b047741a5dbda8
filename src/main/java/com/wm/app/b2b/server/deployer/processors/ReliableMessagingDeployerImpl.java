package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;
import com.wm.app.b2b.server.wss.rm.ReliableMessagingConfigManager;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Deployer for the web service reliable messaging settings of reliableMessaging.cnf, one asset;
 * deploy sets them through ReliableMessagingConfigManager.
 */
public class ReliableMessagingDeployerImpl extends AbstractDeployerImpl {

	/**
	 * The four timing and retry settings may be substituted; no secure names are given.
	 */
	private static final String[] SUBSTITUTABLE = { "acknowledgementInterval", "exponentialBackoff", "maximumRetransmissionCount", "retransmissionInterval" };

	@Override
	public String getAssetImplementationType() {
		return "isreliablemessaging";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile("reliableMessaging.cnf");
	}

	@Override
	protected String getOutputFolderName() {
		return "reliablemessaging";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// readConfigData can return null; then no asset is extracted. Otherwise the whole file is
		// one entry, keyed by the asset type.
		IData data = readConfigData(fileHandler, getConfigFile(fileHandler));
		Map<String, IData> entries = data == null ? Collections.<String, IData>emptyMap()
				: Collections.singletonMap(getAssetImplementationType(), data);
		List<ComponentConfig> components = extractEntries(fileHandler, messages, "ReliableMessagingConfig", entries, SUBSTITUTABLE, null);
		for (ComponentConfig component : components) {
			// The single asset always gets this fixed display name.
			component.setDisplayName("Reliable Messaging Settings");
		}
		return components;
	}

	@Override
	protected void deployData(IData data, ComponentConfig component, List<AcdlReportMessage> messages) throws Exception {
		// The whole data is handed over in one call, not setting by setting.
		ReliableMessagingConfigManager.getInstance().setReliableMessagingConfiguration(data);
	}

	@Override
	protected boolean assetExists(String assetName) {
		// The asset name is not used: the single asset exists whenever this server's
		// reliableMessaging.cnf does.
		return Server.getResources().getConfigFile("reliableMessaging.cnf").exists();
	}
}
