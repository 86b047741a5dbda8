/*
 * Moves proxy server aliases between a server's proxy.cnf and a deployment archive. extract reads
 * each alias entry from proxy.cnf and turns it into a component config with host, port, username
 * and a secure password property. It then stores the alias data in the zip under the component's
 * name. deploy reads that stored data back for each component of this asset type, overlays the
 * user's property values and calls createProxyServerAlias in wm.server.proxy, reporting any
 * message the service returns. A failure on one alias is recorded and counted without stopping the
 * rest, and both passes end with a summary message.
 */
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
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.ISProxyManager;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * This class processes proxy server aliases
 * 
 */

public class ProxyServerAliasDeployerImpl extends AbstractDeployerImpl {

	
	/**
	 * Serves twice: as the key read from the service output and as the value that key must hold
	 * for a message to be reported as success rather than error.
	 */
	private static final String SUCCESS = "SUCCESS";
	public ProxyServerAliasDeployerImpl() {
	}
	
	/**
	 * The component name joins the "ProxyServerAlias" prefix with the alias name, the same way
	 * addProxyAliasReference forms it, so references from other components resolve to this
	 * component.
	 */
	private ComponentConfig createComponentConfigForProxyAlias(Values aliasData) {
		String aliasName = aliasData.getString("proxyAlias");
		
		ComponentConfig componentCfg = ComponentConfigFactory
				.createComponentConfig(DeployerUtils.formRuntimeComponentName(
						"ProxyServerAlias", aliasName),
						getAssetImplementationType());
		componentCfg.setDisplayName(aliasName);
		return componentCfg;
	}
	
	/**
	 * A null value becomes an empty string, so all four properties exist on the component even
	 * when the alias lacks a field.
	 */
	private void addSubstitutableParameter(ComponentConfig componentConfig, Values proxyServerAlias) throws PasswordManagerException {
		
		String propValue = proxyServerAlias.getString("host");
		componentConfig.addProperty(new PropertyConfig("host", propValue != null ? propValue : "", getDisplayName("host")));
		
		propValue = proxyServerAlias.getString("port");
		componentConfig.addProperty(new PropertyConfig("port", propValue != null ? propValue : "", getDisplayName("port")));
		
		propValue = proxyServerAlias.getString("username");
		componentConfig.addProperty(new PropertyConfig("username", propValue != null ? propValue : "", getDisplayName("username")));
		
		// The password is resolved from the stored handle, and the handle is removed from the
		// alias data. Because extract writes this same Values object to the zip afterwards, the
		// handle stays out of the archive, so this step must run before addDataToZipFile.
		propValue = DeployerUtils.retrievePasswordFromHandle(proxyServerAlias.getString("handle"));
		proxyServerAlias.remove("handle");
		PropertyConfig property = new PropertyConfig("password", propValue != null ? propValue : "", getDisplayName("password"));
		// Marking the property secure sets the password apart from the three plain properties
		// above.
		property.setSecure(true);
		componentConfig.addProperty(property);
	}

	

	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> proxyServerAliases = new ArrayList<ComponentConfig>();
		int successCount = 0;
		int failCount = 0;
		// read the proxy alias from proxy.cnf
		File proxyCnfFile = fileHandler.getResources().getConfigFile("proxy.cnf");
		// Each element of the loaded Values is expected to be another Values holding one alias,
		// which the cast in the loop relies on.
		Values proxyAliasesValues = fileHandler.getFileAsValues(proxyCnfFile);

