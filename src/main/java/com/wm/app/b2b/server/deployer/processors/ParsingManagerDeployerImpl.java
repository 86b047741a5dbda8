/*
 * Moves the server's parsing settings, read from parsing.cnf, as one "Configuration" component.
 * extract loads the file as Values and exposes six named keys as substitutable properties. It
 * stores the full Values under the component's name with addDataToZipFile. deploy reloads each
 * component's stored Values from the "parsing" output folder, overlays the property values, and
 * calls saveSettings on wm.server.parsing, judging the result by its status field. deleteAsset
 * calls deleteParsingConfig with the asset name as the alias.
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
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * IS Parsing manager deployer
 */
public class ParsingManagerDeployerImpl extends AbstractDeployerImpl {

	private static final String PARSING_CONFIG_FILE = "parsing.cnf";
		
    @Override
    protected boolean assetExists(final String assetName) {
        // Parsing manager settings always exist.
        return true;
    }

    @Override
    protected String getOutputFolderName() {
        return "parsing";
    }

    @Override
    public String getAssetImplementationType() {
        return "isparsing";
    }

    @Override
    protected String getServiceInterfaceName() {
        return "wm.server.parsing";
    }

    @Override
    protected String getAddOrUpdateServiceName() {
        return "saveSettings";
    }

    @Override
    protected void deleteAsset(final String assetId, final String assetName, List<AcdlReportMessage> messages) throws DeployerException {
        // The alias sent to the service is the asset name, while the delete report uses assetId.
        IData in = IDataFactory.create(new Object[][]{{"alias", assetName}});
        try {
            IData out = executeService(getServiceInterfaceName(), "deleteParsingConfig", in);
            addDeleteMessageFromIData(messages, out, "message", assetId);
        } catch(Exception e) {
            // Every failure, including a service error, reaches the caller as a DeployerException
            // and is not counted the way extract and deploy count failures.
            throw new DeployerException(e);
        }
    }
       
