package com.wm.app.b2b.server.deployer.processors;

import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.Map;

/**
 * Deployer for SFTP server aliases, the records of config/sftp/sftpServerAliases.cnf (one under each alias
 * name); deploy adds or updates each alias through SFTPClientManager.
 */
public class SFTPServerAliasDeployerImpl extends AbstractEntryDeployerImpl {

	public SFTPServerAliasDeployerImpl() {
		super("issftpserveralias", "sftpserveraliases", "SFTPServerAlias", new String[] { "hostName", "port", "proxyAlias" }, new String[0]);
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return new File(fileHandler.getResources().getSFTPDir(), "sftpServerAliases.cnf");
	}

	@Override
	protected Map<String, IData> getEntries(IData config) {
		return getDocumentEntries(config);
	}

	@Override
	protected void addOrUpdate(IData data) throws Exception {
		if (exists(IDataUtil.getString(data.getCursor(), "alias"))) {
			SFTPClientManager.getInstance().updateServerAlias(data);
		} else {
			SFTPClientManager.getInstance().addServerAlias(data);
		}
	}

	@Override
	protected boolean exists(String name) {
		return hasAlias(SFTPClientManager.getInstance().listServerAliases(), name);
	}

	@Override
	protected void delete(String name) throws Exception {
		SFTPClientManager.getInstance().deleteServerAlias(IDataFactory.create(new Object[][] { { "alias", name } }));
	}
}
