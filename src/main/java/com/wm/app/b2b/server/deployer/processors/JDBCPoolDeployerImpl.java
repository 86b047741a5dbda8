package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;

import java.io.File;
import java.util.List;

/**
 * Deployer for JDBC connection pool aliases, one config/jdbc/pool/<alias>.xml each, with the
 * database URL, user and password as substitutable properties; deploy adds or updates them
 * through wm.server.jdbcpool:addPoolAlias.
 */
public class JDBCPoolDeployerImpl extends AbstractDeployerImpl {

	/**
	 * URL, user and pool sizes may differ per target, so they are substitutable.
	 */
	private static final String[] SUBSTITUTABLE = { "dbURL", "userid", "minConns", "maxConns" };
	/**
	 * The password is listed as secure, apart from the plain substitutable names.
	 */
	private static final String[] SECURE = { "pswd" };

	@Override
	public String getAssetImplementationType() {
		return "isjdbcpoolalias";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return new File(fileHandler.getResources().getJdbcDir(), "pool");
	}

	@Override
	protected String getOutputFolderName() {
		return "jdbcpools";
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.jdbcpool";
	}

	@Override
	protected String getAddOrUpdateServiceName() {
		return "addPoolAlias";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// Entries come from the .xml files of the pool directory.
		return extractEntries(fileHandler, messages, "JDBCPoolAlias",
				getFileEntries(fileHandler, getConfigFile(fileHandler), ".xml"), SUBSTITUTABLE, SECURE);
	}

	@Override
	protected boolean assetExists(String assetName) {
		// An alias exists when <name>.xml is present in this server's pool directory.
		return new File(new File(Server.getResources().getJdbcDir(), "pool"), assetName + ".xml").exists();
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// The alias name is passed to deletePoolAlias as the "alias" input.
		deleteByService("deletePoolAlias", "alias", assetId, assetName, messages);
	}
}
