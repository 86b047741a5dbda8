package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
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
import com.wm.util.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Deployer for the server's certificate settings: the server.cnf properties of its SSL and
 * certificate configuration, as one asset with one substitutable property each; deploy sets them
 * through wm.server.admin:setSettings.
 */
public class CertificateSettingsDeployerImpl extends AbstractDeployerImpl {

	/**
	 * Matched as plain string prefixes, so a prefix without a trailing dot also matches any longer
	 * key that starts with it.
	 */
	private static final String[] PREFIXES = { "watt.security.ssl.", "watt.security.cert", "watt.net.ssl.",
			"watt.security.keyStore", "watt.security.trustStore", "watt.server.ssl." };

	@Override
	public String getAssetImplementationType() {
		return "iscertificatesettings";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile("server.cnf");
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.admin";
	}

	@Override
	protected String getAddOrUpdateServiceName() {
		return "setSettings";
	}

	private static boolean isCertificateSetting(String key) {
		for (String prefix : PREFIXES) {
			if (key.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		int successCount = 0;
		int failCount = 0;
		ComponentConfig component = null;
		try {
			Properties props = loadServerCnf(fileHandler);
			component = ComponentConfigFactory.createComponentConfig(
					DeployerUtils.formRuntimeComponentName("CertificateSettingsAlias", getAssetImplementationType()), getAssetImplementationType());
			component.setDisplayName("Certificate Settings");
			// The sorted copy gives the properties a stable alphabetical order.
			for (String key : new TreeSet<String>(props.stringPropertyNames())) {
				if (isCertificateSetting(key)) {
					component.addProperty(new PropertyConfig(key, props.getProperty(key), getDisplayName(key)));
				}
			}
			// With no certificate setting there is no component, and neither success nor failure
			// is counted.
			if (!component.getProperties().isEmpty()) {
				components.add(component);
				successCount++;
			}
		} catch (Exception e) {
			// component is still null when the failure came before its creation.
			handleErrorOnExtract(messages, e, component);
			failCount++;
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return components;
	}

	@Override
	public void deploy(com.wm.app.b2b.server.deployer.config.CompositeConfig compositeConfig, FileHandler fileHandler,
			List<AcdlReportMessage> messages) throws DeployerException {
		// The input is built from the component properties, so substituted values are what gets
		// set.
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		int successCount = 0;
		int failCount = 0;
		for (ComponentConfig component : components) {
			try {
				IData in = IDataFactory.create();
				IDataCursor cur = in.getCursor();
				for (PropertyConfig property : component.getProperties()) {
					// Only certificate settings are sent, whatever other properties the component
					// carries.
					if (isCertificateSetting(property.getName())) {
						// A null value is sent as an empty string.
						IDataUtil.put(cur, property.getName(), property.getValue() != null ? property.getValue() : "");
					}
				}
				cur.destroy();
				checkServiceStatus(executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), in, component, messages));
				successCount++;
			} catch (Exception ex) {
				handleErrorOnDeploy(messages, ex, component);
				failCount++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	@Override
	protected boolean assetExists(String assetName) {
		// Any certificate setting on this server counts, so the asset name plays no part.
		for (Object key : Config.getProperties().keySet()) {
			if (isCertificateSetting(key.toString())) {
				return true;
			}
		}
		return false;
	}
}
