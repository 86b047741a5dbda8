package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Base of the per-asset-type deployers. Extracted assets are kept as one data file per component
 * in the deployer's output folder; the default deploy reads each file back, lays the component's
 * substitutable properties over it and hands it to the add-or-update service of the deployer's
 * service interface. Messages and summaries are built here for all deployers alike.
 */
public abstract class AbstractDeployerImpl implements IDeployer {

	/** With simulate set, deploy and delete only report what they would do. */
	protected boolean isSimulate;

	/**
	 * Only deploy and the five-argument executeService read this field. deleteAssets uses its own
	 * simulate argument instead.
	 */
	public void setSimulate(boolean simulate) {
		this.isSimulate = simulate;
	}

	public boolean isSimulate() {
		return isSimulate;
	}

	/**
	 * The configuration file or directory the assets are extracted from; null when the deployer
	 * does not read one.
	 */
	protected File getConfigFile(FileHandler fileHandler) {
		return null;
	}

	/**
	 * The folder of the archive that holds one data file per component.
	 */
	protected String getOutputFolderName() {
		// By default each deployer's files sit in a folder named after its implementation type.
		return getAssetImplementationType();
	}

	/**
	 * The service folder whose services read, add and delete the assets, for example
	 * "wm.server.access".
	 */
	protected String getServiceInterfaceName() {
		return null;
	}

	/**
	 * The service that adds or updates one asset.
	 */
	protected String getAddOrUpdateServiceName() {
		return null;
	}

	/**
	 * Assets can be extracted when the deployer reads no configuration file or when that file
	 * exists.
	 */
	public boolean canExtractAssets(FileHandler fileHandler) {
		File configFile = getConfigFile(fileHandler);
		// A null config file means there is nothing to check, so extraction is allowed.
		return configFile == null || configFile.exists();
	}

	// ------------------------------------------------------------------ deploy

	/**
	 * Deploys each component of this deployer's type through the add-or-update service.
	 */
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// Only components of this deployer's implementation type are taken. A failing component is
		// reported and counted, and the loop goes on with the next one.
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		int successCount = 0;
		int failCount = 0;
		for (ComponentConfig component : components) {
			try {
				deployComponent(compositeConfig, component, fileHandler, messages);
				successCount++;
			} catch (Exception ex) {
				handleErrorOnDeploy(messages, ex, component);
				failCount++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	/**
	 * Deploys one component: its data with the substituted properties through deployData, in
	 * simulate mode only the report.
	 */
	protected void deployComponent(CompositeConfig compositeConfig, ComponentConfig component, FileHandler fileHandler, List<AcdlReportMessage> messages) throws Exception {
		// The data file is read and the properties are applied before the simulate check. A
		// missing or unreadable file therefore fails the component in simulate mode too.
		IData data = getIDataFromComponent(component, fileHandler, getOutputFolderName());
		applyProperties(data, component);
		if (isSimulate) {
			addSimulateMessage(messages, component);
		} else {
			deployData(data, component, messages);
		}
	}

	/**
	 * Adds or updates one asset on this server from its data; by default through the
	 * add-or-update service.
	 */
	protected void deployData(IData data, ComponentConfig component, List<AcdlReportMessage> messages) throws Exception {
		IData out = executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), data);
		checkServiceStatus(out);
	}

