/*
 * Carries the server's proxy bypass list, the watt.net.proxySkipList setting, as a single
 * component. extract reads server.cnf and, when the setting is present and not exactly
 * "localhost", builds one component with an "addresses" property and writes the value to a
 * properties data file. deploy gathers the property values into one IData under the setting's key
 * and makes a single setSettings call in wm.server.admin. deleteAsset and assetExists read the
 * live server configuration and treat a null, blank or "localhost" value as no asset.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProxyServerBypassSettingsDeployerImpl extends AbstractDeployerImpl {
	
	public static final String WATT_NET_PROXY_SKIP_LIST = "watt.net.proxySkipList";
	
	private final String CONFIG_FILE = "server.cnf";
	
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile(CONFIG_FILE);
	}
	
	public List<ComponentConfig>  extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		try {
			int successCount = 0;
			int failCount = 0;
			Properties serverCnf = loadServerCnf(fileHandler);
			String propValue = (String)serverCnf.get(WATT_NET_PROXY_SKIP_LIST);
			//if bypass skip list is missing or localhost ignore creation of component
			if(propValue != null && !propValue.equals("localhost")){
				ComponentConfig componentConfig = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("ProxyServerBypass",getAssetImplementationType()), getAssetImplementationType());
				componentConfig.setDisplayName(DeployerUtils.formatMessage("proxyServerSettings"));
				components.add(componentConfig);
				componentConfig.addProperty(new PropertyConfig("addresses", propValue != null ? propValue : "", getDisplayName("addresses")));

				// The data file name comes from the asset type, and the file holds only the
				// skip-list key with its value.
				String fileName = fileHandler.getDataFileName(getAssetImplementationType());
				Properties properties = new Properties();
				properties.setProperty(WATT_NET_PROXY_SKIP_LIST, propValue);
				fileHandler.addFile(null, fileName, properties);
				successCount++;
			}
			// failCount never changes here. An IOException aborts the whole extract as a
			// DeployerException instead of being counted.
			handleSummaryOnExtract(messages, successCount, failCount);
			return components;
		} catch (IOException ex) {
			throw new DeployerException(ex);
		}
	}
	

	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws  DeployerException {
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		IData input = IDataFactory.create();
		IDataCursor cursor = input.getCursor();
		int successCount = 0;
		int failCount = 0;

		for(ComponentConfig component : components){
			List<PropertyConfig> properties = component.getProperties();
			for(PropertyConfig propertyConfig : properties){
				// Every property is written under the same key, so with several properties the
				// value from the last one put is the one sent. successCount counts properties, not
				// components.
				IDataUtil.put(cursor,WATT_NET_PROXY_SKIP_LIST, propertyConfig.getValue());
				successCount++;
			}

		}
		// setSettings is called only when at least one property was found, and no component is
		// passed with the call.
		if(successCount>0)
			executeService("wm.server.admin", "setSettings", input, null, messages);
		handleSummaryOnDeploy(messages, successCount, failCount);
	}
	
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, 
			CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws  DeployerException {
		createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler,messages);
	}

	protected String getAssetName() {
		return "ProxyServerBypass";
	}
	
	public String getAssetImplementationType() {
		return "isproxyserverbypass";
	}

	protected String getOutputFolderName() {
		return "proxyserverbypass";
	}
	
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws  DeployerException {
		Properties properties = Config.getProperties();
		String propValue = (String)properties.get(WATT_NET_PROXY_SKIP_LIST);
		// Nothing is removed when the setting is already absent, blank or the "localhost" value
		// that extract skips.
		if (propValue == null || propValue.trim().length() == 0 || propValue.equals("localhost")){
			return;
		}
		try{
			// The key is removed from the live configuration properties, then the configuration is
			// saved so the removal persists.
			properties.remove(WATT_NET_PROXY_SKIP_LIST);
			Server.saveConfiguration();
		}
		catch(IOException e){
			throw new DeployerException(e);
		}
	}

	protected boolean assetExists(String assetName) {
		Properties properties = Config.getProperties();
		String propValue = (String)properties.get(WATT_NET_PROXY_SKIP_LIST);
		if (propValue == null || propValue.trim().length() == 0 || propValue.equals("localhost")){
			return false;
		}
		else{
			return true;
		}
	}

}
