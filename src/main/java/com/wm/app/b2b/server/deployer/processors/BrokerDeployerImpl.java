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
 * Deployer for the publish-subscribe (Broker) settings of dispatch.cnf, one asset; deploy writes
 * them to this server's dispatch.cnf, which takes effect when the server restarts.
 */
public class BrokerDeployerImpl extends AbstractDeployerImpl {

	private static final String[] SUBSTITUTABLE = { "CLIENTPREFIX" };

	@Override
	public String getAssetImplementationType() {
		return "isbrokersettings";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile("dispatch.cnf");
	}

	@Override
	protected String getOutputFolderName() {
		return "broker";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		IData data = readConfigData(fileHandler, getConfigFile(fileHandler));
		// No dispatch.cnf gives no components; otherwise the whole file is one entry keyed by the
		// type name.
		Map<String, IData> entries = data == null ? Collections.<String, IData>emptyMap()
				: Collections.singletonMap(getAssetImplementationType(), data);
		List<ComponentConfig> components = extractEntries(fileHandler, messages, "Broker", entries, SUBSTITUTABLE, null);
		for (ComponentConfig component : components) {
			// At most one component exists, so the display name can be fixed.
			component.setDisplayName("Broker Settings");
		}
		return components;
	}

	@Override
	protected void deployData(IData data, ComponentConfig component, List<AcdlReportMessage> messages) throws Exception {
		IDataXMLCoder coder = new IDataXMLCoder();
		// The deployed data replaces the whole file rather than being merged into it.
		coder.writeToFile(Server.getResources().getConfigFile("dispatch.cnf"), data);
	}

	@Override
	protected boolean assetExists(String assetName) {
		// Existence means only that dispatch.cnf is present.
		return Server.getResources().getConfigFile("dispatch.cnf").exists();
	}
}