	/**
	 * Reports that simulate mode would add or update the component.
	 */
	protected void addSimulateMessage(List<AcdlReportMessage> messages, ComponentConfig component) {
		// A null component falls back to the implementation type for the name, the id and the type
		// of the message.
		String name = component != null ? component.getDisplayName() : getAssetImplementationType();
		messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE,
				DeployerUtils.formatMessage("simulateInfoMessage", new Object[] { getAssetImplementationType(), name }),
				component != null ? component.getName() : getAssetImplementationType(),
				component != null ? component.getImplementationType() : getAssetImplementationType()));
	}

	/**
	 * Puts each property of the component into data, so substituted values replace the
	 * extracted ones.
	 */
	protected void applyProperties(IData data, ComponentConfig component) {
		IDataCursor cur = data.getCursor();
		for (PropertyConfig property : component.getProperties()) {
			// A property replaces any key of the same name in the extracted data. Keys with no
			// matching property keep their extracted values.
			IDataUtil.put(cur, property.getName(), property.getValue());
		}
		cur.destroy();
	}

	/**
	 * Turns a service result whose status says it failed into an exception.
	 */
	protected void checkServiceStatus(IData out) throws DeployerException {
		// A service that returns nothing counts as success.
		if (out == null) {
			return;
		}
		String status = IDataUtil.getString(out.getCursor(), "status");
		// Only "error", "failure" or "failed", in any case, count as failure. Any other status, or
		// no status, passes.
		if (status != null && (status.equalsIgnoreCase("error") || status.equalsIgnoreCase("failure")
				|| status.equalsIgnoreCase("failed"))) {
			String message = IDataUtil.getString(out.getCursor(), "message");
			// The service's message is preferred, and the status itself is used when there is
			// none.
			throw new DeployerException(message != null ? message : status);
		}
	}

	// ------------------------------------------------------------------ archive data

	/**
	 * Stores data as the data file of the named component in the output folder.
	 */
	protected void addDataToZipFile(IData data, String componentName, FileHandler fileHandler) throws DeployerException {
		// The file name comes from the file handler for the component name. getIDataFromComponent
		// reads the same name back, so both must use getDataFileName.
		fileHandler.addFile(getOutputFolderName(), fileHandler.getDataFileName(componentName), data);
	}

	/**
	 * Stores a file as it is as the data file of the named component in the output folder.
	 */
	protected void addDataToZipFile(File file, String componentName, FileHandler fileHandler) throws DeployerException {
		fileHandler.addFile(getOutputFolderName(), fileHandler.getDataFileName(componentName), file);
	}

	protected IData getIDataFromComponent(ComponentConfig component, FileHandler fileHandler, String folderName) throws DeployerException, IOException {
		return fileHandler.getFileAsIData(folderName, fileHandler.getDataFileName(component.getName()));
	}

	protected Values getValuesFromComponent(ComponentConfig component, FileHandler fileHandler, String folderName) throws DeployerException, IOException {
		return Values.use(getIDataFromComponent(component, fileHandler, folderName));
	}

	protected InputStream getFileFromComponent(ComponentConfig component, FileHandler fileHandler, String folderName) throws DeployerException, IOException {
		return fileHandler.getFileAsStream(folderName, fileHandler.getDataFileName(component.getName()));
	}


	// ------------------------------------------------------------------ extract helpers

	/**
	 * Extracts named entries as components named prefix.name: the listed keys that an entry has
	 * become substitutable properties (secure ones hidden, their values taken out of the stored
	 * data), and the rest of the entry is stored as the component's data file.
	 */
	protected List<ComponentConfig> extractEntries(FileHandler fileHandler, List<AcdlReportMessage> messages,
			String prefix, Map<String, IData> entries, String[] substitutable, String[] secure) {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		int successCount = 0;
		int failCount = 0;
		for (Map.Entry<String, IData> entry : entries.entrySet()) {
			ComponentConfig component = null;
			try {
				component = ComponentConfigFactory.createComponentConfig(
						DeployerUtils.formRuntimeComponentName(prefix, entry.getKey()), getAssetImplementationType());
				component.setDisplayName(entry.getKey());
				// Working on a deep copy means removing secure keys does not change the caller's
				// entries.
				IData data = IDataUtil.deepClone(entry.getValue());
				addProperties(component, data, substitutable, false);
				addProperties(component, data, secure, true);
				// The file is written after secure keys are removed. Their values travel only as
				// properties, and applyProperties puts them back at deploy time.
				addDataToZipFile(data, component.getName(), fileHandler);
				components.add(component);
				successCount++;
			} catch (Exception ex) {
				// The component is null when it failed to be created. The error is then reported
				// under the implementation type.
				handleErrorOnExtract(messages, ex, component);
				failCount++;
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return components;
	}

	private void addProperties(ComponentConfig component, IData data, String[] keys, boolean secure) {
		if (keys == null) {
			return;
		}
		IDataCursor cur = data.getCursor();
		for (String key : keys) {
			Object value = IDataUtil.get(cur, key);
			// a setting the entry does not have is not offered, so deploy does not add it
			if (value == null) {
				continue;
			}
			// Values of any kind are stored as their toString text.
			PropertyConfig property = new PropertyConfig(key, value.toString(), getDisplayName(key));
			if (secure) {
				// A secure value is removed from the data so it is not written to the data file.
				property.setSecure(true);
				IDataUtil.remove(cur, key);
			}
			component.addProperty(property);
		}
		cur.destroy();
	}

	/**
	 * Reads config/server.cnf of the file handler's server as properties.
	 */
	protected Properties loadServerCnf(FileHandler fileHandler) throws IOException {
		Properties props = new Properties();
		File file = fileHandler.getResources().getConfigFile("server.cnf");
		// A missing server.cnf fails here with an IOException. The stream is closed even when
		// loading fails.
		InputStream in = new java.io.FileInputStream(file);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}

	/**
	 * Reads a configuration file in IData XML form; null when it does not exist or is empty (an
	 * empty file holds no settings).
	 */
	protected IData readConfigData(FileHandler fileHandler, File file) throws DeployerException {
		if (file == null || !file.isFile() || file.length() == 0) {
			return null;
		}
		return fileHandler.getFileAsIData(file);
	}

	/**
	 * The entries of a configuration document whose values are documents, by key.
	 */
	protected Map<String, IData> getDocumentEntries(IData data) {
		// A sorted map keeps extraction in key order, so the run is repeatable.
		Map<String, IData> entries = new java.util.TreeMap<String, IData>();
		if (data == null) {
			return entries;
		}
		IDataCursor cur = data.getCursor();
		while (cur.next()) {
			Object value = cur.getValue();
			if (value instanceof IData) {
				entries.put(cur.getKey(), (IData) value);
			}
		}
		cur.destroy();
		return entries;
	}

	/**
	 * The documents of a list under key in a configuration document, by the value of nameKey in
	 * each.
	 */
	protected Map<String, IData> getListEntries(IData data, String key, String nameKey) {
		Map<String, IData> entries = new java.util.TreeMap<String, IData>();
		if (data == null) {
			return entries;
		}
		IDataCursor cur = data.getCursor();
		IData[] list = IDataUtil.getIDataArray(cur, key);
		cur.destroy();
		if (list != null) {
			for (IData item : list) {
				// Null items and items without nameKey are skipped. When two items share a name,
				// the later one replaces the earlier.
				String name = item == null ? null : IDataUtil.getString(item.getCursor(), nameKey);
				if (name != null) {
					entries.put(name, item);
				}
			}
		}
		return entries;
	}

	/**
	 * Each configuration file in IData XML form with the given extension in dir, by its name
	 * without the extension.
	 */
	protected Map<String, IData> getFileEntries(FileHandler fileHandler, File dir, String extension) throws DeployerException {
		Map<String, IData> entries = new java.util.TreeMap<String, IData>();
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				if (f.isFile() && name.endsWith(extension)) {
					// The key is the file name without the extension: "orders.cnf" with ".cnf"
					// gives "orders". The match is case-sensitive.
					entries.put(name.substring(0, name.length() - extension.length()), fileHandler.getFileAsIData(f));
				}
			}
		}
		return entries;
	}

	/**
	 * Deletes an asset through a service of the deployer's interface that takes its name under
	 * nameKey, and reports the outcome.
	 */
	protected void deleteByService(String serviceName, String nameKey, String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// The service gets a single input, the asset name under nameKey.
		IData out = executeService(getServiceInterfaceName(), serviceName, IDataFactory.create(new Object[][] { { nameKey, assetName } }));
		addDeleteMessageFromIData(messages, out, "message", assetId);
	}

	// ------------------------------------------------------------------ partial contribution

	/**
	 * Copies the selected components of this type, with their data files, into the output
	 * composite.
	 */
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		for (String assetName : assetNames) {
			ComponentConfig component = inCompositeConfig.getComponent(assetName, getAssetImplementationType());
			// Names that are not in the input composite, or not of this type, are skipped
			// silently.
			if (component == null) {
				continue;
			}
			try {
				copyDataFile(fileHandler, getOutputFolderName(), fileHandler.getDataFileName(component.getName()));
				// The component is added only after its data file has been copied. A failed copy
				// leaves it out and is reported, and the loop continues.
				outCompositeConfig.addComponent(component);
			} catch (DeployerException ex) {
				handleErrorOnExtract(messages, ex, component);
			}
		}
	}

	/**
	 * For deployers whose assets share one data file named after the asset type: the selected
	 * components go into the output composite and the shared file is copied once.
	 */
	protected void createPartialContributionForSingleton(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		boolean copied = false;
		for (String assetName : assetNames) {
			ComponentConfig component = inCompositeConfig.getComponent(assetName, getAssetImplementationType());
			if (component == null) {
				continue;
			}
			try {
				if (!copied) {
					// The shared file sits in the root directory, not in the output folder. copied
					// is set only after a successful copy, so a failure is retried for the next
					// asset.
					copyDataFile(fileHandler, null, fileHandler.getDataFileName(getAssetImplementationType()));
					copied = true;
				}
				outCompositeConfig.addComponent(component);
			} catch (DeployerException ex) {
				handleErrorOnExtract(messages, ex, component);
			}
		}
	}

	private void copyDataFile(FileHandler fileHandler, String folder, String fileName) throws DeployerException {
		File src = folder == null ? new File(fileHandler.getRootDir(), fileName)
				: new File(new File(fileHandler.getRootDir(), folder), fileName);
		// a component may have no data file of its own (its properties carry everything)
		if (src.isFile()) {
			fileHandler.addFile(folder, fileName, src);
		}
	}

	// ------------------------------------------------------------------ check, delete, references

	/**
	 * Marks each asset of this type with whether it exists on this server.
	 */
	public void checkIfAssetExists(IData[] assets) {
		for (IData asset : assets) {
			IDataCursor cur = asset.getCursor();
			String type = IDataUtil.getString(cur, "type");
			String id = IDataUtil.getString(cur, "id");
			cur.destroy();
			// Assets of other types, or without an id, get no mark.
			if (getAssetImplementationType().equals(type) && id != null) {
				DeployerUtils.addPropertyForCheckIfAssetExists(asset, assetExists(getNameFromAssetId(id)));
			}
		}
	}

	/**
	 * Whether the named asset exists on this server; deployers that can tell override this.
	 */
	protected boolean assetExists(String assetName) {
		return false;
	}

	/**
	 * Deletes the listed assets of this type; with simulate only reports what would be deleted.
	 */
	public void deleteAssets(List<Map<String, String>> assetList, List<AcdlReportMessage> messages, boolean simulate) throws DeployerException {
		for (Map<String, String> asset : assetList) {
			String type = asset.get("type");
			String id = asset.get("id");
			// Assets of other types, or without an id, are left to their own deployers.
			if (!getAssetImplementationType().equals(type) || id == null) {
				continue;
			}
			String assetName = getNameFromAssetId(id);
			// In simulate mode the asset is only checked for existence, and nothing is deleted.
			if (simulate) {
				if (assetExists(assetName)) {
					addDeleteMessage(messages, DeployerUtils.formatMessage("deleteAsset", new Object[] { id }), id);
				} else {
					addWarningMessage(messages, DeployerUtils.formatMessage("assetDoesNotExist", new Object[] { id }), id, type);
				}
				continue;
			}
			try {
				deleteAsset(id, assetName, messages);
			} catch (DeployerException ex) {
				messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
						DeployerUtils.formatMessage("unableToDeleteAsset", new Object[] { id }) + " " + ex.getMessage(),
						id, type, ex));
			}
		}
	}

	/**
	 * Deletes one asset; deployers whose assets cannot be deleted report so.
	 */
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		addWarningMessage(messages, DeployerUtils.formatMessage("unableToDeleteAsset", new Object[] { assetId }), assetId, getAssetImplementationType());
	}

	/**
	 * No references by default.
	 */
	public List<IData> getAssetReferences(IData[] references, List<AcdlReportMessage> messages) throws DeployerException {
		return new ArrayList<IData>();
	}

	/**
	 * The asset name in an asset id, the text after the first '.': "Acl.MyAcl" gives "MyAcl".
	 */
	protected String getNameFromAssetId(String assetId) {
		// Only the first '.' splits: "Acl.a.b" gives "a.b". An id with no '.' is returned whole.
		int idx = assetId.indexOf('.');
		return idx < 0 ? assetId : assetId.substring(idx + 1);
	}

	// ------------------------------------------------------------------ services

	/**
	 * Invokes a service of this server.
	 */
	protected IData executeService(String interfaceName, String serviceName, IData input) throws DeployerException {
		try {
			// A null input is replaced by an empty document, and a null result by an empty one.
			// Callers never get null back.
			IData out = Service.doInvoke(interfaceName, serviceName, input == null ? IDataFactory.create() : input);
			return out != null ? out : IDataFactory.create();
		} catch (Exception e) {
			// A DeployerException is rethrown as it is, so its message is not wrapped a second
			// time.
			if (e instanceof DeployerException) {
				throw (DeployerException) e;
			}
			throw new DeployerException(e);
		}
	}

	/**
	 * Invokes a service that changes the server for a component; in simulate mode the change is
	 * only reported and a result of status SUCCESS returned.
	 */
	protected IData executeService(String interfaceName, String serviceName, IData input, ComponentConfig component, List<AcdlReportMessage> messages) throws DeployerException {
		if (isSimulate) {
			addSimulateMessage(messages, component);
			// "SUCCESS" is not a failure status, so checkServiceStatus lets this simulated result
			// pass.
			return IDataFactory.create(new Object[][] { { "status", "SUCCESS" } });
		}
		return executeService(interfaceName, serviceName, input);
	}

	// ------------------------------------------------------------------ messages

	protected String getDisplayName(String propertyName) {
		return DisplayNameConstants.getDisplayName(getAssetImplementationType(), propertyName);
	}

	protected void handleErrorOnExtract(List<AcdlReportMessage> messages, Exception ex, ComponentConfig component) {
		handleError(messages, ex, component);
	}

	protected void handleErrorOnDeploy(List<AcdlReportMessage> messages, Exception ex, ComponentConfig component) {
		handleError(messages, ex, component);
	}

	private void handleError(List<AcdlReportMessage> messages, Exception ex, ComponentConfig component) {
		Server.logError(ex);
		// Some exceptions have no message, so toString is used to keep the report text non-null.
		String text = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		String name = component != null ? component.getName() : getAssetImplementationType();
		String type = component != null ? component.getImplementationType() : getAssetImplementationType();
		messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, text, name, type, ex));
	}

	protected void handleSummaryOnExtract(List<AcdlReportMessage> messages, int successCount, int failCount) {
		String type = getAssetImplementationType();
		// Any failure makes the summary an error, even when some items succeeded. With no items at
		// all, a "no assets found" message is added.
		if (failCount > 0) {
			messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
					DeployerUtils.formatMessage("extractError", new Object[] { successCount, failCount, type }), type, type));
		} else if (successCount > 0) {
			messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.SUCCESS,
					DeployerUtils.formatMessage("extractSuccess", new Object[] { successCount, type }), type, type));
		} else {
			messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE,
					DeployerUtils.formatMessage("extractNoAssetsFound", new Object[] { type }), type, type));
		}
	}

	/**
	 * Nothing is reported when nothing of this type was deployed.
	 */
	protected void handleSummaryOnDeploy(List<AcdlReportMessage> messages, int successCount, int failCount) {
		String type = getAssetImplementationType();
		if (failCount > 0) {
			messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
					DeployerUtils.formatMessage("deployError", new Object[] { successCount, failCount, type }), type, type));
		} else if (successCount > 0) {
			messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.SUCCESS,
					DeployerUtils.formatMessage("deploySuccess", new Object[] { successCount, type }), type, type));
		}
	}

	/**
	 * Reports the outcome of a delete service from its output: the message under messageKey,
	 * an error when its status says so.
	 */
	protected void addDeleteMessageFromIData(List<AcdlReportMessage> messages, IData out, String messageKey, String assetId) {
		String message = out != null ? IDataUtil.getString(out.getCursor(), messageKey) : null;
		String status = out != null ? IDataUtil.getString(out.getCursor(), "status") : null;
		// A null or empty message from the service is replaced by the standard delete text.
		if (message == null || message.length() == 0) {
			message = DeployerUtils.formatMessage("deleteAsset", new Object[] { assetId });
		}
		AcdlReportMessage.MessageType type = AcdlReportMessage.MessageType.MESSAGE;
		// Only "error" or "failure", in any case, make this an error. Unlike checkServiceStatus,
		// "failed" is reported as a plain message.
		if (status != null && (status.equalsIgnoreCase("error") || status.equalsIgnoreCase("failure"))) {
			type = AcdlReportMessage.MessageType.ERROR;
		}
		messages.add(new AcdlReportMessage(type, message, assetId, getAssetImplementationType()));
	}

	protected void addDeleteMessage(List<AcdlReportMessage> messages, String message, String assetId) {
		messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE, message, assetId, getAssetImplementationType()));
	}

	protected void addWarningMessage(List<AcdlReportMessage> messages, String message, String assetId, String assetType) {
		messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING, message, assetId, assetType));
	}
}
