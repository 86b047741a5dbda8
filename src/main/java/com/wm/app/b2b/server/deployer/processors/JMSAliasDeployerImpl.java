/*
 * Moves JMS connection aliases from a source configuration into deployable components and onto a
 * target server. Extraction reads each alias stored under the source root directory and adds a
 * password handle. It then records what the alias depends on and lifts the credentials and
 * connection endpoints into substitutable properties, stripping them from the data before it is
 * written to the "jms" output folder. Deployment reads each stored alias back, overlays the
 * property values and calls the create or update service of wm.server.jms, depending on whether
 * the target already has an alias of that name.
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
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for extracting / deploying JMS connection alias component. The passwordHandle
 * of an alias is constructed using constructPasswordHandle() of ConnectionAlias class.
 * This class uses services for deploying purpose. The services are invoked on deploy target from wm.server.jms package.
 */
@SuppressWarnings("deprecation")
public class JMSAliasDeployerImpl extends AbstractDeployerImpl {
	
	/**
	 * The key holds a string that selects the connection type. "0" means the alias uses a JNDI
	 * alias, and "1" means it uses a class loader plus nwm_ settings. Any other value gets neither
	 * dependencies nor type-specific properties.
	 */
	private static final String KEY_ASSOCIATION_TYPE = "associationType";
	
