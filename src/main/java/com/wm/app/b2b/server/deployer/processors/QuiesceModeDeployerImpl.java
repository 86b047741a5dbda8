/*
 * Carries the quiesce port setting from quiesce.cnf as at most one component with a fixed name.
 * extract loads quiesce.cnf as IData when the file exists and, only when its portAlias value is
 * non-blank, builds the component with a portAlias property and stores the IData in the zip.
 * deploy reads the stored IData for each component, overlays the property values, renames
 * portAlias to quiesceport and calls setQuiescePort in wm.server.quiesce, treating a returned
 * status of "1" as a failure. deleteAsset clears the port by calling the same service with an
 * empty quiesceport and the current package.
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
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the Deployer interface for the quiesce settings.
 * The quiesce settings related to quiesce port alias is loaded from quiesce.cnf
 *
 */
public class QuiesceModeDeployerImpl extends AbstractDeployerImpl {


	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> quiesceCfgs = new ArrayList<ComponentConfig>();
		ComponentConfig componentConfig = null;
		int successCount = 0;
		int failCount = 0;

		IData quiesceIData = null;
		try{
			quiesceIData = this.getQuiesceSettingsAsIData(fileHandler);
		}catch (Exception e) {
			// No component exists yet at this point, so the error is reported with a null
			// component.
			handleErrorOnExtract(messages, e, componentConfig);
			failCount++;
		}
		// A missing quiesce.cnf yields null data, so no component is built and the summary reports
		// zero successes.
		String portAlias = quiesceIData != null ? IDataUtil.getString(quiesceIData.getCursor(), "portAlias") : null;

		// A blank portAlias means no quiesce port is set, so nothing is extracted; for example, "
		// " trims to length 0 and is skipped.
		if(quiesceIData != null && portAlias != null && portAlias.trim().length() != 0 ){
			try {
				componentConfig = this.createComponentConfigForQuiesceSettings(quiesceIData);
				this.addSubstitutableParameter(componentConfig, quiesceIData);
				// Add the quiesce settings to the zip file
				addDataToZipFile(quiesceIData, componentConfig.getName(), fileHandler);

				quiesceCfgs.add(componentConfig);
				successCount++;

			} catch (Exception e) {
				handleErrorOnExtract(messages, e, componentConfig);
				failCount++;
			}
		}
		

