/*
 * Carries one metadata-library connection setting (URL, username and password) from a source
 * server to a target server. extract reads assetpublisher.cnf from the WmAssetPublisher package
 * config directory through APConfiguration. It turns the three values into substitutable
 * properties on a single component and writes a data file for this asset type through the
 * FileHandler. deploy takes each component's property values, reads the target's current
 * IS_IDENTIFIER with getConfiguration, and sends all four values to setConfiguration on
 * wm.server.metadata.Admin. deleteAsset sends empty strings through the same setConfiguration
 * call, and extract and deploy each report their success and failure counts as a summary.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.zallador.is.metadata.util.APConfiguration;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.PackageManager;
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
import com.wm.passman.PasswordManagerException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MetadataDeployerImpl extends AbstractDeployerImpl {
    
    /**
     * Builds the single component for this asset, naming it from "ISMetadata" plus the
     * implementation type "ismetadata", with a display name taken from the "metadataSettings"
     * message key.
     */
    private ComponentConfig createComponentConfig() {
        ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
                DeployerUtils.formRuntimeComponentName("ISMetadata", getAssetImplementationType()), getAssetImplementationType());
        componentCfg.setDisplayName(DeployerUtils.formatMessage("metadataSettings")); 
        return componentCfg;
    }
    
    /**
     * A null value becomes "" in its property so that every property has a value to substitute.
     * The returned IData holds only the URL and username, and the password is carried only by the
     * secure property.
     */
    private IData addSubstitutableParameter(ComponentConfig componentConfig, APConfiguration configuration) 
    throws PasswordManagerException {
        IData iData = IDataFactory.create();
        IDataCursor cursor = iData.getCursor();
        
        String url = configuration.getLibraryURL();
        String userName = configuration.getLibraryUsername();
        String password = configuration.getLibraryPassword();
        
        componentConfig.addProperty(new PropertyConfig("centraSiteURL", (url != null) ? url : "", getDisplayName("centraSiteURL")));
        componentConfig.addProperty(new PropertyConfig("centraSiteUsername", (userName != null) ? userName : "", getDisplayName("centraSiteUsername")));
        
        PropertyConfig passwordProp = new PropertyConfig("centraSitePassword", (password != null) ? password : "", getDisplayName("centraSitePassword"));
        passwordProp.setSecure(true);
        componentConfig.addProperty(passwordProp);
        
        IDataUtil.put(cursor, "centraSiteURL", url);
        IDataUtil.put(cursor, "centraSiteUsername", userName);
        // The cursor is released once both puts are done; iData keeps the entries.
        cursor.destroy();
        
        return iData;
    }
    
    @Override
    public List<ComponentConfig> extract(final FileHandler fileHandler, List<AcdlReportMessage> messages)
            throws DeployerException {
        // The result holds at most one component, and it is empty when the config file is missing
        // or extraction fails.
        List<ComponentConfig> metadataConfigs = new ArrayList<>();
        int successCount = 0;
        int failCount = 0;
        
        ComponentConfig metadataConfig = createComponentConfig();
        
        File configDir = fileHandler.getResources().getPackageConfigDir("WmAssetPublisher");
        File configFile = new File(configDir, "assetpublisher.cnf");
        
        // A missing config file is not an error: nothing is extracted and the summary reports 0
        // successes and 0 failures.
        if (configFile.exists()) {
            try {
                APConfiguration configuration = APConfiguration.getInstance(configFile);
                IData data = addSubstitutableParameter(metadataConfig, configuration);
                fileHandler.addFile(null, fileHandler.getDataFileName(getAssetImplementationType()), data);
                // The component is added only after the data file is written, so a failure in any
                // earlier step leaves the list empty.
                metadataConfigs.add(metadataConfig);
                successCount++;
            } catch(Exception ex) {
              handleErrorOnExtract(messages, ex, metadataConfig);
              failCount++;
            }
        }    
        handleSummaryOnExtract(messages, successCount, failCount);
        return metadataConfigs;
    }

    @Override
    public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig,
            CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
            throws DeployerException {
        createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
    }

    private IData createIDataForMetadataConfiguration(String isIdentifier, String url, String username, String password) {
        IData inData = IDataFactory.create();
        IDataCursor cursor = inData.getCursor();
        IDataUtil.put(cursor, "IS_IDENTIFIER", isIdentifier);
        IDataUtil.put(cursor, "MDL_URL", url);
        IDataUtil.put(cursor, "MDL_USERNAME", username);
        IDataUtil.put(cursor, "MDL_PASSWORD", password);
        cursor.destroy();
        return inData;
    }

    @Override
    public void deploy(final CompositeConfig compositeConfig, FileHandler fileHandler,
            List<AcdlReportMessage> messages) throws DeployerException {
        int successCount = 0;
        int failCount = 0;
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
        for (ComponentConfig component : components) {
            try {
                // The identifier is read from the target's current configuration and passed back
                // unchanged, so setConfiguration receives the target's own IS_IDENTIFIER and not
                // one from the source.
                IData existingConfiguration = executeService(getServiceInterfaceName(), "getConfiguration", IDataFactory.create());
                String is_identifier = IDataUtil.getString(existingConfiguration.getCursor(), "IS_IDENTIFIER");
                IData inData = createIDataForMetadataConfiguration(is_identifier, 
                        component.getProperty("centraSiteURL").getValue(), 
                        component.getProperty("centraSiteUsername").getValue(), 
                        component.getProperty("centraSitePassword").getValue());
                // This overload also receives the component and the message list, unlike the calls
                // in deleteAsset and the getConfiguration call above.
                IData outData = executeService(getServiceInterfaceName(), "setConfiguration", inData, component, messages);
                String successMessage = IDataUtil.getString(outData.getCursor(), "successMessage");
                String errorMessage = IDataUtil.getString(outData.getCursor(), "errorMessage");
                // The service may return a success message, an error message, both or neither.
                // Each non-empty one is counted on its own, so one component can add to both
                // counters or to neither.
                if (null != successMessage && successMessage.length() > 0) {
                    messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE, successMessage, component.getName(), component.getImplementationType()));
                    successCount++;
                }
                if (null != errorMessage && errorMessage.length() > 0) {
                    failCount++;
                    messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, errorMessage, component.getName(), component.getImplementationType()));
                }
            } catch(Exception e) {
                handleErrorOnDeploy(messages, e, component);
                failCount++;
            }
        }
        handleSummaryOnDeploy(messages, successCount, failCount);        
    }

    @Override
    protected String getServiceInterfaceName() {
        return "wm.server.metadata.Admin";
    }

    @Override
    public String getAssetImplementationType() {
        return "ismetadata";
    }

    @Override
    protected boolean assetExists(String assetName) {
        // Exists when the Asset Publisher package is present and has its config file
        com.wm.app.b2b.server.Package pkg = PackageManager.getPackage("WmAssetPublisher");
        // assetName is never consulted, so every name gives the same answer.
        if (pkg != null) {
            File configFile = new File(Server.getResources().getPackageConfigDir("WmAssetPublisher")
                    , "assetpublisher.cnf");
            return configFile.exists();
        }
        return false;
    }

    @Override
    protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages)
            throws DeployerException {
        // Deleting means overwriting all four settings, the identifier included, with empty
        // strings.
        IData inData = createIDataForMetadataConfiguration("", "", "", "");
        IData outData = executeService(getServiceInterfaceName(), "setConfiguration", inData);
        String successMessage = IDataUtil.getString(outData.getCursor(), "successMessage");
        String errorMessage = IDataUtil.getString(outData.getCursor(), "errorMessage");
        // The delete is reported through addDeleteMessage only when the service returns a
        // non-empty success message; an error message becomes an ERROR report against assetId.
        if(null != successMessage && successMessage.length() > 0) {
            addDeleteMessage(messages, successMessage, assetId);
        }
        
        if (null != errorMessage && errorMessage.length() > 0) {
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, errorMessage, assetId, getAssetImplementationType()));
        }
    }
}
