package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Base of the keystore and truststore alias deployers. The aliases are the store definitions of
 * config/security/keystore/keystore.cnf; each extracted alias carries its store file as base64
 * content so that the target server can recreate it. Deploy goes through the
 * wm.server.security.keystore services.
 */
public abstract class AbstractKeystoreAliasDeployerImpl extends AbstractDeployerImpl {

	/**
	 * Relative to the config directory, with the platform's separator.
	 */
	static final String KEYSTORE_CNF = "security" + File.separator + "keystore" + File.separator + "keystore.cnf";

	/**
	 * Only these fields of a store definition can be substituted per target.
	 */
	private static final String[] SUBSTITUTABLE = { "location", "type", "provider" };

	/** The store definitions read by initKeystoreOffline, for exports of a server that is not running. */
	private static IData offlineConfig;

	/**
	 * Reads the store definitions of the server installed at serverDir, for an export that runs
	 * without that server.
	 */
	public static synchronized void initKeystoreOffline(String serverDir) throws Exception {
		File cnf = new File(new File(serverDir, "config"), KEYSTORE_CNF);
		// A missing file resets the definitions to null, so a read from an earlier directory does
		// not remain.
		offlineConfig = cnf.exists() ? new IDataXMLCoder().readFromFile(cnf) : null;
	}

	/**
	 * The list in keystore.cnf that holds this deployer's stores.
	 */
	protected abstract String getStoreListKey();

	/**
	 * The prefix of this deployer's component names.
	 */
	protected abstract String getComponentPrefix();

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return new File(fileHandler.getResources().getConfigDir(), KEYSTORE_CNF);
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.security.keystore";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		IData config = readConfigData(fileHandler, getConfigFile(fileHandler));
		// The running server's file comes first; the offline definitions are used only when it
		// yields nothing.
		if (config == null) {
			config = offlineConfig;
		}
		Map<String, IData> entries = getListEntries(config, getStoreListKey(), "name");
		for (IData entry : entries.values()) {
			IDataCursor cur = entry.getCursor();
			String location = IDataUtil.getString(cur, "location");
			// When the store file cannot be read, the alias goes without storeContent.
			String content = fileHandler.readBinaryFileAsBase64Content(location, false);
			if (content != null) {
				IDataUtil.put(cur, "storeContent", content);
			}
			// Releases the cursor; the put above changes the entry in place.
			cur.destroy();
		}
		return extractEntries(fileHandler, messages, getComponentPrefix(), entries, SUBSTITUTABLE, null);
	}
}