		handleSummaryOnExtract(messages, successCount, failCount);
		return quiesceCfgs;
	}

	public String getOutputFolderName() {
		return "quiesce";
	}


	

	/**
	 *  API to replace the reported key "portAlias" to "quiesceport",
	 *  to prepare a IData, which will be fed to the setQuiescePort service
	 * @param quiesceIData
	 */
	private void replacePortKey(IData quiesceIData){
		IDataCursor cursor = quiesceIData.getCursor();
		if(cursor.first("portAlias")){
			cursor.setKey("quiesceport");
		}
		
		cursor.destroy();
	}



	/**
	 * The name is always built from "Quiesce" and "QuiescePortAlias", so every extract produces
	 * the same component name.
	 */
	private ComponentConfig createComponentConfigForQuiesceSettings(IData quiesceIData) throws DeployerException {
		String quiescePortConfig = "QuiescePortAlias";
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("Quiesce", quiescePortConfig), getAssetImplementationType());
		
		componentCfg.setDisplayName(quiescePortConfig);
		return componentCfg;
	}

	/**
	 * Returns null when quiesce.cnf does not exist. Any failure while reading it is wrapped in a
	 * DeployerException.
	 */
	private IData getQuiesceSettingsAsIData(FileHandler fileHandler) throws DeployerException {
		IData quiesceIData = null;
		try {

			File quiesceCnfFile = fileHandler.getResources().getConfigFile("quiesce.cnf");

			if (quiesceCnfFile.exists()){
				quiesceIData = fileHandler.getFileAsIData(quiesceCnfFile);
			}
			return quiesceIData;
		} catch (Exception ex) {
			throw new DeployerException(ex);

		}

	}

	/**
	 * The message type is chosen by the caller. A null output or a blank message adds nothing.
	 */
	private void addMessage(IData data, ComponentConfig component, List<AcdlReportMessage> messages,AcdlReportMessage.MessageType messageType) {
		if(data != null){
			String message = IDataUtil.getString(data.getCursor(), "message");
			if(message != null && message.trim().length() > 0){
				messages.add(new AcdlReportMessage(messageType, message, component.getName(),
						component.getImplementationType()));
			}
		}
	}
	/**
	 * A missing portAlias is stored as an empty string so the property always exists.
	 */
	private void addSubstitutableParameter(ComponentConfig  componentConfig, IData quiesceIData) {
		String propValue ;
		IDataCursor cur = quiesceIData.getCursor();
		propValue = IDataUtil.getString(cur, "portAlias");
		componentConfig.addProperty(new PropertyConfig( "portAlias",
                propValue != null ? propValue : "",
                getDisplayName("portAlias")));
		cur.destroy();
	}

	@Override
	public String getAssetImplementationType() {
		return "isquiescesettings";
	}
	
	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile("quiesce.cnf");
	}
	 
	@Override
	 protected String getServiceInterfaceName(){
		  return "wm.server.quiesce";
	  }
	 
	@Override
	  protected String getAddOrUpdateServiceName(){
		  return "setQuiescePort";
	 }

	@Override
	protected boolean assetExists(String assetName) {
		QuiesceModeManager quiesceModeManager = QuiesceModeManager.getInstance();
		// A quiesce port counts as present only when the manager reports a non-null, non-empty
		// value.
		return quiesceModeManager.getQuiescePort() != null && quiesceModeManager.getQuiescePort().length() > 0;
	}

	@Override
	protected void deleteAsset(String assetId, String assetName,List<AcdlReportMessage> messages) throws DeployerException {
		
		if (assetExists(assetName)) {
			QuiesceModeManager quiesceModeManager = QuiesceModeManager
					.getInstance();
			IData in = IDataFactory.create();
			// An empty quiesceport clears the port. The current package is passed along with it.
			IDataUtil.put(in.getCursor(), "quiesceport", "");
			IDataUtil.put(in.getCursor(), "package",
					quiesceModeManager.getQuiescePortPackage());
			IData out = this.executeService(getServiceInterfaceName(),
					getAddOrUpdateServiceName(), in);
			addDeleteMessageFromIData(messages, out, "message", assetId);
		} else {
			addDeleteMessage(messages, DeployerUtils.formatMessage(
					"assetDoesNotExist", new Object[]{assetId}), assetId);
		}
	}
	
	/**
	 * Returns true only when neither a "package" nor a "quiesceport" property has a non-blank
	 * value; any such value makes it false.
	 */
	private boolean isResetQuiescePort(ComponentConfig component) {
		boolean isPackageReset = true;
		List<PropertyConfig> properties = component.getProperties();
		for(PropertyConfig propertyConfig : properties){
			if("package".equals(propertyConfig.getName())||  "quiesceport".equals(propertyConfig.getName())){
				if(propertyConfig.getValue() != null && propertyConfig.getValue().trim().length() != 0){
					isPackageReset = false;
				}
			}
		}
		return isPackageReset;
	}
	
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		String dirNm = getOutputFolderName();
		int successCount = 0;
		int failCount = 0;
		 List<ComponentConfig>  components = compositeConfig.getComponents(this.getAssetImplementationType());
         for(ComponentConfig component : components){
        	try {
        		IData acdlQuiesceIData = this.getIDataFromComponent(component, fileHandler, dirNm);
        		
        	   isResetQuiescePort(component);
        	   IDataCursor cursor = acdlQuiesceIData.getCursor();
        	    
        	    List<PropertyConfig> properties = component.getProperties();
        	    for(PropertyConfig propertyConfig : properties){
			    	// Property values replace stored entries of the same name, so the user's
			    	// portAlias overrides the extracted one.
			    	IDataUtil.put(cursor, propertyConfig.getName(), propertyConfig.getValue());			    	
        	    }
			    cursor.destroy();
			    
			    // The rename must follow the overlay. The user-set property is named portAlias,
			    // and renaming afterwards sends that value to the service as quiesceport.
			    this.replacePortKey(acdlQuiesceIData);
			    
			    IData out = this.executeService(this.getServiceInterfaceName(), this.getAddOrUpdateServiceName(), acdlQuiesceIData, component,messages);

			    IDataCursor svcCursor = out.getCursor();
                String serviceMsg = IDataUtil.getString(svcCursor, "message");
                String serviceStatus = IDataUtil.getString(svcCursor, "status");

                //status "1" means the service failed
                if(serviceStatus != null && serviceStatus.equals("1")){
                    throw new DeployerException(serviceMsg);
                }
                svcCursor.destroy();

			    // Any service message on success is reported with the MESSAGE type rather than
			    // SUCCESS or ERROR.
			    addMessage(out, component, messages,AcdlReportMessage.MessageType.MESSAGE);
				successCount++;
			 } catch (Exception e) {
				// Handle the error from the service and continue.
				handleErrorOnDeploy(messages, e, component);
				 failCount++;
			}
         }
		 handleSummaryOnDeploy(messages, successCount, failCount);
	}
}
