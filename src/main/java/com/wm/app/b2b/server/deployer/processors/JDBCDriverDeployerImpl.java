package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;

import java.io.File;
import java.util.List;

/**
 * Deployer for JDBC driver aliases, one config/jdbc/driver/<alias>.xml each; deploy adds or
 * updates them through wm.server.jdbcpool:addDriverAlias.
 */
public class JDBCDriverDeployerImpl extends AbstractDeployerImpl {

	/**
	 * Only jdbcDriver may be substituted per target; there are no secure properties.
	 */
	private static final String[] SUBSTITUTABLE = { "jdbcDriver" };
	private static final String[] SECURE = {};

	@Override
	public String getAssetImplementationType() {
		return "isjdbcdriveralias";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		// A directory, not a file: each .xml file inside is one driver alias.
		return new File(fileHandler.getResources().getJdbcDir(), "driver");
	}

	@Override
	protected String getOutputFolderName() {
		return "jdbcdrivers";
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.jdbcpool";
	}

	@Override
	protected String getAddOrUpdateServiceName() {
		return "addDriverAlias";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// Entries come from the .xml files of the driver directory.
		return extractEntries(fileHandler, messages, "JDBCDriverAlias",
				getFileEntries(fileHandler, getConfigFile(fileHandler), ".xml"), SUBSTITUTABLE, SECURE);
	}

	@Override
	protected boolean assetExists(String assetName) {
		// An alias exists when <name>.xml is present in this server's driver directory.
		return new File(new File(Server.getResources().getJdbcDir(), "driver"), assetName + ".xml").exists();
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// The alias name is passed to deleteDriverAlias as the "alias" input.
		deleteByService("deleteDriverAlias", "alias", assetId, assetName, messages);
	}
}
