/*
 * Moves Integration Server global variables between a server and a deployment archive, one
 * component per variable key. extract uses the GlobalVariablesManager, initializing it offline
 * from the handler's root directory when no instance exists. It builds a component per entry,
 * carrying the value as a property and resolving secure values from their password handle, and
 * saves the whole global-variables IData as the asset's data file. deploy first lists the target's
 * variables through the wm.server.globalvariables service to collect their keys. For each
 * component it then calls editGlobalVariable when the key already exists and addGlobalVariable
 * otherwise; a failure on one variable is reported and counted without stopping the rest.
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
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GlobalVariablesDeployerImpl extends AbstractDeployerImpl {

	private static final String GLOBAL_VARIABLE_ASSET_NM_PREFIX = "Global Variable";
	
	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.globalvariables";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile("globalVariables.cnf");
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		ArrayList<ComponentConfig> globalVarsConfig = new ArrayList<ComponentConfig>();
		GlobalVariablesManager manager = GlobalVariablesManager.getInstance();
		
		int successCount = 0;
        int failCount = 0;
        
        ComponentConfig config = null;
		// Without an instance, the manager is initialized offline; a failure there is wrapped in a
		// DeployerException and aborts extract before any summary is reported.
		if (manager == null) {
			File rootDir = fileHandler.getResources().getRootDir();
			try {
				GlobalVariablesManager.initializeOffline(rootDir);
				manager = GlobalVariablesManager.getInstance();
			} catch (Exception e) {
				throw new DeployerException(e);
			} 
		}
		IData globalVars = manager.getGlobalVariables();
		IDataCursor cursor = globalVars.getCursor();
		// The entries live under "globalVariables"; when that list is missing or empty, no
		// component or data file is produced and the summary reports zero counts.
		IData[] globalVarList = IDataUtil.getIDataArray(cursor, "globalVariables");
		cursor.destroy();

        String gvKey = null;
		if (globalVarList != null && globalVarList.length > 0) {
			for (IData gv : globalVarList) {
				try {
					IDataCursor gvCur = gv.getCursor();
	            	gvKey = IDataUtil.getString(gvCur, "key");					
					gvCur.destroy();
					
					config = createComponentConfig(gvKey);
					// Moves the entry's value into a secure or plain property and removes "value"
					// from the entry's own IData.
					addSubstitutableParameters(gv, config);
					globalVarsConfig.add(config);
					
					successCount++;
				} catch (Exception e) {
					handleErrorOnExtract(messages, e, config);
	                
	                failCount++;
				}
			}
			// The data file is added once after the loop, even when some entries failed.
			String fileName = fileHandler.getDataFileName(getAssetImplementationType());
			fileHandler.addFile(null, fileName, globalVars);			
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return globalVarsConfig;
	}

	@Override
	protected void deleteAsset(String assetId, String gvName, List<AcdlReportMessage> messages) throws DeployerException {
		// The variable is removed by key, and the service's "message" output is reported against
		// assetId.
		IData in = IDataFactory.create(new Object[][]{{"key", gvName}});
		IData out = executeService(getServiceInterfaceName(), "removeGlobalVariable", in);		
		addDeleteMessageFromIData(messages, out, "message", assetId);
	}

	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		int successCount = 0;
        int failCount = 0;
        // Existing keys are read before anything is deployed, so the choice between add and edit
        // is made against the target's state before this deploy.
        IData[] globalVars = getAllGlobalVariables();
        Set<String> keys = new HashSet<String>();
        
        if(globalVars != null) {
            for (int i = 0; i < globalVars.length; i++) {
            	IData globalVariable = globalVars[i];
                String key = IDataUtil.getString(globalVariable.getCursor(), "key");  
                keys.add(key);
            }
        }
        
		if (null != components) {
			for (ComponentConfig component : components) {
				try {
					IData newGVData = IDataFactory.create();
					IDataCursor ccCursor = newGVData.getCursor();
					
					// Derive the key
					String componentName = component.getName();
					// Takes the text after the first '.', trimmed: a name such as X.myVar gives
					// myVar, and a name without '.' gives indexOf -1 + 1 = 0, which keeps the
					// whole name.
					String key = (componentName.substring(componentName.indexOf('.') + 1)).trim();
					IDataUtil.put(ccCursor, "key", key);

					List<PropertyConfig> properties = component.getProperties();
					for (PropertyConfig propertyConfig : properties) {
						// Each property is put under its own name, such as "value"; any secure
						// property also sets isSecure to "true" on the entry sent to the service.
						IDataUtil.put(ccCursor, propertyConfig.getName(), propertyConfig.getValue());
						if (propertyConfig.isSecure()) {
							IDataUtil.put(ccCursor, "isSecure", "true");
						}
					}
					ccCursor.destroy();
					
					IData out = executeService(getServiceInterfaceName(), 
							(keys.contains(key)? "editGlobalVariable" : "addGlobalVariable"), newGVData, component, messages);
	                String status = IDataUtil.getString(out.getCursor(), "status");
					// A status of "Error" becomes an exception carrying the service's message, so
					// it is reported and counted like any other failure.
					if ("Error".equals(status)) {
						String message = IDataUtil.getString(out.getCursor(), "message");
						throw new Exception(message);
					}					
					
					successCount++;
				} catch (Exception ex) {
					handleErrorOnDeploy(messages, ex, component);
	                
	                failCount++;
				}
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	/**
	 * Returns null when the response has no "globalVariables" entry; deploy then treats every key
	 * as new and calls addGlobalVariable.
	 */
	private IData[] getAllGlobalVariables() throws DeployerException {
        IData[] gvList = null;
        IData pipeline = executeService(getServiceInterfaceName(), "listGlobalVariables", IDataFactory.create());
        IDataCursor cursor = pipeline.getCursor();
        if(cursor.first("globalVariables")) {        	
        	gvList = (IData[]) cursor.getValue();
        }
        cursor.destroy();
        return gvList;
    }
	
	private ComponentConfig createComponentConfig(String gvKey) {
		// The component name combines "GlobalVariable" with the key, and the display name quotes
		// the key, for example Global Variable 'myVar'.
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("GlobalVariable", gvKey),
        		getAssetImplementationType());
        componentCfg.setDisplayName("Global Variable '" + gvKey + "'");
		return componentCfg;
	}
	
	private void addSubstitutableParameters(IData data, ComponentConfig config) throws PasswordManagerException {
		IDataCursor cur = data.getCursor();
		String gvValue = IDataUtil.getString(cur, "value");
        boolean gvIsSecure = IDataUtil.getBoolean(cur, "isSecure");
        // A secure variable's stored value is a password handle, so it is resolved to the actual
        // value before being placed in a property marked secure.
        String value = gvIsSecure ? DeployerUtils.retrievePasswordFromHandle(gvValue) : gvValue;

        PropertyConfig propConfig = new PropertyConfig("value", value, getDisplayName("value"));
        propConfig.setSecure(gvIsSecure);
        config.addProperty(propConfig);
        
        IDataUtil.remove(cur, "value");
        cur.destroy();
	}
	
	@Override
	public String getAssetImplementationType() {
		return "isglobalvariable";
	}
	
	@Override
	public String getOutputFolderName() {
		return "globalvariables";
	}
	
	@Override
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException 
	{
		createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
	}
	
	@Override
	protected boolean assetExists(String assetName) {
		// Relies on an existing manager instance and looks up assetName as the variable key.
		return GlobalVariablesManager.getInstance().globalVariableExists(assetName);
	}
}
