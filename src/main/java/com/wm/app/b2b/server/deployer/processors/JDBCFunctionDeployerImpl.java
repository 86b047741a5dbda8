package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;

import java.io.File;
import java.util.List;

/**
 * Deployer for JDBC functional aliases, one config/jdbc/function/<alias>.xml each, naming the
 * pool a function uses; deploy associates them through wm.server.jdbcpool:setFunctionalAlias.
 */
public class JDBCFunctionDeployerImpl extends AbstractDeployerImpl {

	/**
	 * Only the pool the function uses may be substituted per target; there are no secure
	 * properties.
	 */
	private static final String[] SUBSTITUTABLE = { "connPoolAlias" };
	private static final String[] SECURE = {};

	@Override
	public String getAssetImplementationType() {
		return "isjdbcfunctionalalias";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		// A directory, not a file: each .xml file inside is one functional alias.
		return new File(fileHandler.getResources().getJdbcDir(), "function");
	}

	@Override
	protected String getOutputFolderName() {
		return "jdbcfunctions";
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.jdbcpool";
	}

	@Override
	protected String getAddOrUpdateServiceName() {
		return "setFunctionalAlias";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// Entries come from the .xml files of the function directory.
		return extractEntries(fileHandler, messages, "JDBCFunctionalAlias",
				getFileEntries(fileHandler, getConfigFile(fileHandler), ".xml"), SUBSTITUTABLE, SECURE);
	}

	@Override
	protected boolean assetExists(String assetName) {
		// An alias exists when <name>.xml is present in this server's function directory.
		return new File(new File(Server.getResources().getJdbcDir(), "function"), assetName + ".xml").exists();
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// Removal goes through resetFunctionalAlias, with the name as the "alias" input.
		deleteByService("resetFunctionalAlias", "alias", assetId, assetName, messages);
	}
}
