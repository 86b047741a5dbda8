package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.List;

/**
 * Deployer for the LDAP directories of config/ldap.cnf (its "servers" list, by URL); deploy adds
 * or updates them through wm.server.ldap:addServer.
 */
public class LDAPConfigurationDeployerImpl extends AbstractDeployerImpl {

	/**
	 * The password is listed as secure; the url and directory lookup settings may be substituted.
	 */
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
		// Each element of the "servers" list is one directory, keyed by its url.
		return extractEntries(fileHandler, messages, "LDAPDirectoryName",
				getListEntries(readConfigData(fileHandler, getConfigFile(fileHandler)), "servers", "url"), SUBSTITUTABLE, SECURE);
	}

	@Override
	protected boolean assetExists(String assetName) {
		// Exists only when the name matches a configured url, in either accepted form.
		return urlOf(assetName) != null;
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		String url = urlOf(assetName);
		// deleteServer needs the real url; when none matches, the asset name is sent unchanged.
		deleteByService("deleteServer", "url", assetId, url != null ? url : assetName, messages);
	}

	/** The url of the configured directory that the asset name (a url, or its colons as dots) names. */
	private String urlOf(String assetName) {
		try {
			File cnf = Server.getResources().getConfigFile("ldap.cnf");
			// A missing ldap.cnf names no directory.
			if (cnf.exists()) {
				IData data = new IDataXMLCoder().readFromFile(cnf);
				for (String url : getListEntries(data, "servers", "url").keySet()) {
					// Accepts the url itself or its runtime name formed with no prefix.
					if (url.equals(assetName) || DeployerUtils.formRuntimeComponentName(null, url).equals(assetName)) {
						return url;
					}
				}
			}
		} catch (Exception e) {
			// an unreadable file names no directory
		}
		return null;
	}
}
