package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.FileUtil;
import com.wm.util.io.Streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Deployer for cache managers, one configuration file each in config/Caching. The files travel
 * as they are; deploy writes each into a temporary file and saves it through
 * CacheManagerUtil.saveConfiguration, which copies it into the caching directory and reads it.
 */
public class CacheManagerDeployerImpl extends AbstractDeployerImpl {

	@Override
	public String getAssetImplementationType() {
		return "iscachemanager";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getCachingDir();
	}

	@Override
	protected String getOutputFolderName() {
		return "cachemanagers";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		int successCount = 0;
		int failCount = 0;
		// listFiles gives null when the directory is missing, which leads to no components but
		// still a summary.
		File[] files = getConfigFile(fileHandler).listFiles();
		if (files != null) {
			for (File f : files) {
				// Only regular files ending in .xml are cache managers; subdirectories are
				// skipped.
				if (!f.isFile() || !f.getName().endsWith(".xml")) {
					continue;
				}
				ComponentConfig component = null;
				try {
					component = ComponentConfigFactory.createComponentConfig(
							DeployerUtils.formRuntimeComponentName("CacheManager", f.getName()), getAssetImplementationType());
					// Drops the four characters of ".xml"; for example, "orders.xml" shows as
					// "orders".
					component.setDisplayName(f.getName().substring(0, f.getName().length() - 4));
					addDataToZipFile(f, component.getName(), fileHandler);
					components.add(component);
					successCount++;
				} catch (Exception e) {
					// One failing file is reported and counted, and the others still go on;
					// component is null when its creation failed.
					handleErrorOnExtract(messages, e, component);
					failCount++;
				}
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return components;
	}

	@Override
	protected void deployComponent(CompositeConfig compositeConfig, ComponentConfig component, FileHandler fileHandler, List<AcdlReportMessage> messages) throws Exception {
		// A simulation only reports and writes nothing.
		if (isSimulate) {
			addSimulateMessage(messages, component);
			return;
		}
		// the file keeps its name, the component name without its prefix
		String fileName = getNameFromAssetId(component.getName());
		// A name with a path separator or a leading ".." is refused, so the temporary file stays
		// inside tempDir.
		if (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || fileName.startsWith("..")) {
			throw new DeployerException("Invalid cache manager file name: " + fileName);
		}
		// A fresh directory lets the file keep its own name without clashing with other files.
		File tempDir = Files.createTempDirectory("cachemanager").toFile();
		try {
			File temp = new File(tempDir, fileName);
			InputStream in = getFileFromComponent(component, fileHandler, getOutputFolderName());
			try {
				OutputStream out = new FileOutputStream(temp);
				try {
					Streams.pipe(in, out, 8192, -1, false);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// Runs only after both streams are closed, so the file is complete when it is saved.
			CacheManagerUtil.saveConfiguration(temp, true);
		} finally {
			try {
				// The temporary directory is removed even when the save fails.
				FileUtil.rmDir(tempDir);
			} catch (java.io.IOException e) {
				// cleanup failures are ignored
			}
		}
	}

	@Override
	protected boolean assetExists(String assetName) {
		// The asset name is the file name within the caching directory.
		return new File(Server.getResources().getCachingDir(), assetName).isFile();
	}
}
