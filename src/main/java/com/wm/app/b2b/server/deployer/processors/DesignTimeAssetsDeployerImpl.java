package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.ReleaseEntryInfo;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.handlers.AssetHandler;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerHolder;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerManager;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Deployer for design-time assets, the namespace assets that travel inside packages. They are
 * exported with their package, so extract gives no components; the other operations are passed
 * to the asset handlers registered in assethandlers.cnf. Also builds the release manifest entries
 * of an exported package.
 */
public class DesignTimeAssetsDeployerImpl extends AbstractDeployerImpl {

	@Override
	public String getAssetImplementationType() {
		return "design";
	}

	/**
	 * Handlers come in the order of their holders; a failure to read the configuration leaves the
	 * list empty, and every operation then does nothing.
	 */
	private List<AssetHandler> getHandlers() {
		List<AssetHandler> handlers = new ArrayList<AssetHandler>();
		try {
			List<AssetHandlerHolder> holders = AssetHandlerManager.instance().getAssetHandlerHolders();
			if (holders != null) {
				for (AssetHandlerHolder holder : holders) {
					handlers.add(holder.getAssetHandler());
				}
			}
		} catch (Exception e) {
			// no handler configuration: nothing to pass on
		}
		return handlers;
	}

	/**
	 * Design-time assets are extracted with their packages.
	 */
	@Override
	public boolean canExtractAssets(FileHandler fileHandler) {
		// This is true even offline, because extract makes no components.
		return true;
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// The assets go with their packages, so no separate components are made.
		return new ArrayList<ComponentConfig>();
	}

	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// A simulation does nothing and adds no messages.
		if (isSimulate) {
			return;
		}
		List<AssetHandler> handlers = getHandlers();
		for (AssetHandler handler : handlers) {
			handler.preDeploy(compositeConfig, messages);
		}
		// Every handler's preDeploy finishes before any handler's postDeploy starts.
		for (AssetHandler handler : handlers) {
			handler.postDeploy(compositeConfig, messages);
		}
	}

	@Override
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig,
			FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		for (AssetHandler handler : getHandlers()) {
			handler.createPartialContribution(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
		}
	}

	@Override
	public void checkIfAssetExists(IData[] assets) {
		List<IData> list = Arrays.asList(assets);
		for (AssetHandler handler : getHandlers()) {
			handler.checkIfAssetExists(list);
		}
	}

	@Override
	public void deleteAssets(List<Map<String, String>> assetList, List<AcdlReportMessage> messages, boolean simulate) throws DeployerException {
		// A simulation deletes nothing and adds no messages.
		if (simulate) {
			return;
		}
		List<IData> list = new ArrayList<IData>();
		// Each map becomes an IData with the same keys, and one list is shared by all handlers.
		for (Map<String, String> asset : assetList) {
			IData data = IDataFactory.create();
			IDataCursor cur = data.getCursor();
			for (Map.Entry<String, String> e : asset.entrySet()) {
				IDataUtil.put(cur, e.getKey(), e.getValue());
			}
			cur.destroy();
			list.add(data);
		}
		for (AssetHandler handler : getHandlers()) {
			handler.deleteAssets(list, messages);
		}
	}

	@Override
	public List<IData> getAssetReferences(IData[] references, List<AcdlReportMessage> messages) throws DeployerException {
		List<IData> out = new ArrayList<IData>();
		List<IData> list = Arrays.asList(references);
		for (AssetHandler handler : getHandlers()) {
			// Results are joined in handler order, and duplicates are not removed.
			out.addAll(handler.getAssetReferences(list, messages));
		}
		return out;
	}

	/**
	 * Reads a package manifest; when it is missing or unreadable, its backup.
	 */
	public static Values readManifest(File manifestFile, File backupManifestFile) throws IOException {
		XMLCoder coder = new XMLCoder();
		// The backup is used when the manifest is missing, is not a file, or fails to read; if no
		// backup exists either, the read error is rethrown.
		if (manifestFile != null && manifestFile.isFile()) {
			try {
				return coder.readFromFile(manifestFile);
			} catch (IOException e) {
				if (backupManifestFile == null || !backupManifestFile.isFile()) {
					throw e;
				}
			}
		}
		if (backupManifestFile != null && backupManifestFile.isFile()) {
			return coder.readFromFile(backupManifestFile);
		}
		// Reached only when neither file could be used.
		throw new IOException("Cannot read package manifest " + manifestFile);
	}

	/**
	 * The release manifest entries of an exported package of the given release type ("full" or
	 * "partial"): its name, version, description, build and patches from the manifest, and the
	 * target server version from the build properties.
	 */
	public static Values createManifestEntries(String packageName, String type, File manifestFile, File backupManifestFile,
			Map<String, String> properties) throws IOException {
		Values manifest = readManifest(manifestFile, backupManifestFile);
		Values entries = new Values();
		entries.put(ReleaseEntryInfo.NAME_KEY, packageName);
		entries.put("type", type);
		// Absent manifest keys are skipped, so the entries lack them rather than holding null.
		copy(manifest, "version", entries, ReleaseEntryInfo.RELEASE_VERSION_KEY);
		copy(manifest, "description", entries, ReleaseEntryInfo.DESCRIPTION_KEY);
		copy(manifest, "build", entries, ReleaseEntryInfo.BUILD_KEY);
		copy(manifest, "patch_nums", entries, ReleaseEntryInfo.PATCH_NUMS_KEY);
		copy(manifest, "jvm_version", entries, ReleaseEntryInfo.JVM_VERSION_KEY);
		// the name and version the package is installed under on the target
		entries.put("target_pkg_name", packageName);
		// The target version is the package's own manifest version.
		copy(manifest, "version", entries, ReleaseEntryInfo.TARGET_PKG_VERSION);
		// Null properties are treated as empty.
		Map<String, String> props = properties != null ? properties : Collections.<String, String>emptyMap();
		String target = props.get("MinimumTargetRuntimeVersion");
		// The target server version is set only when the build properties give one.
		if (target != null) {
			entries.put(ReleaseEntryInfo.TARGET_SERVER_VERSION, target);
		}
		return entries;
	}

	private static void copy(Values from, String fromKey, Values to, String toKey) {
		Object value = from.get(fromKey);
		if (value != null) {
			to.put(toKey, value);
		}
	}
}
