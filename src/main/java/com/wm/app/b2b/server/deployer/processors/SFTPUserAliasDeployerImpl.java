package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.List;

/**
 * Deployer for SFTP user aliases, the SFTPUserAliases of config/sftp/sftpUserAliases.cnf; deploy adds or
 * updates each alias through SFTPClientManager.
 */
public class SFTPUserAliasDeployerImpl extends AbstractDeployerImpl {

	private static final String[] SUBSTITUTABLE = { "userName", "sftpServerAlias" };
	private static final String[] SECURE = { "password" };

	@Override
	public String getAssetImplementationType() {
		return "issftpuseralias";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return new File(fileHandler.getResources().getSFTPDir(), "sftpUserAliases.cnf");
	}

	@Override
	protected String getOutputFolderName() {
		return "sftpuseraliases";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		return extractEntries(fileHandler, messages, "SFTPUserAlias",
				getListEntries(readConfigData(fileHandler, getConfigFile(fileHandler)), "SFTPUserAliases", "alias"), SUBSTITUTABLE, SECURE);
	}

	@Override
	protected void deployData(IData data, ComponentConfig component, List<AcdlReportMessage> messages) throws Exception {
		SFTPClientManager manager = SFTPClientManager.getInstance();
		if (exists(data)) {
			manager.updateUserAlias(data);
		} else {
			manager.createUserAlias(data);
		}
	}

	private static boolean exists(IData data) {
		return exists(IDataUtil.getString(data.getCursor(), "alias"));
	}

	private static boolean exists(String alias) {
		IData[] aliases = SFTPClientManager.getInstance().listUserAliases();
		if (aliases != null && alias != null) {
			for (IData a : aliases) {
				if (alias.equals(IDataUtil.getString(a.getCursor(), "alias"))) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected boolean assetExists(String assetName) {
		try {
			return exists(assetName);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		if (!assetExists(assetName)) {
			addWarningMessage(messages, DeployerUtils.formatMessage("assetDoesNotExist", assetId), assetId, getAssetImplementationType());
			return;
		}
		try {
			SFTPClientManager manager = SFTPClientManager.getInstance();
			IData data = IDataFactory.create(new Object[][] { { "alias", assetName } });
			manager.removeUserAlias(data);
		} catch (Exception e) {
			throw new DeployerException(e);
		}
		addDeleteMessage(messages, DeployerUtils.formatMessage("deleteAsset", assetId), assetId);
	}
}
