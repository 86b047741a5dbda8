package com.wm.app.b2b.server.deployer.processors;

import com.wm.app.b2b.server.auth.saml.SAMLIssuerUtil;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;

import java.io.File;
import java.util.Map;

/**
 * Deployer for the trusted SAML issuers of config/security/saml/trusted_saml_issuers.cnf; deploy
 * adds or updates each issuer through SAMLIssuerUtil.
 */
public class SAMLIssuersDeployerImpl extends AbstractEntryDeployerImpl {

	public SAMLIssuersDeployerImpl() {
		super("issamlissuer", "samlissuers", "SAMLIssuer", new String[] { "TruststoreAlias", "CertAlias", "ClockSkew" }, null);
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		// The path is built from the resources of the root directory, so extract reads the source
		// home's file and not the running server's.
		return new File(fileHandler.getResources().getConfigDir(),
				"security" + File.separator + "saml" + File.separator + "trusted_saml_issuers.cnf");
	}

	@Override
	protected Map<String, IData> getEntries(IData config) {
		return getDocumentEntries(config);
	}

	@Override
	protected void addOrUpdate(IData data) throws Exception {
		// Used for new and existing issuers alike; exists is not consulted before the call.
		SAMLIssuerUtil.addIssuer(data);
	}

	@Override
	protected boolean exists(String name) throws Exception {
		// A null lookup result means the issuer is absent.
		return SAMLIssuerUtil.getSAMLIssuer(name) != null;
	}

	@Override
	protected void delete(String name) throws Exception {
		SAMLIssuerUtil.deleteIssuer(name);
	}
}
