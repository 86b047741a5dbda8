package com.wm.app.b2b.server.deployer.processors;

import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.wm.app.b2b.server.sftp.client.SFTPServerAlias;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Deployer for SFTP server aliases, the records of config/sftp/sftpServerAliases.cnf (one under each alias
 * name); deploy adds or updates each alias through SFTPClientManager, which takes the host key the record
 * carries from a key file in the SFTP temporary directory.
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
		SFTPServerAlias alias = SFTPServerAlias.fromIData(data);
		// The record carries the host key inline, while SFTPClientManager takes a key file. The
		// key is therefore written to "<alias>.pub" in the SFTP temporary directory, and that path
		// is put under hostKeyLocation.
		File keyFile = new File(SFTPClientManager.getInstance().getSFTPTempDir(null), alias.getAlias() + ".pub");
		IDataCursor cur = data.getCursor();
		// The file holds the key type, one space and the hostKey text, in UTF-8.
		Files.write(keyFile.toPath(), (alias.getHostKeyType() + " " + IDataUtil.getString(cur, "hostKey")).getBytes(StandardCharsets.UTF_8));
		IDataUtil.put(cur, "hostKeyLocation", keyFile.getPath());
		cur.destroy();
		try {
			// Add or update is chosen here by listing the current aliases on each call.
			if (exists(alias.getAlias())) {
				SFTPClientManager.getInstance().updateServerAlias(data);
			} else {
				SFTPClientManager.getInstance().addServerAlias(data);
			}
		} finally {
			// The key file is removed whether the add or update returns or throws.
			keyFile.delete();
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
