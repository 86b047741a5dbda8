package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Deployer for remote server aliases, kept in config/remote.cnf under their alias names; deploy
 * adds or updates them through wm.server.remote:addServer.
 */
public class RemoteServerAliasDeployerImpl extends AbstractDeployerImpl {

	/**
	 * The password is listed as secure; host, port, user, ssl and group may differ per target.
	 */
	private static final String[] SUBSTITUTABLE = { "host", "port", "user", "ssl", "group" };
	private static final String[] SECURE = { "pass" };

	@Override
	public String getAssetImplementationType() {
		return "isremoteserveralias";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile("remote.cnf");
	}

	@Override
	protected String getOutputFolderName() {
		return "remoteservers";
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.remote";
	}

	@Override
	protected String getAddOrUpdateServiceName() {
		return "addServer";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// Each document of remote.cnf is one alias, keyed by its alias name.
		Map<String, IData> entries = getDocumentEntries(readConfigData(fileHandler, getConfigFile(fileHandler)));
		for (Map.Entry<String, IData> e : entries.entrySet()) {
			IDataCursor cur = e.getValue().getCursor();
			// The alias name exists only as the key, so it is copied into each entry as "alias"
			// and travels with the extracted data to addServer.
			IDataUtil.put(cur, "alias", e.getKey());
			cur.destroy();
		}
		return extractEntries(fileHandler, messages, "RemoteServerAlias", entries, SUBSTITUTABLE, SECURE);
	}

	@Override
	protected boolean assetExists(String assetName) {
		try {
			File remote = Server.getResources().getConfigFile("remote.cnf");
			// Reads this server's remote.cnf directly; a missing or unreadable file counts as the
			// alias not existing.
			return remote.exists() && getDocumentEntries(Values.use(new com.wm.util.coder.IDataXMLCoder().readFromFile(remote))).containsKey(assetName);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// A missing alias only warns and calls no service.
		if (!assetExists(assetName)) {
			addWarningMessage(messages, DeployerUtils.formatMessage("assetDoesNotExist", assetId), assetId, getAssetImplementationType());
			return;
		}
		// The alias name is passed to deleteServer as the "alias" input.
		deleteByService("deleteServer", "alias", assetId, assetName, messages);
	}
}
