package com.wm.app.b2b.server.deployer.config;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ns.BlazeRuleServiceAsset;
import com.zallador.is.metadata.assets.ns.CServiceAsset;
import com.zallador.is.metadata.assets.ns.FlowServiceAsset;
import com.zallador.is.metadata.assets.ns.JavaServiceAsset;
import com.zallador.is.metadata.assets.ns.NSJMSTriggerAsset;
import com.zallador.is.metadata.assets.ns.NSRecordAsset;
import com.zallador.is.metadata.assets.ns.NSSchemaAsset;
import com.zallador.is.metadata.assets.ns.NSServiceAsset;
import com.zallador.is.metadata.assets.ns.NSTriggerAsset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.zallador.is.metadata.assets.ns.SpecServiceAsset;
import com.zallador.is.metadata.assets.ns.WSConnectorServiceAsset;
import com.zallador.is.metadata.assets.ns.WSDConsumerAsset;
import com.zallador.is.metadata.assets.ns.WSDProviderAsset;
import com.zallador.is.metadata.assets.ns.XSLTServiceAsset;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerHolder;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerManager;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;

import java.io.File;
import java.util.List;

/**
 * Builds deployer components: for a runtime asset from its name and implementation type, and
 * for a package and the namespace assets in it from the extracted asset. Namespace assets of a
 * kind the deployer does not know are offered to the registered asset handlers.
 */
public class ComponentConfigFactory {

	private static final ComponentConfigFactory INSTANCE = new ComponentConfigFactory();

	private ComponentConfigFactory() {
	}

	public static ComponentConfigFactory instance() {
		return INSTANCE;
	}

	/**
	 * A component of the given name whose implementation is of the given type.
	 */
	public static ComponentConfig createComponentConfig(String name, String implementationType) {
		ComponentConfig component = new ComponentConfig(name);
		component.setImplementation(new ImplementationConfig(implementationType));
		return component;
	}

	/**
	 * The component for an extracted asset, or null for an asset that is not deployed on its own.
	 */
	public ComponentConfig createComponentConfig(Asset asset, List<AcdlReportMessage> messages) throws DeployerException {
		// Packages get a runtime name built with the package prefix. Every other asset is named
		// through formComponentName.
		if (asset instanceof PackageAsset) {
			String pkgName = asset.getName();
			ComponentConfig component = createComponentConfig(
					DeployerUtils.formRuntimeComponentName(DeployerConfigConstants.PACKAGE_NAME_PREFIX, pkgName),
					DeployerConfigConstants.IMPL_TYPE_ESBPACKAGE);
			component.setDisplayName(pkgName);
			return component;
		}
		String type = getDeployerAssetType(asset);
		if (type != null) {
			ComponentConfig component = createComponentConfig(DeployerUtils.formComponentName(asset.getName()), type);
			component.setDisplayName(asset.getDisplayName());
			return component;
		}
		// kinds the deployer does not know itself
		for (AssetHandlerHolder holder : getAssetHandlerHolders()) {
			ComponentConfig component = holder.getAssetHandler().extract(asset, messages);
			if (component != null) {
				return component;
			}
		}
		return null;
	}

	private List<AssetHandlerHolder> getAssetHandlerHolders() {
		try {
			List<AssetHandlerHolder> holders = AssetHandlerManager.instance().getAssetHandlerHolders();
			if (holders != null) {
				return holders;
			}
		} catch (Exception e) {
			// no handler configuration available
		}
		return java.util.Collections.emptyList();
	}

	/**
	 * The deployer implementation type of an asset, or null for one it does not deploy by type.
	 * Subclasses are tested before the classes they extend.
	 */
	public String getDeployerAssetType(Asset asset) {
		// The order of these tests decides the type. An asset that passes more than one test gets
		// the first match, for example an NSJMSTriggerAsset that is also an NSTriggerAsset.
		// NSServiceAsset is tested last, so any asset matched above it never gets the ESB service
		// type.
		if (asset instanceof PackageAsset) {
			return DeployerConfigConstants.IMPL_TYPE_ESBPACKAGE;
		}
		if (asset instanceof BlazeRuleServiceAsset) {
			return DeployerConfigConstants.IMPL_TYPE_BLAZE_RULE_SERVICE;
		}
		if (asset instanceof WSConnectorServiceAsset) {
			return DeployerConfigConstants.IMPL_TYPE_WSCONNECTOR;
		}
		if (asset instanceof FlowServiceAsset) {
			return DeployerConfigConstants.IMPL_TYPE_FLOW_SERVICE;
		}
		if (asset instanceof CServiceAsset) {
			return DeployerConfigConstants.IMPL_TYPE_C_SERVICE;
		}
		if (asset instanceof JavaServiceAsset) {
			return DeployerConfigConstants.IMPL_TYPE_JAVA_SERVICE;
		}
		if (asset instanceof XSLTServiceAsset) {
			return DeployerConfigConstants.IMPL_TYPE_XSLT_SERVICE;
		}
		if (asset instanceof SpecServiceAsset) {
			return DeployerConfigConstants.IMPL_TYPE_SPECIFICATION;
		}
		if (asset instanceof NSSchemaAsset) {
			return DeployerConfigConstants.IMPL_TYPE_SCHEMA;
		}
		if (asset instanceof NSRecordAsset) {
			return DeployerConfigConstants.IMPL_TYPE_DOC_TYPE;
		}
		if (asset instanceof NSJMSTriggerAsset) {
			return DeployerConfigConstants.IMPL_TYPE_JMSTRIGGER;
		}
		if (asset instanceof NSTriggerAsset) {
			return DeployerConfigConstants.IMPL_TYPE_TRIGGER;
		}
		if (asset instanceof WSDProviderAsset) {
			return DeployerConfigConstants.IMPL_TYPE_WSD_PROVIDER;
		}
		if (asset instanceof WSDConsumerAsset) {
			return DeployerConfigConstants.IMPL_TYPE_WSD_CONSUMER;
		}
		if (asset instanceof NSServiceAsset) {
			return DeployerConfigConstants.IMPL_TYPE_ESBSERVICE;
		}
		return null;
	}

	/**
	 * Adds a component for each top-level file and folder of the package outside its namespace
	 * (ns) and manifest, so that they travel with the package composite.
	 */
	public void createComponentForPackageFilesAndFolders(String packageName, CompositeConfig compositeConfig) {
		File pkgDir = Server.getResources().getPackageDir(packageName);
		// listFiles returns null when the path is not a readable directory. In that case no
		// components are added.
		File[] entries = pkgDir.listFiles();
		if (entries == null) {
			return;
		}
		// Sorting gives the components a stable order, whatever order the file system lists them
		// in.
		java.util.Arrays.sort(entries);
		for (File entry : entries) {
			String name = entry.getName();
			if ("ns".equals(name) || "manifest.v3".equals(name)) {
				continue;
			}
			String type = entry.isDirectory() ? DeployerConfigConstants.IMPL_TYPE_ESB_FOLDER
					: DeployerConfigConstants.IMPL_TYPE_ESB_FILE;
			// Package "Orders" with folder "config" gives formComponentName("Orders.config"),
			// displayed as "config".
			ComponentConfig component = createComponentConfig(
					DeployerUtils.formComponentName(packageName + "." + name), type);
			component.setDisplayName(name);
			compositeConfig.addComponent(component);
		}
	}
}