		// convert all the Values to component config objects
		Enumeration values = proxyAliasesValues.elements();
		while (values.hasMoreElements()) {
			Values proxyServerAlias = (Values) values.nextElement();
			ComponentConfig componentConfig = this.createComponentConfigForProxyAlias(proxyServerAlias);
			// An alias that throws is reported and left out of the result while the loop
			// continues; for example, with three aliases of which one fails, two configs are
			// returned and the summary shows 2 succeeded and 1 failed.
			try {
				this.addSubstitutableParameter(componentConfig, proxyServerAlias);
				// Add the alias data, without the password handle, to the zip file
				addDataToZipFile(proxyServerAlias, componentConfig.getName(), fileHandler);
				proxyServerAliases.add(componentConfig);
				successCount++;
			}catch (Exception ex){
				handleErrorOnExtract(messages, ex, componentConfig);
				failCount++;
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return proxyServerAliases;
	}


	public void deploy(CompositeConfig compositeConfig,
			FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		String dirNm = getOutputFolderName();
		int successCount = 0;
		int failCount = 0;
		List<ComponentConfig> components = compositeConfig.getComponents(this.getAssetImplementationType());
		Values proxyServerAlias = null;
		for (ComponentConfig component : components) {
			try {
				proxyServerAlias = this.getValuesFromComponent(component,
						fileHandler, dirNm);
				List<PropertyConfig> properties = component.getProperties();

				// Override the values with the user specified configuration
				for (PropertyConfig propertyConfig : properties) {
					// A property with the same name as a stored key replaces it, so a user-set
					// host or port wins over the extracted value.
					proxyServerAlias.put(propertyConfig.getName(),
							propertyConfig.getValue());
				}
				IData outData = this.executeService(this
						.getServiceInterfaceName(), this
						.getAddOrUpdateServiceName(), proxyServerAlias,
						component, messages);
				// A message is reported only when it is non-empty. Its status is SUCCESS only when
				// the output's "SUCCESS" entry equals "SUCCESS", and ERROR otherwise. The
				// component is counted as a success either way, since reaching this point means
				// the service call did not throw.
				String message = IDataUtil.getString(outData.getCursor(), "message");
				if (message != null && message.length() > 0) {
					AcdlReportMessage.MessageType status = AcdlReportMessage.MessageType.ERROR; 
					if(SUCCESS.equals(IDataUtil.getString(outData.getCursor(), SUCCESS))){
						status = AcdlReportMessage.MessageType.SUCCESS;
					}
					messages.add(new AcdlReportMessage(status, message, component .getName(), component.getImplementationType()));
				}
				successCount++;

			}catch(Exception e){
				// Handle the error from the execute service and continue.
				handleErrorOnDeploy(messages, e, component);
				failCount++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}
	
	protected String getOutputFolderName() {
		return "proxyserveraliases";
	}
	
	public String getAssetImplementationType() {
		return "isproxyserveralias";
	}

	protected String getServiceInterfaceName() {
		return "wm.server.proxy";
	}

	protected String getAddOrUpdateServiceName() {
		return "createProxyServerAlias";
	}
	
	/**
	 * Adds the passed in proxy server alias to the specified component config
	 * as a reference. If the specified value is null or empty, nothing is
	 * added.
	 * 
	 * @param componentConfig
	 * @param proxyAlias
	 */
	public static void addProxyAliasReference(ComponentConfig componentConfig, String proxyAlias) {
		// A null or empty alias adds no reference. Otherwise the reference points at the component
		// name extract builds for that alias, with "run" as its last argument.
		if (!Strings.isEmpty(proxyAlias)) {
				componentConfig.addReference(proxyAlias, DeployerUtils.formRuntimeComponentName(
						"ProxyServerAlias", proxyAlias), proxyAlias, "run");
		}
	}

	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile("proxy.cnf");
	}

	protected void deleteAsset(String assetId, String assetName,
			List<AcdlReportMessage> messages) throws DeployerException {
		try
	    {
	      // The alias is deleted only when the proxy manager returns details for it; an unknown
	      // alias is silently skipped. Any exception is rethrown as a DeployerException.
	      Values vals = ISProxyManager.getProxyDetails(assetName);
	      if (vals != null)
	        ISProxyManager.deleteProxyServer(assetName);
	    }
	    catch (Exception e) {
	      throw new DeployerException(e);
	    }
	}

	protected boolean assetExists(String assetName) {
		return ISProxyManager.aliasExists(assetName);
	}

}
