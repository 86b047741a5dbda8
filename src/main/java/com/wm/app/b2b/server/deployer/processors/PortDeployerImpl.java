package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ListenerFactory;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.processors.helpers.PortHelper;
import com.wm.app.b2b.server.deployer.processors.helpers.PortHelperFactory;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Deployer for ports: the listeners of each package's config/listeners.cnf whose protocol has a
 * PortHelper. The helper picks the substitutable settings on extract and lays them back on
 * deploy, where the listener is created through its factory and registered in its package,
 * replacing a listener of the same key.
 */
public class PortDeployerImpl extends AbstractDeployerImpl {

	@Override
	public String getAssetImplementationType() {
		return "isport";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		// The packages directory; each package's config/listeners.cnf is read on extract.
		return fileHandler.getResources().getPackagesDir();
	}

	@Override
	protected String getOutputFolderName() {
		return "ports";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		int successCount = 0;
		int failCount = 0;
		// listFiles gives null when the directory cannot be listed; then nothing is extracted, but
		// the summary is still reported.
		File[] pkgDirs = getConfigFile(fileHandler).listFiles();
		if (pkgDirs != null) {
			// Sorting keeps package order, and so component order, the same on every run.
			java.util.Arrays.sort(pkgDirs);
			for (File pkgDir : pkgDirs) {
				File cnf = new File(new File(pkgDir, "config"), ListenerAdmin.LISTENERS_CNF);
				// Packages without a listeners file, and plain files, are skipped.
				if (!cnf.isFile()) {
					continue;
				}
				Values listeners = fileHandler.getFileAsValues(cnf).getValues(ListenerManager.LISTENERS);
				if (listeners == null) {
					continue;
				}
				for (Enumeration<?> e = listeners.elements(); e.hasMoreElements();) {
					Object o = e.nextElement();
					// Entries that are not Values are ignored without being counted.
					if (!(o instanceof Values)) {
						continue;
					}
					Values port = (Values) o;
					String key = port.getString("key");
					ComponentConfig component = null;
					try {
						// Created before the helper check, so a skipped port leaves no component
						// and counts neither as success nor as failure.
						component = ComponentConfigFactory.createComponentConfig(
								DeployerUtils.formRuntimeComponentName("Port", key), getAssetImplementationType());
						PortHelper helper = PortHelperFactory.getPortHelper(port.getString("protocol"), port, component);
						// ports of protocols without a helper are not deployed
						if (helper == null || key == null) {
							continue;
						}
						// The package name is stored in the port data before it is zipped, so
						// deploy can register the listener in the same package.
						port.put("pkg", pkgDir.getName());
						component.setDisplayName(key);
						helper.extractParameters();
						helper.addReferences();
						// Zipped after the helper has run, so the stored data includes the pkg
						// entry.
						addDataToZipFile(port, component.getName(), fileHandler);
						components.add(component);
						successCount++;
					} catch (Exception ex) {
						handleErrorOnExtract(messages, ex, component);
						failCount++;
					}
				}
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return components;
	}

	/**
	 * Rebuilds the port from the zipped data; a protocol with no helper fails the component
	 * instead of being skipped.
	 */
	@Override
	protected void deployComponent(CompositeConfig compositeConfig, ComponentConfig component, FileHandler fileHandler, List<AcdlReportMessage> messages) throws Exception {
		Values port = getValuesFromComponent(component, fileHandler, getOutputFolderName());
		PortHelper helper = PortHelperFactory.getPortHelper(port.getString("protocol"), port, component);
		if (helper == null) {
			throw new DeployerException(DeployerUtils.formatMessage("assetTypeNotSupported", port.getString("protocol")));
		}
		helper.setCompositeConfig(compositeConfig);
		// Substitution runs even when simulating, so its errors also show up in a simulated run.
		helper.substituteParameters();
		if (isSimulate) {
			addSimulateMessage(messages, component);
		} else {
			deployPort(helper.getData());
		}
	}

	private void deployPort(Values port) throws Exception {
		String pkg = port.getString("pkg");
		String key = port.getString("key");
		// the helpers give "enable" as yes or no
		port.put("enabled", String.valueOf("yes".equalsIgnoreCase(port.getString("enable"))));
		ListenerFactory factory = ListenerAdmin.getFactory(port.getString(ListenerManager.FACTORY_KEY));
		if (factory == null) {
			throw new DeployerException("No listener factory " + port.getString(ListenerManager.FACTORY_KEY) + " for port " + key);
		}
		// Created before the old listener is unregistered, so a failed creation leaves the
		// existing listener in place.
		ServerListenerIf listener = factory.createListener(port);
		// A listener with the same key in the same package is replaced.
		if (ListenerAdmin.getListener(key, pkg) != null) {
			ListenerAdmin.unregisterListener(key, pkg);
		}
		ListenerAdmin.registerListener(listener, pkg);
		ListenerManager manager = ListenerAdmin.getListenerManager(pkg);
		// Without a listener manager for the package, the listener is registered but not saved.
		if (manager != null) {
			manager.save(listener);
		}
	}

	@Override
	protected boolean assetExists(String assetName) {
		// Looked up by the asset name alone, with no package.
		return ListenerAdmin.getListener(assetName) != null;
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		ServerListenerIf listener = ListenerAdmin.getListener(assetName);
		// Deleting a missing port only warns.
		if (listener == null) {
			addWarningMessage(messages, DeployerUtils.formatMessage("assetDoesNotExist", assetId), assetId, getAssetImplementationType());
			return;
		}
		try {
			// Unregistered from the package the listener reports as its own.
			ListenerAdmin.unregisterListener(listener, listener.getPackage());
			addDeleteMessage(messages, DeployerUtils.formatMessage("deleteAsset", assetId), assetId);
		} catch (Exception e) {
			throw new DeployerException(e);
		}
	}
}
