package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.List;
import java.util.Map;

/**
 * Deployer for the named entries of one configuration file: extract takes each entry as a
 * component, and deploy, the existence check and delete go through the server's keeper of that
 * kind of entry.
 */
public abstract class AbstractEntryDeployerImpl extends AbstractDeployerImpl {

	private final String type;
	private final String folder;
	private final String prefix;
	private final String[] substitutable;
	private final String[] secure;

	/**
	 * prefix starts each component name made by extract; substitutable and secure are the property
	 * names passed unchanged to extractEntries.
	 */
	protected AbstractEntryDeployerImpl(String type, String folder, String prefix, String[] substitutable, String[] secure) {
		this.type = type;
		this.folder = folder;
		this.prefix = prefix;
		this.substitutable = substitutable;
		this.secure = secure;
	}

	/** The entries of the configuration document, by name. */
	protected abstract Map<String, IData> getEntries(IData config);

	/** Adds the entry, or updates it when one of its name exists. */
	protected abstract void addOrUpdate(IData data) throws Exception;

	/**
	 * Whether an entry of the name exists; assetExists treats an exception from here as absent.
	 */
	protected abstract boolean exists(String name) throws Exception;

	protected abstract void delete(String name) throws Exception;

	@Override
	public String getAssetImplementationType() {
		return type;
	}

	@Override
	protected String getOutputFolderName() {
		return folder;
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// The configuration is read through readConfigData, and getEntries picks the named entries
		// from it.
		return extractEntries(fileHandler, messages, prefix,
				getEntries(readConfigData(fileHandler, getConfigFile(fileHandler))), substitutable, secure);
	}

	@Override
	protected void deployData(IData data, ComponentConfig component, List<AcdlReportMessage> messages) throws Exception {
		addOrUpdate(data);
	}

	@Override
	protected boolean assetExists(String assetName) {
		// Any exception counts as not existing, so deleteAsset then only warns instead of failing.
		try {
			return exists(assetName);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// A missing asset gives a warning, not an error, and delete is not called.
		if (!assetExists(assetName)) {
			addWarningMessage(messages, DeployerUtils.formatMessage("assetDoesNotExist", assetId), assetId, getAssetImplementationType());
			return;
		}
		try {
			delete(assetName);
		} catch (Exception e) {
			// The keeper's exception is wrapped so that callers see only DeployerException.
			throw new DeployerException(e);
		}
		addDeleteMessage(messages, DeployerUtils.formatMessage("deleteAsset", assetId), assetId);
	}

	/** Whether an entry whose "alias" is the name is in the list. */
	protected static boolean hasAlias(IData[] aliases, String name) {
		// A null list or name gives false, and an entry without an alias string never matches.
		if (aliases != null && name != null) {
			for (IData a : aliases) {
				if (name.equals(IDataUtil.getString(a.getCursor(), "alias"))) {
					return true;
				}
			}
		}
		return false;
	}
}
