package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;

import java.io.File;
import java.util.List;

/**
 * Deployer for the LDAP directories of config/ldap.cnf (its "servers" list, by URL); deploy adds
 * or updates them through wm.server.ldap:addServer.
 */
public class LDAPConfigurationDeployerImpl extends AbstractDeployerImpl {

	private static final String[] SUBSTITUTABLE = { "url", "principal", "uidProperty", "userRootDN", "groupRootDN", "memberAttribute" };
	private static final String[] SECURE = { "password" };

	@Override
	public String getAssetImplementationType() {
		return "isldapdirectory";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile("ldap.cnf");
	}

	@Override
	protected String getOutputFolderName() {
		return "ldap";
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.ldap";
	}

	@Override
	protected String getAddOrUpdateServiceName() {
		return "addServer";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		return extractEntries(fileHandler, messages, "LDAPDirectoryName",
				getListEntries(readConfigData(fileHandler, getConfigFile(fileHandler)), "servers", "url"), SUBSTITUTABLE, SECURE);
	}

	@Override
	protected boolean assetExists(String assetName) {
		try {
			File cnf = Server.getResources().getConfigFile("ldap.cnf");
			if (!cnf.exists()) {
				return false;
			}
			IData data = new com.wm.util.coder.IDataXMLCoder().readFromFile(cnf);
			return getListEntries(data, "servers", "url").containsKey(assetName);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		deleteByService("deleteServer", "url", assetId, assetName, messages);
	}
}
