package com.wm.app.b2b.server.deployer.processors;

import com.wm.app.b2b.server.auth.KerberosAliasUtil;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;

import java.io.File;
import java.util.Map;

/**
 * Deployer for the Kerberos aliases of config/security/kerberos/kerberos_aliases.cnf; deploy adds
 * or updates each alias through KerberosAliasUtil.
 */
public class KerberosSettingsDeployerImpl extends AbstractEntryDeployerImpl {

	public KerberosSettingsDeployerImpl() {
		// PrincipalPassword is the only secure setting; the four other names may be substituted.
		super("iskerberosconfig", "kerberos", "KerberosConfig",
				new String[] { "JaasContext", "PrincipalName", "ServicePrincipalName", "ServicePrincipalNameFormat" },
				new String[] { "PrincipalPassword" });
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		// The path is built with File.separator, so it resolves on any platform.
		return new File(fileHandler.getResources().getConfigDir(),
				"security" + File.separator + "kerberos" + File.separator + "kerberos_aliases.cnf");
	}

	@Override
	protected Map<String, IData> getEntries(IData config) {
		// Each document of the file is one alias, keyed by its name.
		return getDocumentEntries(config);
	}

	@Override
	protected void addOrUpdate(IData data) {
		KerberosAliasUtil.addKerberosAlias(data);
	}

	@Override
	protected boolean exists(String name) throws Exception {
		// Asks the running server for the alias instead of reading the file.
		return KerberosAliasUtil.getKerberosAlias(name) != null;
	}

	@Override
	protected void delete(String name) {
		KerberosAliasUtil.deleteKrbAlias(name);
	}
}
