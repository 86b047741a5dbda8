package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerDataGenerator;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DeployerConfigConstants;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.DeploymentRepositoryProvider;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.FileUtil;
import com.wm.util.Streams;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Deployer Processor.
 */
public class DeployerProcessor {
    
    /**
     * Deployer Implementation classes.
     */
    private List<IDeployer> deployers;
    
    /**
     * BundleName.
     */
    private String bundleName = "isconfiguration";
    
    /**
     * boolean to determine to create output files.
     */
    private boolean createOutputFiles = true;
    
    /**
     * ACDL input stream.
     */
    private FileUtil.TemporaryOutputStream acdlInputStream;
    
    /**
     * Binary input stream.
     */
    private FileUtil.TemporaryOutputStream binaryInputStream;
    
    /**
     * Sets create output files flag.
     * @param createFiles Boolean flag.
     */
    public void setCreateOutputFiles(boolean createFiles) {
        this.createOutputFiles = createFiles;
    }
    
    /**
     * Gets ACDL Input Stream.
     * @return ACDL Input Stream.
     * @throws IOException thrown to indicate exception during file IO operations.
     */
    public InputStream getAcdlInputStream() throws IOException {
        // Only valid after extract has produced components with createOutputFiles set to false;
        // otherwise the field is null and this throws NullPointerException.
        return acdlInputStream.getInputStream();                
    }

    /**
     * Gets Binary Input Stream.
     * @return Binary Input Stream.
     * @throws IOException thrown to indicate exception during file IO operations.
     */
    public InputStream getBinaryInputStream() throws IOException {
        // Same precondition as getAcdlInputStream: set only by an extract that found components
        // while output files were disabled.
        return binaryInputStream.getInputStream();
    }    
    
    /**
     * Initializes all the Deployer implementation classes.
     */
    private void initListOfDeployers(){
    	// Uses the shared RUNTIME_ASSETS list directly; since dynamically loaded types are
    	// appended to the list passed in, each no-argument construction adds their types to that
    	// shared list again.
    	initListOfDeployers(DeployerConfigConstants.RUNTIME_ASSETS);
    }
    
    private void initListOfDeployers(List<String> deployerTypes) {
        deployers = new ArrayList<IDeployer>();
        IDeployer deployer;

        // Add Extended Settings Deployer
        deployer = new ExtendedSettingsDeployerImpl();
        // Deployers are added in a fixed order and every operation walks the list in that order,
        // so changing the order of these blocks changes the order in which asset types are
        // extracted, deployed and deleted.
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add Groups Deployer
        deployer = new GroupsDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);        

