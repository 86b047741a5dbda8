package com.wm.app.b2b.server.deployer.processors;

import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;

import java.io.File;
import java.util.Map;

/**
 * Deployer for SFTP user aliases, the userAliases of config/sftp/sftpUserAliases.cnf; the password an
 * alias's handle holds is offered as its secure password, and deploy adds or updates each alias through
 * SFTPClientManager.
 */
public class SFTPUserAliasDeployerImpl extends AbstractEntryDeployerImpl {

	public SFTPUserAliasDeployerImpl() {
		super("issftpuseralias", "sftpuseraliases", "SFTPUserAlias", new String[] { "userName", "sftpServerAlias" }, new String[] { "password" });
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return new File(fileHandler.getResources().getSFTPDir(), "sftpUserAliases.cnf");
	}

	@Override
	protected Map<String, IData> getEntries(IData config) {
		// Entries come from the userAliases list, each named by its alias field.
		Map<String, IData> entries = getListEntries(config, "userAliases", "alias");
		for (IData entry : entries.values()) {
			IDataCursor cur = entry.getCursor();
			// A handle stands for a password in the password store. It is swapped for the plain
			// password under "password".
			String handle = IDataUtil.getString(cur, "passwordHandle");
			if (handle != null) {
				// a password the store does not give is not offered, and deploy reports it missing
				try {
					IDataUtil.put(cur, "password", DeployerUtils.retrievePasswordFromHandle(handle));
				} catch (PasswordManagerException e) {
				}
				// The handle is dropped whether or not the lookup succeeded, so a deployed record
				// never carries a handle.
				IDataUtil.remove(cur, "passwordHandle");
			}
			cur.destroy();
		}
		return entries;
	}

	@Override
	protected void addOrUpdate(IData data) throws Exception {
		// The alias name is read from the record. Add or update is decided by listing the user
		// aliases.
		if (exists(IDataUtil.getString(data.getCursor(), "alias"))) {
			SFTPClientManager.getInstance().updateUserAlias(data);
		} else {
			SFTPClientManager.getInstance().createUserAlias(data);
		}
	}

	@Override
	protected boolean exists(String name) {
		return hasAlias(SFTPClientManager.getInstance().listUserAliases(), name);
	}

	@Override
	protected void delete(String name) throws Exception {
		SFTPClientManager.getInstance().removeUserAlias(IDataFactory.create(new Object[][] { { "alias", name } }));
	}
}
