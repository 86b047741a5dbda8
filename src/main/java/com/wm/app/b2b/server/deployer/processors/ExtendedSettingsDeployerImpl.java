package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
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
 * Deployer for the server's extended settings: each watt.* property of server.cnf is one asset
 * whose value can be substituted; deploy sets them through wm.server.admin:setSettings.
 */
public class ExtendedSettingsDeployerImpl extends AbstractDeployerImpl {

	@Override
	public String getAssetImplementationType() {
		return "isproperty";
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

	/**
	 * Makes one component per watt.* setting of server.cnf, holding its value as the "value"
	 * property.
	 */
	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		Properties props;
		try {
			props = loadServerCnf(fileHandler);
		} catch (Exception e) {
			throw new DeployerException(e);
		}
		int successCount = 0;
		int failCount = 0;
		// The TreeSet sorts the keys, so components come out in alphabetical order on every run.
		for (String key : new TreeSet<String>(props.stringPropertyNames())) {
			// Only watt.* keys become assets; other settings are skipped and counted neither as
			// success nor as failure.
			if (!key.startsWith("watt.")) {
				continue;
			}
			// Stays null if creation fails, so the error is then reported without a component.
			ComponentConfig component = null;
			try {
				component = ComponentConfigFactory.createComponentConfig(
						DeployerUtils.formRuntimeComponentName("ISProperty", key), getAssetImplementationType());
				component.setDisplayName(key);
				component.addProperty(new PropertyConfig("value", props.getProperty(key), getDisplayName("value")));
				components.add(component);
				successCount++;
			} catch (Exception e) {
				// A bad setting is reported and counted, and the remaining keys are still
				// extracted.
				handleErrorOnExtract(messages, e, component);
				failCount++;
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return components;
	}

	/**
	 * Sets each setting with its own call to setSettings; one failing setting does not stop the
	 * others.
	 */
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		int successCount = 0;
		int failCount = 0;
		for (ComponentConfig component : components) {
			try {
				// The setting key is recovered from the asset id.
				String key = getNameFromAssetId(component.getName());
				PropertyConfig value = component.getProperty("value");
				IData in = IDataFactory.create();
				IDataCursor cur = in.getCursor();
				// The input holds one pair named after the setting itself; a missing property or
				// value is sent as an empty string, not skipped.
				IDataUtil.put(cur, key, value != null && value.getValue() != null ? value.getValue() : "");
				cur.destroy();
				IData out = executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), in, component, messages);
				checkServiceStatus(out);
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
		// Checks the running server's configuration rather than server.cnf; a setting exists when
		// it has any value.
		return Config.getProperty(assetName) != null;
	}
}