        // Add ACLS Deployer
        deployer = new ACLsDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);

        // Add Users Deployer
        deployer = new UsersDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);

        // Add Scheduled Task Deployer
        deployer = new ScheduledTaskDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add Port Deployer
        deployer = new PortDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add JNDI Alias Deployer
        deployer = new JNDIAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add JMS Alias Deployer
        deployer = new JMSAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add Remote Server Alias Deployer
        deployer = new RemoteServerAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add JDBC driver deployer
        deployer = new JDBCDriverDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
                
        // Add JDBC Pool deployer
        deployer = new JDBCPoolDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
                
        // Add JDBC Function deployer
        deployer = new JDBCFunctionDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add Keystore Alias deployer
        deployer = new KeystoreAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add Truststore Alias deployer
        deployer = new TruststoreAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);        

        // Add SAML Issuers deployer
        deployer = new SAMLIssuersDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);        
        
        // Add Broker deployer
        deployer = new BrokerDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);  
                
        // Add Metadata deployer
        deployer = new MetadataDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);        

        // Add Webservice Endpoint Alias Deployer
        deployer = new WebserviceEndpointAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);

        // Add URL Alias deployer
        deployer = new URLAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add Certificate settings deployer
        deployer = new CertificateSettingsDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add Proxy Server Alias deployer
        deployer = new ProxyServerAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add Proxy Bypass Alias deployer
        deployer = new ProxyServerBypassSettingsDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add LDAP Configuartion deployer
        deployer = new LDAPConfigurationDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add Client Certificates deployer
        deployer = new ClientCertificatesDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add WS Policy deployer
        deployer = new WSPolicyDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add Cache Manager deployer
        deployer = new CacheManagerDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add Parsing Manager deployer
        deployer = new ParsingManagerDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add Global Variables deployer
        deployer = new GlobalVariablesDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add SFTP Server Alias deployer
        deployer = new SFTPServerAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add SFTP User Alias deployer
        deployer = new SFTPUserAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        //Add CSRF Guard deployer
        deployer = new CSRFGuardDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add Enterprise Gateway Rules deployer
        deployer = new EnterpriseGatewayRulesDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        //Add Quiesce Mode deployer
        deployer = new QuiesceModeDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add Reliable Messaging deployer
        deployer = new ReliableMessagingDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add File Access Control deployer
        deployer = new FileAccessControlDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        
        // Add Kerberos Settings deployer
        deployer = new KerberosSettingsDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
                
        // Load the dynamically configured deployers; ones that cannot be loaded are skipped
        ClassLoader classLoader = DeployerProcessor.class.getClassLoader();
        // An empty list here, from a missing or unreadable configuration resource, just means no
        // dynamic deployers are added.
        ArrayList<String> implClasses = getDeployerImplClasses();                
        for(String climpl : implClasses){
            try {
                Class<?> deployimpl = classLoader.loadClass(climpl);
                if (deployimpl != null){                        
                     // Classes that cannot be found, instantiated or accessed are silently
                     // skipped, so a bad entry in the configuration file drops that deployer
                     // without any message. A class that does not implement IDeployer is not
                     // caught here and fails the whole initialization with a ClassCastException.
                     IDeployer deployerimpl = (IDeployer) deployimpl.newInstance();
                     // The loaded deployer's type is appended to the caller's deployerTypes list,
                     // so the list passed to the List constructor is modified in place and must be
                     // mutable.
                     deployerTypes.add(deployerimpl.getAssetImplementationType());
                     deployers.add(deployerimpl);
                }
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {                        
            }
        }
        // Add DesignTimeAssets Deployer
        deployer = new DesignTimeAssetsDeployerImpl();
        // DesignTimeAssetsDeployerImpl is always added last and is not filtered by deployerTypes,
        // so every processor includes it whatever types were requested.
        deployers.add(deployer);
    }

    /**
     * Constructor.
     */
    public DeployerProcessor() {
        initListOfDeployers();
    }
    
    public DeployerProcessor(List<String> deployerTypes) {
        initListOfDeployers(deployerTypes);
    }    
    
    /**
     * Extracts the assets from the Integration Server and stored in update manager
     * @param srcDir Source Directory.
     * @param workDir Work Directory.
     * @param properties Properties.
     * @return Messages (Informative/Warnings/Errors)
     * @throws DeployerException 
     */
    public List<AcdlReportMessage> extract(String srcDir, String workDir, Map<String, String> properties) 
                                                                        throws DeployerException {
        List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
        FileHandler fileHandler = new FileHandler(srcDir, workDir);
        
        List<ComponentConfig> components = new ArrayList<ComponentConfig>();
        
        // Extract individual assets
        for (IDeployer deployer : deployers) {
            try {
                // A deployer that cannot extract is reported as an informational message, not an
                // error, so extraction continues with the remaining deployers.
                if (deployer.canExtractAssets(fileHandler)) {
                    components.addAll(deployer.extract(fileHandler, messages));                
                } else {
                    String assetImplementationType = deployer.getAssetImplementationType();
                    messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE, 
                        DeployerUtils.formatMessage("extractMessage", 
                                                                     new Object[] {assetImplementationType}),
                                                                     assetImplementationType, assetImplementationType));
                }
            } catch (DeployerException ex) {
                // A failure in one deployer is recorded as an ERROR message and does not stop the
                // others; callers must inspect the messages to detect failure.
                messages.add(new AcdlReportMessage (AcdlReportMessage.MessageType.ERROR, 
                    ex.getMessage(), deployer.getAssetImplementationType(),
                    deployer.getAssetImplementationType(), ex));
            }
        }
        
        // When no deployer returned components, no ACDL or zip is produced and the stream fields
        // keep whatever an earlier call left in them.
        if (components.size() > 0) {
            String deployVersion = properties.get("BuildVersion");
            
            // Compose ACDL
            FileUtil.TemporaryOutputStream descriptorStream = DeployerDataGenerator.createConfigurationACDLAsStream(
                                                                        "isconfiguration", components, properties);
            
            // Add Composite Properties to ACDL
            descriptorStream = addCompositeProperties(descriptorStream);
            
            // Create Zip
            FileUtil.TemporaryOutputStream zipStream = fileHandler.getZipStream();
            
            // Create DS Entries
            if (createOutputFiles) { 
                // if createOutputFiles flag is set to false, the input streams can be get 
                // using "getAcdlInputStream()" and "getBinaryInputStream()" method invocations.
                DeploymentRepositoryProvider.getDeploymentRepositoryWriter().write(zipStream, 
                                                                    descriptorStream, deployVersion, bundleName);
            } else {
                // The streams are handed to the caller instead of written; this processor keeps no
                // other reference that would close them.
                this.acdlInputStream = descriptorStream;
                this.binaryInputStream = zipStream;
            }
        }
        
        // Perform cleanup
        fileHandler.clean();
        return messages;
    }

    /**
     * Add Composite properties to ACDL
     * @param descriptorStream ACDL Input Stream
     * @return  ACDL Input Stream
     * @throws DeployerException
     */
    private FileUtil.TemporaryOutputStream addCompositeProperties(FileUtil.TemporaryOutputStream descriptorStream) throws DeployerException {
        
        InputStream acdlStream = null;
        try {
            acdlStream = descriptorStream.getInputStream();
            // The freshly generated ACDL is parsed back so composite-level properties can be
            // appended before it is re-serialized.
            CompositeConfig compositeCfg = new CompositeConfig(acdlStream);
            
            // Each of these four composite properties defaults to "none"; their display names come
            // from the asset type key given as the first argument.
            PropertyConfig propertyConfig = new PropertyConfig(
                "suspendTasksDuringDeploy", "none",
                DisplayNameConstants.getDisplayName("istask", "suspendTasksDuringDeploy"));
        
            compositeCfg.addProperty(propertyConfig);
            
            
            propertyConfig = new PropertyConfig(
                "activateTasksAfterDeploy", "none",
                DisplayNameConstants.getDisplayName("istask", "activateTasksAfterDeploy"));
        
            compositeCfg.addProperty(propertyConfig);
            
            
            propertyConfig = new PropertyConfig(
                "enablePortsAfterDeploy",
                "none",
                DisplayNameConstants.getDisplayName("isport",
                                                    "enablePortsAfterDeploy"));
                
            compositeCfg.addProperty(propertyConfig);
            
            propertyConfig = new PropertyConfig("reloadCacheManagersAfterDeployment",
                                                "none",
                                                DisplayNameConstants.getDisplayName("iscachemanager",
                                                                                    "reloadCacheManagersAfterDeployment"));
            compositeCfg.addProperty(propertyConfig);
            
            // A new stream is returned; the stream passed in is read but not closed here, only its
            // derived input stream is.
            return compositeCfg.getXMLAsStream();
        } catch (IOException e) {
            throw new DeployerException(e);
        } finally {
            if (acdlStream != null) {
                try {
                    acdlStream.close();
                } catch (IOException e) {
                    // An IOException on close replaces any exception already propagating from the
                    // try block.
                    throw new DeployerException(e);
                }
            }
        }
    }

    /**
     * Deploys assets to the PROD server.
     * @param srcDir Source Directory.
     * @param zipFileStream Zipped InputStream.
     * @param compositeCfg Composite Object.
     * @param isSimulate Whether the deployment is only simulated.
     * @return Messages (Informative/Warnings/Errors)     
     * @throws DeployerException
     */
    public List<AcdlReportMessage> deploy(String srcDir,  InputStream zipFileStream, 
            CompositeConfig compositeCfg, boolean isSimulate) throws DeployerException{
        
        List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
        FileHandler fileHandler = new FileHandler(srcDir, srcDir);
        
        // The archive is unpacked into srcDir, which serves as both source and work directory for
        // this deploy.
        fileHandler.unzip(zipFileStream);
        
        if (isSimulate) {
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING,
                    DeployerUtils.formatMessage("warnRunningInSimulateMode")));
        }
        
        for (IDeployer deployer : deployers) {
            try {
                // The simulate flag is set on every deployer before each call, so deployers hold
                // state from the most recent deploy invocation.
                deployer.setSimulate(isSimulate);
                deployer.deploy(compositeCfg, fileHandler, messages);
            } catch (DeployerException ex) {
                messages.add(new AcdlReportMessage (AcdlReportMessage.MessageType.ERROR, 
                    ex.getMessage(), deployer.getAssetImplementationType(),
                                                deployer.getAssetImplementationType(), ex));
            }
        }
        
        // Perform Cleanup
        fileHandler.clean();
        
        // An empty message list is taken to mean no deployer acted, so a warning is added; the
        // returned list is therefore never empty.
        if (messages.isEmpty()) {
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING,
                    DeployerUtils.formatMessage("noAssetsToDeploy")));            
        }
        
        return messages;
    }

    /**
     * Create partial contribution ACDL to be loaded in Update Manager.
     * @param srcDir Source Directory.
     * @param destDir Destination Directory.
     * @param assetNames List of asset names to be included for partial contribution creation.
     * @param inputZipStream Input Zip Stream.
     * @param compositeCfg Composite Object.
     * @param acdlFile File Object (target) for ACDL.
     * @param binaryFile File Object (target) for Binary File.     
     * @return Messages (Informative/Warnings/Errors)
     * @throws DeployerException
     */
    public List<AcdlReportMessage> createPartialContribution(String srcDir, String destDir,
            List<String> assetNames, InputStream inputZipStream, CompositeConfig compositeCfg,
            File acdlFile, File binaryFile) throws DeployerException{
        
        List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();        
        FileHandler fileHandler =  new FileHandler(srcDir, destDir);
        fileHandler.unzip(inputZipStream);
        
        
        // Create an output Composite
        CompositeConfig outCompositeCfg = new CompositeConfig(compositeCfg.getName());
        // The output composite starts with the input's name, properties and implementation;
        // deployers then add only the components selected by assetNames.
        outCompositeCfg.addProperties(compositeCfg.getProperties());
        outCompositeCfg.setImplementation(compositeCfg.getImplementation());
                
        for (IDeployer deployer : deployers) {
            try {
                deployer.createPartialContribution(assetNames, compositeCfg, 
                                                     outCompositeCfg, fileHandler, messages);
            } catch (DeployerException ex) {
                messages.add(new AcdlReportMessage (AcdlReportMessage.MessageType.ERROR, 
                    ex.getMessage(), deployer.getAssetImplementationType(), 
                                              deployer.getAssetImplementationType(), ex));
            }
        } 
        
        // Write out binary file.
        writePartialContribZIP(outCompositeCfg, binaryFile, fileHandler);
        
        // Write out ACDL file
        writePartialContribACDL(outCompositeCfg, acdlFile);
                
        // Cleanup passes true here, unlike extract and deploy; it is skipped if writing either
        // file throws.
        fileHandler.clean(true);    
        return messages;
    }
    
    /**
     * Deletes the assets from the PROD based on the Asset Name provided.
     * @param assetList List of Assets to be removed.
     * @param removeCheckPoint Checkpoint flag passed on to each deployer for the Delete operation.
     * @return Messages (Informative/Warnings/Errors) 
     */
    public List<AcdlReportMessage> deleteAssets(List<Map<String, String>> assetList, boolean removeCheckPoint) {
        List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();               
        
        // Call Each Deployer       
        for (IDeployer deployer : deployers) {
            try {
                deployer.deleteAssets(assetList, messages, removeCheckPoint);
            } catch (DeployerException ex) {
                messages.add(new AcdlReportMessage (AcdlReportMessage.MessageType.ERROR, 
                    ex.getMessage(), deployer.getAssetImplementationType(), 
                                            deployer.getAssetImplementationType(), ex));
            }
        }          
        return messages;
    }
    
    /**
     * Check if asset exist.
     * @param assetList Array of Asset Objects.
     */
    public void checkIfAssetExists(IData[] assetList) {  
        // Call Each Deployer       
        for (IDeployer deployer : deployers) {
            // Unlike the other operations, there is no exception handling here, so a runtime
            // failure in one deployer stops the remaining checks.
            deployer.checkIfAssetExists(assetList);
        }             
    }

    /**
     * Gets Asset References.
     * @param inCompositeCfg Input Composite Object.
     * @param assets List of Assets for which references are needed.
     * @param assetsOut List of assets in IData format.
     * @return Messages (Informative/Warnings/Errors)
     */
    public List<AcdlReportMessage> getAssetReferences(CompositeConfig inCompositeCfg, 
                   IData[] assets, List<IData> assetsOut) {
        List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();        
        
        // call component
        for (IData asset : assets) {            
            // Each asset must carry an "id" entry; a null id is passed straight to
            // getReferringComponents.
            String assetId = IDataUtil.getString(asset.getCursor(), "id");
            List<ComponentConfig> components = inCompositeCfg.getReferringComponents(assetId);
            for (ComponentConfig component : components) {
                assetsOut.add(DeployerUtils.createGetReferencesIData(component.getName(), 
                        component.getDisplayName(), component.getImplementationType(), 
                        inCompositeCfg.getName(), inCompositeCfg.getImplementationType(), 
                        assetId));
            }
        }
        
        // Call the deployer implementation to extract dependencies within asset
        // tree.
        for (IDeployer deployer : deployers) {
            try {
                // Deployer-reported references are appended after the composite-level references
                // gathered above, so assetsOut holds both kinds in that order.
                assetsOut.addAll(deployer.getAssetReferences(assets, messages));                
            } catch (DeployerException ex) {
                messages.add(new AcdlReportMessage (AcdlReportMessage.MessageType.ERROR, 
                    ex.getMessage(), deployer.getAssetImplementationType(), deployer.getAssetImplementationType(), ex));
            }
        }
        
        return messages;
    }
    
    /**
     * Write partial contribution Zip.
     * @param compositeCfg Composite Object.
     * @param binaryFile Binary Object.
     * @param fileHandler File Handler instance.
     * @throws DeployerException thrown to indicate exception.
     */    
    private void writePartialContribZIP(CompositeConfig compositeCfg, 
                            File binaryFile, FileHandler fileHandler) throws DeployerException {
        // Create ZIP
        if (!binaryFile.getParentFile().exists()) {
            // The mkdirs result is not checked; if it fails, createZip reports the problem when it
            // tries to write.
            binaryFile.getParentFile().mkdirs();
        }
        fileHandler.createZip(binaryFile);
    }

    /**
     * Write Partial Contribution ACDL.
     * @param compositeCfg compositeCfg Composite Object.
     * @param acdlFile File Object.
     * @throws DeployerException thrown to indicate exception.
     */
    private void writePartialContribACDL(CompositeConfig compositeCfg, File acdlFile) 
            throws DeployerException {
        InputStream acdlStream = null;
        try {
            // If Streams.pipe throws, acdlOS is not closed by this method; only acdlStream is
            // closed in the finally block.
            FileOutputStream acdlOS = new FileOutputStream(acdlFile);
            acdlStream = compositeCfg.getXMLAsStream().getInputStream();
            Streams.pipe(acdlStream, acdlOS);
            acdlOS.flush();
            acdlOS.close();
        } catch (IOException ioe) {
            throw new DeployerException(ioe);
        } finally {
            if (acdlStream != null) {
                try {
                    acdlStream.close();
                } catch (IOException e) {
                    throw new DeployerException(e);
                }
            }
        }
    }
    
    private ArrayList<String> getDeployerImplClasses() {
        ArrayList<String> deployerimpls = new ArrayList<String>();
        InputStream inStream = DeployerProcessor.class
                .getResourceAsStream("/com/wm/app/b2b/server/deployer/processors/dynamicDeployers.cnf");
        IDataXMLCoder coder = new IDataXMLCoder();
        coder.setUseOIDs(false);
        IData data = null;
        try {
            // A decode IOException is swallowed and leaves data null, so a malformed configuration
            // yields an empty class list rather than an error.
            data = coder.decode(inStream);
        } catch (IOException e) {
        }
        if (data != null) {
            IData impls = IDataUtil.getIData(data.getCursor(), "deployers");
            if (impls != null) {
                IDataCursor implCursor = impls.getCursor();
                while (implCursor.next()) {
                    IData impl = (IData) implCursor.getValue();
                    if (impl != null) {
                        IDataCursor implcur = impl.getCursor();
                        // Only the deployerClass entry of each child record is used; children
                        // without it, and non-record values other than null, are skipped or fail
                        // the cast respectively.
                        if (implcur.next("deployerClass")) {
                            deployerimpls.add(implcur.getValue().toString());
                        }
                    }
                }
            }
        }
        return deployerimpls;
    }    
}
