package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.certificate.CertificateMapEntry;
import com.wm.app.b2b.server.certificate.CertificateMapper;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Deployer for the client certificate to user mappings of the certificate map. Each mapping is
 * one asset named serial@usage@issuer that carries the certificate (DER, base64), the user and
 * the usage; the user is a substitutable property and a reference. Deploy maps the certificate
 * through CertificateMapper.
 */
public class ClientCertificatesDeployerImpl extends AbstractDeployerImpl {

	@Override
	public String getAssetImplementationType() {
		return "isclientcerts";
	}

	@Override
	protected String getOutputFolderName() {
		return "clientcerts";
	}

	/**
	 * The serial is decimal; for example, serial 4660, usage 1 and issuer "CN=Test CA" give
	 * "4660@1@CN=Test CA".
	 */
	private static String mappingName(X509Certificate cert, int usage) {
		return cert.getSerialNumber().toString() + "@" + usage + "@" + cert.getIssuerX500Principal().getName();
	}

	/**
	 * The mappings are read from the ISInternal database, so only while the JDBC pools are up;
	 * an offline export does not start them.
	 */
	@Override
	public boolean canExtractAssets(FileHandler fileHandler) {
		return JDBCConnectionManager.getConnPoolAdmin() != null;
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		CertificateMapEntry[] entries;
		try {
			CertificateMapper mapper = CertificateMapper.current();
			// Without a current mapper there is nothing to extract.
			entries = mapper == null ? new CertificateMapEntry[0] : mapper.listMappings();
		} catch (Exception e) {
			// A failure to list the mappings ends the whole extract instead of counting as one
			// failure.
			throw new DeployerException(e);
		}
		int successCount = 0;
		int failCount = 0;
		for (CertificateMapEntry entry : entries) {
			ComponentConfig component = null;
			try {
				X509Certificate cert = entry.getCertificate();
				// A mapping without a user gets an empty user name.
				String userName = entry.getUser() != null ? entry.getUser().getName() : "";
				component = ComponentConfigFactory.createComponentConfig(
						DeployerUtils.formRuntimeComponentName("ClientCert", mappingName(cert, entry.getUsage())), getAssetImplementationType());
				component.setDisplayName(userName + " (" + cert.getSubjectX500Principal().getName() + ")");
				component.addProperty(new PropertyConfig("user", userName, getDisplayName("user")));
				UsersDeployerImpl.addUserReference(component, userName);
				IData data = IDataFactory.create();
				IDataCursor cur = data.getCursor();
				// The DER encoding is stored as base64; toCertificate reverses it on deploy.
				IDataUtil.put(cur, "certificate", Base64.getEncoder().encodeToString(cert.getEncoded()));
				IDataUtil.put(cur, "usage", String.valueOf(entry.getUsage()));
				cur.destroy();
				// The data file holds only the certificate and the usage; the user travels as the
				// substitutable "user" property.
				addDataToZipFile(data, component.getName(), fileHandler);
				components.add(component);
				successCount++;
			} catch (Exception e) {
				handleErrorOnExtract(messages, e, component);
				failCount++;
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return components;
	}

	private static X509Certificate toCertificate(String base64) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
	}

	@Override
	protected void deployData(IData data, ComponentConfig component, List<AcdlReportMessage> messages) throws Exception {
		IDataCursor cur = data.getCursor();
		String userName = IDataUtil.getString(cur, "user");
		X509Certificate cert = toCertificate(IDataUtil.getString(cur, "certificate"));
		// A missing or non-numeric usage throws NumberFormatException.
		int usage = Integer.parseInt(IDataUtil.getString(cur, "usage"));
		cur.destroy();
		User user = UserManager.getUser(userName);
		// The user must already exist on the target, so users have to be deployed first.
		if (user == null) {
			throw new DeployerException("User " + userName + " does not exist.");
		}
		CertificateMapper mapper = CertificateMapper.current();
		// a certificate mapped before is mapped again to the deployed user
		mapper.removeMapping(cert, usage);
		// If the add fails, the earlier mapping stays removed.
		if (!mapper.addMapping(user, cert, usage)) {
			throw new DeployerException("Cannot map the certificate of " + component.getDisplayName());
		}
	}

	@Override
	protected boolean assetExists(String assetName) {
		try {
			// The limit of 3 keeps any "@" inside the issuer name within the last part.
			String[] parts = assetName.split("@", 3);
			return parts.length == 3
					&& CertificateMapper.current().getMapEntry(parts[2], parts[0], Integer.parseInt(parts[1])) != null;
		} catch (Exception e) {
			// A malformed name, a non-numeric usage or a missing mapper counts as absent.
			return false;
		}
	}
}