    /**
     * The name is built only from fixed strings, so every extract produces a component with the
     * same name.
     */
    private ComponentConfig createComponentConfigForParsing(Values parsingData) {
        String component = "Configuration";
        ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
                DeployerUtils.formRuntimeComponentName("Parsing", component), getAssetImplementationType());
        componentCfg.setDisplayName(component); 
        return componentCfg;
    } 
    
    /**
     * Only these six keys become editable properties, and a missing key becomes "". Every other
     * key in parsing.cnf still travels unchanged in the stored Values.
     */
    private void addSubstitutableParameter(ComponentConfig componentConfig, Values parsingValues) 
    throws PasswordManagerException {
        String propValue = parsingValues.getString("defaultPartitionBytes");
        componentConfig.addProperty(new PropertyConfig("defaultPartitionBytes", (propValue != null) ? propValue : "", getDisplayName("defaultPartitionBytes")));
        
        propValue = parsingValues.getString("useCache");
        componentConfig.addProperty(new PropertyConfig("useCache", (propValue != null) ? propValue : "", getDisplayName("useCache")));

        propValue = parsingValues.getString("maximumHeapBytes");
        componentConfig.addProperty(new PropertyConfig("maximumHeapBytes", (propValue != null) ? propValue : "", getDisplayName("maximumHeapBytes")));
        
        propValue = parsingValues.getString("maximumDocBytes");
        componentConfig.addProperty(new PropertyConfig("maximumDocBytes", (propValue != null) ? propValue : "", getDisplayName("maximumDocBytes")));

        propValue = parsingValues.getString("maximumBigMemoryBytes");
        componentConfig.addProperty(new PropertyConfig("maximumBigMemoryBytes", (propValue != null) ? propValue : "", getDisplayName("maximumBigMemoryBytes")));

        propValue = parsingValues.getString("useBigMemory");
        componentConfig.addProperty(new PropertyConfig("useBigMemory", (propValue != null) ? propValue : "", getDisplayName("useBigMemory")));        
    } 
    
    @Override
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
            throws DeployerException {
    	
    	List<ComponentConfig> parsingConfig = new ArrayList<ComponentConfig>();
        int successCount = 0;
        int failCount = 0;    	
    	File parsingFile = fileHandler.getResources().getConfigFile(PARSING_CONFIG_FILE);
    	if(parsingFile.exists()) {
    		// This read is outside the try below, so an exception here leaves extract directly
    		// instead of being counted as a failure.
    		Values parsingValues = fileHandler.getFileAsValues(parsingFile);
            ComponentConfig componentConfig = createComponentConfigForParsing(parsingValues);
            try {
                addSubstitutableParameter(componentConfig, parsingValues);
                // The component is listed only after both the properties and the stored data
                // succeed.
                addDataToZipFile(parsingValues, componentConfig.getName(), fileHandler);
        	    parsingConfig.add(componentConfig);
        	    successCount++;
            } catch (Exception ex) {
            	handleErrorOnExtract(messages, ex, componentConfig);
            	failCount++;
            }
    	}
        handleSummaryOnExtract(messages, successCount, failCount);    	
        return parsingConfig;
    }
    
    @Override
    public void deploy(final CompositeConfig compositeConfig, FileHandler fileHandler,
            List<AcdlReportMessage> messages) throws DeployerException {
        String dirNm = getOutputFolderName();    	
        int successCount = 0;
        int failCount = 0;
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
        Values parsingConfig = null;
        for (ComponentConfig component : components) {
    	   try {        		   
    	        // Each component starts from its own stored Values, so keys that are not exposed
    	        // as properties keep their extracted values.
    	        parsingConfig = getValuesFromComponent(component, fileHandler, dirNm);
                List<PropertyConfig> properties = component.getProperties();
                for (PropertyConfig propertyConfig : properties) {
                    // Property values overwrite the stored ones. For example, a stored useCache of
                    // "false" with a property of "true" is sent as "true".
                    parsingConfig.put(propertyConfig.getName(), propertyConfig.getValue());
                }	    	        
	            IData outData = executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), parsingConfig, component, messages);
	            String message = IDataUtil.getString(outData.getCursor(), "message");
	            String status =  IDataUtil.getString(outData.getCursor(), "status");
	            AcdlReportMessage.MessageType messageType = null;
	            // Only a status of exactly "SUCCESS" counts as success; a null or any other status
	            // counts as a failure. The counter changes even when no message text is returned.
	            if(status != null && status.equals("SUCCESS")) {
	                successCount++;
	                messageType = AcdlReportMessage.MessageType.MESSAGE;
	            } else {
	            	failCount++;
	            	messageType = AcdlReportMessage.MessageType.ERROR;
	            }
	            if(null != message && message.length() > 0) {
	                messages.add(new AcdlReportMessage(messageType, message, component.getName(), component.getImplementationType()));
	            }
    	    		   
    		} catch(Exception e) {
    			handleErrorOnDeploy(messages, e, component);
    			failCount++;
    		}
        }
    	handleSummaryOnDeploy(messages, successCount, failCount);
    } 
    
    /**
     * Returns null when parsing.cnf does not exist, and wraps any read error in a
     * DeployerException.
     */
    private IData getParserSettingsAsIData(FileHandler fileHandler) throws DeployerException{
    	IData parsingIData = null;
    	try {
	    	File parsingFile = fileHandler.getResources().getConfigFile(PARSING_CONFIG_FILE);
	    	if(parsingFile.exists()) {
	    		parsingIData = fileHandler.getFileAsValues(parsingFile);
	    	}
    	} catch(Exception ex) {
        	throw new DeployerException(ex);
        }
    	return parsingIData;
    }
    
    //test code
    public static void main(String[] args) throws Exception {
        // Reads the settings from a FileHandler built on two fixed local directories, prints
        // defaultPartitionBytes, then runs extract. Any exception is printed and not rethrown.
        try {
        	ParsingManagerDeployerImpl parsingDeployer = new ParsingManagerDeployerImpl();
        	FileHandler fileHandler = new FileHandler("C:/svn/trunk/server/product/", "C:/svn/trunk/server/product/replicate/deployer/work_manual");
        	IData parsingData = parsingDeployer.getParserSettingsAsIData(fileHandler);
        	String defPart = IDataUtil.getString(parsingData.getCursor(), "defaultPartitionBytes");
        	System.out.println("ParsingManagerImpl.main(), defaultPartitionBytes:" + defPart);
        	List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
        	parsingDeployer.extract(fileHandler, messages);
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }
}
