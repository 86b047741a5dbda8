package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Deployer for the CSRF guard settings of csrfguard.cnf, one asset; deploy saves them through
 * CSRFGuardManager.
 */
public class CSRFGuardDeployerImpl extends AbstractDeployerImpl {

	/**
	 * No setting of this file is substitutable.
	 */
	private static final String[] SUBSTITUTABLE = {};

	@Override
	public String getAssetImplementationType() {
		return "iscsrfguardconfig";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return new File(fileHandler.getResources().getCSRFDir(), "csrfguard.cnf");
	}

	@Override
	protected String getOutputFolderName() {
		return "csrfguard";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		IData data = readConfigData(fileHandler, getConfigFile(fileHandler));
		// No csrfguard.cnf gives no components; otherwise the whole file is one entry keyed by the
		// type name.
		Map<String, IData> entries = data == null ? Collections.<String, IData>emptyMap()
				: Collections.singletonMap(getAssetImplementationType(), data);
		List<ComponentConfig> components = extractEntries(fileHandler, messages, "CSRFGuardConfig", entries, SUBSTITUTABLE, null);
		for (ComponentConfig component : components) {
			component.setDisplayName("CSRF Guard Settings");
		}
		return components;
	}

	@Override
	protected void deployData(IData data, ComponentConfig component, List<AcdlReportMessage> messages) throws Exception {
		try {
			CSRFGuardManager.getInstance().saveCSRFGuardSettings(data);
		} catch (Exception e) {
			// Exceptions pass through unchanged.
			throw e;
		} catch (Throwable t) {
			// Errors and other throwables become a DeployerException that keeps only the message,
			// not the cause.
			throw new DeployerException(t.getMessage());
		}
	}

	@Override
	protected boolean assetExists(String assetName) {
		// Existence means only that csrfguard.cnf is present.
		return new File(Server.getResources().getCSRFDir(), "csrfguard.cnf").exists();
	}
}
