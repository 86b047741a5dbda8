/*
 * Moves the fileAccessControl.cnf settings of the WmPublic package between a server and a
 * deployment archive as one asset. extract reads the file into Properties and builds one component
 * with the allowedWritePaths, allowedReadPaths and allowedDeletePaths properties. It also stores
 * the whole Properties set in the file handler under this asset type's data file name. deploy
 * looks up that component by the same runtime name and, unless simulating, rewrites the target's
 * file from the component's properties. Each path reports through the inherited error and summary
 * handlers, counting at most one success or one failure.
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;

public class FileAccessControlDeployerImpl extends AbstractDeployerImpl 
{		
	/**
	 * Display name given to the extracted component; deploy never reads it back.
	 */
	private static final String FILEACCESS_CONTROL_DISPLAY_NAME = "FileAccessControl Config";
	
	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException 
	{
		ArrayList<ComponentConfig> componentConfigList = new ArrayList<ComponentConfig>();
		
		// Declared outside the try so the error handler gets null when loading fails, or the built
		// component when only storing the data file fails.
		ComponentConfig componentConfig = null;
		int successCount = 0;
        int failCount = 0;
		
		// The path comes from the handler's resources rather than the running Server, so extract
		// reads whichever installation the handler points at.
		File facConfigFile = getConfigFile(fileHandler);
		try{
			// A missing or unreadable file throws here, so extract returns an empty list with a
			// fail count of 1.
			Properties properties =  loadProperties(facConfigFile);
			componentConfig = createComponentConfig(properties);
			componentConfigList.add(componentConfig);
			String fileName  = fileHandler.getDataFileName(getAssetImplementationType());
			// The full Properties set goes into the archive, including keys other than the three
			// captured ones, but deploy writes back only the component's properties.
			fileHandler.addFile(null, fileName, properties);
			
			successCount++;
		}catch(Exception e){
			handleErrorOnExtract(messages, e, componentConfig);
			
            failCount++;
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return componentConfigList;
	}
	
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException 
	{
		// This name must match the one built in createComponentConfig; if no such component
		// exists, nothing is written and both counts stay zero.
		ComponentConfig component = compositeConfig.getComponent(
				DeployerUtils.formRuntimeComponentName("FileAccessControlConfig", getAssetImplementationType()));
		int successCount = 0;
        int failCount = 0;
        
		try{
			if(null!=component){
				if (!isSimulate) {
					// The target path comes from the running Server's resources, unlike
					// getConfigFile, which uses the file handler's.
					File facPropsFile  = new File(Server.getResources().getPackageConfigDir("WmPublic"), "fileAccessControl.cnf");
					// PrintWriter on a File creates or truncates it, so the old contents are
					// replaced by the component's properties alone.
					PrintWriter w = new PrintWriter(facPropsFile);
					List<PropertyConfig> properties = component.getProperties();
					for (PropertyConfig propertyConfig : properties) {
						String key = propertyConfig.getName();
						// The whole key=value line is Java-escaped, so a value C:\dir is written
						// as C:\\dir, and Properties.load reads it back as C:\dir.
						String KeyValue = StringEscapeUtils.escapeJava(key+"="+propertyConfig.getValue());
						w.println(KeyValue);
					}
					w.close();
					successCount++;
				}	
				else {
					// In simulation only an informational message is added; component is non-null
					// here, so its display name, name and type are reported.
					messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE, DeployerUtils.formatMessage("simulateInfoMessage",
							new Object[]{getAssetImplementationType(), component!=null?component.getDisplayName():getAssetImplementationType()}),
							component!=null?component.getName():getAssetImplementationType(), component!=null?component.getImplementationType():getAssetImplementationType()));
				}		
			}		
		} catch(Exception ex){
			handleErrorOnDeploy(messages, ex, component);
			
            failCount++;
		}
		handleSummaryOnDeploy(messages, successCount, failCount);

	}
	

	@Override
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException 
	{
		// This asset type has a single asset, so the inherited singleton handling builds the
		// partial contribution.
		this.createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);		
	}
	
	
	/**
	 * The stream is closed in finally even when load fails, and the exception reaches the catch in
	 * extract.
	 */
	private static Properties loadProperties(File f) throws Exception{
		Properties props = new Properties();
		
		InputStream stream = new BufferedInputStream(new FileInputStream(f));
		try {
			props.load(stream);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		
		return props;
	}
	/**
	 *Method to create component config based on extracted properties from fileAccessControl.cnf
	 */
	private ComponentConfig createComponentConfig(Properties fileAccessControlProps){
		// Each of the three keys is copied under the same name that deploy later writes back; a
		// key absent from the file gives that property a null value.
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("FileAccessControlConfig", getAssetImplementationType()), getAssetImplementationType());

		String allowedPaths = fileAccessControlProps.getProperty("allowedWritePaths");
		componentCfg.addProperty(new PropertyConfig("allowedWritePaths", allowedPaths, getDisplayName("allowedWritePaths")));
		
		allowedPaths = fileAccessControlProps.getProperty("allowedReadPaths");
		componentCfg.addProperty(new PropertyConfig("allowedReadPaths", allowedPaths, getDisplayName("allowedReadPaths")));
		
		allowedPaths = fileAccessControlProps.getProperty("allowedDeletePaths");
		componentCfg.addProperty(new PropertyConfig("allowedDeletePaths", allowedPaths, getDisplayName("allowedDeletePaths")));
		
		componentCfg.setDisplayName(FILEACCESS_CONTROL_DISPLAY_NAME);
		
		return componentCfg;
	}
	
	@Override
	protected File getConfigFile(FileHandler fileHandler) 
	{
		return new File(fileHandler.getResources().getPackageConfigDir("WmPublic"), "fileAccessControl.cnf");
	}

	@Override
	public String getAssetImplementationType() 
	{		
		return "isfileaccesscontrol";
	}
	
	@Override
	protected boolean assetExists(String assetName){
		// assetName is ignored: the asset counts as present whenever the target's
		// fileAccessControl.cnf exists.
		File facPropsFile  = new File(Server.getResources().getPackageConfigDir("WmPublic"), "fileAccessControl.cnf");
		if(facPropsFile.exists()){
			return true;
		}else{
			return false;
		}
	}
	 
}