	@Override
	public String getAssetImplementationType(){
		// Extracted components are tagged with this type key, and deploy uses it to pick its
		// components out of the composite.
		return "isjmsalias";
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		ArrayList<ComponentConfig> jmsCfgs = new ArrayList<ComponentConfig>();
		File rootDir = fileHandler.getResources().getRootDir();
		// Aliases come from the configuration under the source root directory. A null result gives
		// an empty list and a summary with zero successes.
		IData[] aliases = JMSSubsystem.getAliasesData(rootDir);
		int successCount = 0;
		int failCount = 0;
		if(aliases != null){
			for(IData aliasData : aliases){
				IDataCursor cursor = aliasData.getCursor();
				String aliasName = IDataUtil.getString(cursor, "aliasName");
				ComponentConfig componentCfg = createComponentConfigForJMSAlias(aliasName);
				try {
					// The handle must be in the data before addSubstitutableParameters runs,
					// because that method reads it to fetch the password and then removes it.
					IDataUtil.put(cursor, "passwordHandle", ConnectionAlias.constructPasswordHandle(aliasName));
					addDependency(aliasData, componentCfg);
					addSubstitutableParameters(aliasName, aliasData, componentCfg);
					// This runs after property extraction, so the stored file lacks the credential
					// and endpoint fields. Deploy restores them from the component's properties.
					addDataToZipFile(aliasData, componentCfg.getName(), fileHandler);
					jmsCfgs.add(componentCfg);
					successCount++;
				} catch (Exception ex) {
					// Any failure, including a missing or non-numeric associationType in
					// Integer.valueOf, skips this alias and counts it as failed. The loop then
					// continues with the next alias.
					handleErrorOnExtract(messages, ex, componentCfg);
					failCount++;
				}
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return jmsCfgs;
	}
	
	@Override
	protected String getOutputFolderName() {
		return "jms";
	}

	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		String dirNm = "jms";
		int successCount = 0;
		int failCount = 0;
		// The names of aliases already on the target decide between update and create. If the
		// report has no aliasDataList, the list stays empty and every component is created.
		IData[] serverJMSAiases = getServerJMSAliases();
		List<String> aliasList = new ArrayList<String>();
		if(serverJMSAiases != null){
			for(int i= 0; i<serverJMSAiases.length; i++){
				IData jmsAlias = serverJMSAiases[i];
				String aliasName = IDataUtil.getString(jmsAlias.getCursor(), "aliasName");
				aliasList.add(aliasName);
			}
		}
		String serviceName = null;
		for (ComponentConfig component : components) {
			try {
				IData newJMSAliasData = getIDataFromComponent(component, fileHandler, dirNm);
				IDataCursor ccCursor = newJMSAliasData.getCursor();
				String newJMSAliasName = IDataUtil.getString(ccCursor, "aliasName");
				if(aliasList.contains(newJMSAliasName)){
					serviceName = "updateConnectionAlias";
				}else{
					serviceName = "createConnectionAlias";
				}
				List<PropertyConfig> properties = component.getProperties();
				for (PropertyConfig propertyConfig : properties) {
					// Each property overwrites the same-named key, putting back the values
					// extraction removed, including any values substituted for this target.
					IDataUtil.put(ccCursor, propertyConfig.getName(), propertyConfig.getValue());
				}
				IDataUtil.put(ccCursor, "directCall", String.valueOf(true));
				// The cursor is released before the data is handed to the service.
				ccCursor.destroy();
				executeService(getServiceInterfaceName(), serviceName, newJMSAliasData, component, messages);
				successCount++;
			} catch (Exception ex) {
				handleErrorOnDeploy(messages, ex, component);
				failCount++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}
	
	/**
	 * For type 0, adds a run-time reference to the JNDI alias named in jndi_jndiAliasName, using
	 * the same name form the JNDI alias deployer gives its components. For type 1, adds a
	 * design-time reference to the package named in classLoader. For example, associationType "1"
	 * with classLoader "INTEGRATION_SERVER" adds no reference.
	 */
	private void addDependency(IData aliasData, ComponentConfig config) {

		IDataCursor cur = aliasData.getCursor();
		int associationType = Integer.valueOf(IDataUtil.getString(cur, KEY_ASSOCIATION_TYPE));
		if (associationType == 0){
			String jndiAlias = IDataUtil.getString(cur, "jndi_jndiAliasName");
			config.addReference(jndiAlias, DeployerUtils.formRuntimeComponentName("JNDIAlias", jndiAlias), jndiAlias, "run");
		} else if (associationType == 1){
			String classLoader = IDataUtil.getString(cur, "classLoader");
			if(!classLoader.equals("INTEGRATION_SERVER")){
				config.addReference(classLoader, DeployerUtils.formRuntimeComponentName("ISPackage", classLoader), classLoader, "design");
			}
		}
	}

	/**
	 * Copies clientID and user into properties, along with the password fetched through
	 * passwordHandle. It adds the JNDI lookup name for type 0, or the six nwm_ settings for type
	 * 1, and turns null values into "". Only the password property is marked secure. Afterwards
	 * the same keys, the handle and any plain "password" entry are removed from the data that the
	 * caller writes out.
	 */
	private void addSubstitutableParameters(String aliasName, IData aliasData, ComponentConfig config) throws PasswordManagerException {
		String propValue;
		IDataCursor cur = aliasData.getCursor();
		propValue = IDataUtil.getString(cur, "clientID");
		config.addProperty(new PropertyConfig("clientID", propValue != null ? propValue:"", getDisplayName("clientID")));
		propValue = IDataUtil.getString(cur, "user");
		config.addProperty(new PropertyConfig("user", propValue != null ? propValue:"" , getDisplayName("user")));
		propValue = DeployerUtils.retrievePasswordFromHandle(IDataUtil.getString(cur, "passwordHandle"));
		IDataUtil.remove(cur, "passwordHandle");
		PropertyConfig property = new PropertyConfig("password", propValue != null ? propValue : "", getDisplayName("password"));
		property.setSecure(true);
		config.addProperty(property);
		int associationType = Integer.valueOf(IDataUtil.getString(cur, KEY_ASSOCIATION_TYPE));
		if (associationType == 0){
			propValue = IDataUtil.getString(cur, "jndi_connectionFactoryLookupName");
			config.addProperty(new PropertyConfig("jndi_connectionFactoryLookupName", propValue != null ? propValue:"", getDisplayName("jndi_connectionFactoryLookupName")));
		} else if (associationType == 1){
			propValue = IDataUtil.getString(cur, "nwm_brokerHost");
			config.addProperty(new PropertyConfig("nwm_brokerHost", propValue != null ? propValue:"", getDisplayName("nwm_brokerHost")));
			propValue = IDataUtil.getString(cur, "nwm_brokerName");
			config.addProperty(new PropertyConfig("nwm_brokerName", propValue != null ? propValue:"", getDisplayName("nwm_brokerName")));
			propValue = IDataUtil.getString(cur, "nwm_clientGroup");
			config.addProperty(new PropertyConfig("nwm_clientGroup", propValue != null ? propValue:"", getDisplayName("nwm_clientGroup")));
			propValue = IDataUtil.getString(cur, "nwm_brokerList");
			config.addProperty(new PropertyConfig("nwm_brokerList", propValue != null ? propValue:"", getDisplayName("nwm_brokerList")));
			propValue = IDataUtil.getString(cur, "nwm_keystore");
			config.addProperty(new PropertyConfig("nwm_keystore", propValue != null ? propValue:"", getDisplayName("nwm_keystore")));
			propValue = IDataUtil.getString(cur, "nwm_truststore");
			config.addProperty(new PropertyConfig("nwm_truststore", propValue != null ? propValue:"", getDisplayName("nwm_truststore")));
		}
		IDataUtil.remove(cur, "clientID");
		IDataUtil.remove(cur, "user");
		IDataUtil.remove(cur, "password");
		if (associationType == 0) {
			IDataUtil.remove(cur, "jndi_connectionFactoryLookupName");
		} else if (associationType == 1) {
			IDataUtil.remove(cur, "nwm_brokerHost");
			IDataUtil.remove(cur, "nwm_brokerName");
			IDataUtil.remove(cur, "nwm_clientGroup");
			IDataUtil.remove(cur, "nwm_brokerList");
			IDataUtil.remove(cur, "nwm_keystore");
			IDataUtil.remove(cur, "nwm_truststore");
		}
		cur.destroy();
	}

	private ComponentConfig createComponentConfigForJMSAlias(String aliasName) {
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("JMSAlias", aliasName), getAssetImplementationType());
		componentCfg.setDisplayName(aliasName);
		return componentCfg;
	}
	
	/**
	 * @return IData array containing JMS aliases on the runtime.
	 * @throws DeployerException
	 */
	private IData[] getServerJMSAliases() throws DeployerException{
		IData[] jmsAliases=null;
		// Runs getConnectionAliasReport on the target with empty input. The result stays null when
		// the output has no aliasDataList.
		IData pipeline = executeService(getServiceInterfaceName() ,"getConnectionAliasReport", IDataFactory.create());
		IDataCursor cursor = pipeline.getCursor();
		if(cursor.first("aliasDataList")){
			jmsAliases = (IData[])cursor.getValue();
		}
		return jmsAliases;
	}
	
	/**
	 * This method can be used to add JMS alias reference to a ComponentConfig.
	 * @param componentConfig The ComponentConfig to which reference is to be added.
	 * @param jmsAlias JMS alias to be added as a reference
	 */
	public static void addJMSAliasReference(ComponentConfig componentConfig, String jmsAlias) {
		// Adds a run-time reference only when Strings.isEmpty rejects the name. The name form
		// matches createComponentConfigForJMSAlias, so the reference points at an extracted alias
		// component.
		if (!Strings.isEmpty(jmsAlias)) {
			componentConfig.addReference(jmsAlias, DeployerUtils.formRuntimeComponentName("JMSAlias", jmsAlias), jmsAlias, "run");
		}
	}

	@Override
	protected boolean assetExists(String assetName) {
		// Checks the JMS runtime configuration of the running subsystem rather than the archive.
		return JMSSubsystem.getInstance().getRuntimeConfiguration().doesConnectionAliasExist(assetName);
	}
	
	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// Deletes through deleteConnectionAlias by alias name and reports that service's "message"
		// output against the asset id.
		IData outData = executeService(getServiceInterfaceName(), "deleteConnectionAlias", IDataFactory.create(new Object[][]{{"aliasName", assetName}}));
		addDeleteMessageFromIData(messages, outData, "message", assetId);
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.jms";
	}

}
