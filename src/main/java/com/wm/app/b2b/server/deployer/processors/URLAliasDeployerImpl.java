/*
 * Extracts URL aliases from package-level and server-level urlalias.cnf files into portable
 * component records, and deploys those records back through the server's alias services.
 * Extraction turns each entry into one flat IData (alias, urlPath, optional portMap, package,
 * association), zips it under the component's runtime name and returns one ComponentConfig per
 * alias. Deployment first lists the aliases already on the server. It then reads each component's
 * IData back, converts it to service inputs, and calls addAlias or updateAlias depending on
 * whether the display name is already present. A failure on one alias is recorded and counted, and
 * the loop moves on to the next.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class URLAliasDeployerImpl extends AbstractDeployerImpl {
    public static final String URL_ALIAS_KEY = "alias";
    public static final String URL_OLD_ALIAS_KEY = "oldAlias";
    public static final String URL_ALIAS_PATH_KEY = "urlPath";
    public static final String URL_ALIAS_PACKAGE_NAME_KEY = "package";
    public static final String URL_ALIAS_ASSOCIATION_KEY = "association";
    public static final String URL_ALIAS_PORT_MAP_KEY = "portMap";
    public static final String URL_ALIAS_PORT_MAP_STRING_LIST_KEY = "portMapStringList";
    /**
     * Association codes written by getUrlAliasAsIData and read back by transformToServiceInputs:
     * "0" marks a server-level alias and "1" a package-level alias.
     */
    public static final String URL_ALIAS_ASSOCIATION_TYPE_SERVER = "0";
    public static final String URL_ALIAS_ASSOCIATION_TYPE_PACKAGE = "1";
    /**
     * Package name put into the service inputs for server-level aliases, whose stored package
     * value is null.
     */
    public static final String URL_ALIAS_DEFAULT_PACKAGE_NAME = "WmRoot";

    public URLAliasDeployerImpl() {
    }

    @Override
    public String getAssetImplementationType() {
        return "isurlalias";
    }

    @Override
    protected String getOutputFolderName() {
        return "urlaliases";
    }

    @Override
	public boolean canExtractAssets(FileHandler fileHandler) {
        // Always true, whatever the handler holds; when no urlalias.cnf exists anywhere, extract
        // just returns an empty list.
        return true;
	}

    @Override
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        List<ComponentConfig> urlAliasCfgs = new ArrayList<ComponentConfig>();
        int successCount = 0;
        int failCount = 0;

        //read package level urlalias.cnf to extract the url aliases.
        Resources resources = fileHandler.getResources();
        String pkgs[] = resources.getPackageList();

        for (String pkg : pkgs) {

        	Values pkgUrlAliasesValues = null ;
            // A failure reading one package's file becomes an ERROR message tagged with the
            // package name, and pkgUrlAliasesValues stays null so that package is skipped while
            // the loop continues.
            try {
                pkgUrlAliasesValues = getPackageUrlAliasesAsValues(fileHandler, pkg, resources);
            } catch (DeployerException ex) {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, ex.getMessage(), pkg, getAssetImplementationType(), ex));
            }
            if ( pkgUrlAliasesValues != null  ) {
                IDataCursor dCursor = pkgUrlAliasesValues.getCursor();
                while (dCursor.next()) {
                    // Kept null outside the try so handleErrorOnExtract receives null if building
                    // the config itself fails.
                    ComponentConfig componentConfig = null;
                    String aliasKey = dCursor.getKey();
                    Object aliasValues = dCursor.getValue();

                    try {
                        componentConfig = createComponentConfigForURLAlias(aliasKey , pkg);
                        IData pkgUrlAliasIData = getUrlAliasAsIData(aliasKey, aliasValues,  pkg);
                        // Stored under the runtime component name; deploy reads it back through
                        // getIDataFromComponent using the same output folder.
                        addDataToZipFile(pkgUrlAliasIData, componentConfig.getName(), fileHandler);
                        urlAliasCfgs.add(componentConfig);
                        successCount++;

                    } catch (Exception ex) {
                        handleErrorOnExtract(messages, ex, componentConfig);
                        failCount++;
                    }
                }
                dCursor.destroy();

            }
        }
        // Extract server-level aliases
        Values serverUrlAliasesValues = getServerUrlAliasesAsValues(fileHandler);
        if (serverUrlAliasesValues != null) {
            IDataCursor dCursor = serverUrlAliasesValues.getCursor();
            while (dCursor.next()) {
                ComponentConfig componentConfig = null;
                String aliasKey = dCursor.getKey();
                // A server-level value may be a plain path string or an IData that holds urlPath and portMap.
                Object aliasValue = dCursor.getValue();

                try {
                    // A null package means no package reference and an association of "0" in the
                    // stored record.
                    componentConfig = createComponentConfigForURLAlias(aliasKey , null);
                    IData serverUrlAliasIData = getUrlAliasAsIData(aliasKey, aliasValue,  null);
                    addDataToZipFile(serverUrlAliasIData, componentConfig.getName(), fileHandler);
                    urlAliasCfgs.add(componentConfig);
                    successCount++;

                } catch (Exception ex) {
                    handleErrorOnExtract(messages, ex, componentConfig);
                    failCount++;
                }
            }
            dCursor.destroy();
        }
        // Adds one summary message built from the success and failure counts of both the package
        // and server passes.
        handleSummaryOnExtract(messages, successCount, failCount);
        return urlAliasCfgs;

    }

    /**
     * Create componentConfig for the passed in alias
     * @param componentName Name of the component using which we need to create component config
     * @param pkgName package name to which this component belong to
     * @return ComponentConfig object
     * @throws DeployerException exception to caller
     */
    private ComponentConfig createComponentConfigForURLAlias(String componentName, String pkgName) throws DeployerException {
        // The runtime name combines the "URLAlias" prefix with the alias key; the display name is
        // the raw key, which deploy later matches against the server's existing aliases.
        ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
                DeployerUtils
                        .formRuntimeComponentName("URLAlias", componentName),
                getAssetImplementationType());
        componentCfg.setDisplayName(componentName);
        // Only package-level aliases get a "design" reference to the owning package's ISPackage
        // component.
        if (pkgName != null) {
          componentCfg.addReference(pkgName,
            DeployerUtils.formRuntimeComponentName("ISPackage", pkgName),
            pkgName, "design");
        }
        return componentCfg;
    }

    /**
     * Builds the flat record stored for one alias. Example: entry orders -> "/invoke/a.b:c" in
     * package P gives {alias=orders, urlPath=/invoke/a.b:c, package=P, association=1}. For a
     * non-String value, only urlPath and portMap are copied, each only when present.
     */
    private IData getUrlAliasAsIData(String aliasKey, Object aliasPath, String pkgName) throws DeployerException {
        IData urlAliasIData = IDataFactory.create();
        IDataCursor dCursor = urlAliasIData.getCursor();
        dCursor.insertAfter(URL_ALIAS_KEY,aliasKey);
        if(aliasPath instanceof String){
            dCursor.insertAfter(URL_ALIAS_PATH_KEY,aliasPath);
        }else{
            // Any value that is not a String must be an IData; anything else throws
            // ClassCastException, which the caller's per-alias handler counts as a failure.
            IData aliasPathData = (IData) aliasPath;
            IDataCursor apdCursor = aliasPathData.getCursor();
            if(apdCursor.first(URL_ALIAS_PATH_KEY)){
                dCursor.insertAfter(URL_ALIAS_PATH_KEY,apdCursor.getValue());
            }
            if(apdCursor.first(URL_ALIAS_PORT_MAP_KEY)){
                dCursor.insertAfter(URL_ALIAS_PORT_MAP_KEY,apdCursor.getValue());
            }
            apdCursor.destroy();
        }
        // Written even when null, so server-level records carry a package key with a null value.
        dCursor.insertAfter(URL_ALIAS_PACKAGE_NAME_KEY, pkgName);
        if(pkgName == null){
            dCursor.insertAfter(URL_ALIAS_ASSOCIATION_KEY, URL_ALIAS_ASSOCIATION_TYPE_SERVER);
        }else{
            dCursor.insertAfter(URL_ALIAS_ASSOCIATION_KEY, URL_ALIAS_ASSOCIATION_TYPE_PACKAGE);
        }
        dCursor.destroy();
        return urlAliasIData;
    }

    /**
     * Gets package level aliases and returns them as a Values object
     * @return Values, or null if the package has no alias config file
     * @throws DeployerException
     */
    private Values getPackageUrlAliasesAsValues(FileHandler fileHandler, String pkgName, Resources res)
            throws DeployerException {
        try {
            File urlAliasCnfFile = new File(res.getPackageConfigDir(pkgName),
                    "urlalias.cnf");
            // A missing file is not an error; null tells the caller the package has no aliases.
            if (!urlAliasCnfFile.exists()){
                return null;
            }
            return fileHandler.getFileAsValues(urlAliasCnfFile);
        } catch (DeployerException de) {
            throw new DeployerException(de);
        }
    }

    /**
     * Gets server url aliases and returns them as a Values object.
     * @param fileHandler
     * @return Values, or null if the server has no alias config file
     * @throws DeployerException
     */
    private Values getServerUrlAliasesAsValues(FileHandler fileHandler)
            throws DeployerException {

        Values serverAliasesValues = null;
        try {
            // The server-level file is resolved through the resources' general config location,
            // not through any package directory.
            File urlAliasCnfFile = fileHandler.getResources().getConfigFile("urlalias.cnf");
            if (urlAliasCnfFile.exists()){
                serverAliasesValues = fileHandler.getFileAsValues(urlAliasCnfFile);
            }

        } catch (Exception ex) {
            // Any exception, including runtime ones, is wrapped so the method only throws
            // DeployerException.
            throw new DeployerException(ex);
        }
        return serverAliasesValues;
    }

    /**
     * @param compositeConfig CompositeConfig containing the components that need to be deployed.
     * @param fileHandler FileHandler through which the components as ACDL can be read.
     */
    @Override
    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        /**
         * 1. Get the list of existing url aliases
         * 2. Transform the included vals to file supported IData format. If alias exists then
         * move old alias to OLD_ALIAS and append the portMap strings.
         * 3. execute the service
         */

        String dirNm = getOutputFolderName();
        int successCount = 0;
        int failCount = 0;
        // Only components of this asset type are deployed; others in the composite are left to
        // other processors.
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());

        //Step 1
        IData curUrlAliasesIDataArray[] = GetCurrentUrlAliasesAsIDataArray();

        // The existing-alias list is fetched once before this loop, so aliases added during this
        // run are not in it.
        for (ComponentConfig component: components) {
            try {
                //step 2
                IData acdlUrlAliasIData = getIDataFromComponent(component, fileHandler, dirNm);
                // Matches on the display name, which extraction set to the raw alias key.
                boolean urlAliasExists = urlAliasExists(curUrlAliasesIDataArray, component.getDisplayName());
                String serviceName = "addAlias";
                if (urlAliasExists) {
                    serviceName =  "updateAlias";
                }
                IData newUrlAliasIData = transformToServiceInputs(component, acdlUrlAliasIData, component.getDisplayName(), urlAliasExists);

                //step 3
                executeService(getServiceInterfaceName(), serviceName, newUrlAliasIData, component, messages);
                // Counted only after executeService returns without throwing.
                successCount++;
            }
            catch(Exception e) {
                handleErrorOnDeploy(messages, e, component);
                failCount++;
            }
        }
        handleSummaryOnDeploy(messages, successCount, failCount);
    }

    /**
     * Converts a stored record into alias-service inputs. Example: {alias=a, urlPath=/p,
     * association=0, portMap={5555=/x}} for an existing alias gives alias=a, urlPath=/p,
     * association=0, package=WmRoot, portMapStringList=["5555#/x"], oldAlias=a.
     */
    private IData transformToServiceInputs(ComponentConfig component, IData acdlUrlAliasIData, String aliasKey, boolean urlAliasExists) throws DeployerException {

        // The 5 is only an initial capacity hint; up to six keys may be added.
        IData outUrlAliasIData = IDataFactory.create(5);
        IDataCursor outCursor = outUrlAliasIData.getCursor();
        IDataCursor acdlUrlAliasCursor = acdlUrlAliasIData.getCursor();

        IDataUtil.put(outCursor, URL_ALIAS_KEY, IDataUtil.getString(acdlUrlAliasCursor, URL_ALIAS_KEY));
        IDataUtil.put(outCursor, URL_ALIAS_PATH_KEY, IDataUtil.getString(acdlUrlAliasCursor, URL_ALIAS_PATH_KEY));

        // Server level aliases get the default package name which is "WmRoot"
        String associationType = IDataUtil.getString(acdlUrlAliasCursor, URL_ALIAS_ASSOCIATION_KEY);
        IDataUtil.put(outCursor, URL_ALIAS_ASSOCIATION_KEY, IDataUtil.getString(acdlUrlAliasCursor, URL_ALIAS_ASSOCIATION_KEY));
        // For server-level aliases, the stored null package is replaced by the default package
        // name.
        if (URL_ALIAS_ASSOCIATION_TYPE_SERVER.equals(associationType)) {
            IDataUtil.put(outCursor,URL_ALIAS_PACKAGE_NAME_KEY , URL_ALIAS_DEFAULT_PACKAGE_NAME);
        } else{
            IDataUtil.put(outCursor, URL_ALIAS_PACKAGE_NAME_KEY, IDataUtil.getString(acdlUrlAliasCursor, URL_ALIAS_PACKAGE_NAME_KEY));
        }

        // Adding the portMap entries as "port#path" strings to the service inputs.
        if(acdlUrlAliasCursor.first(URL_ALIAS_PORT_MAP_KEY)){
            IData portMaps = IDataUtil.getIData(acdlUrlAliasCursor, URL_ALIAS_PORT_MAP_KEY);
            IDataCursor portMapsCursor = portMaps.getCursor();
            Vector tempStrList = new Vector();
            while(portMapsCursor.next()){
                String port = portMapsCursor.getKey();
                // The cast requires every portMap value to be a String; any other type throws and
                // fails this alias.
                String path = (String)portMapsCursor.getValue();
                tempStrList.addElement(port+"#"+path);
            }
            String[] portMapStrList = new String[tempStrList.size()];
            tempStrList.copyInto(portMapStrList);
            outCursor.insertAfter(URL_ALIAS_PORT_MAP_STRING_LIST_KEY,portMapStrList);
        }

        // oldAlias equals the alias itself, so an update keeps the same name.
        if (urlAliasExists) {
            IDataUtil.put(outCursor, URL_OLD_ALIAS_KEY, IDataUtil.getString(acdlUrlAliasCursor, URL_ALIAS_KEY));
        }
        return outUrlAliasIData;
    }

    /**
     * Linear scan by the alias key; a null or empty list returns false, so every component then
     * goes to addAlias. aliasKey must be non-null.
     */
    private boolean urlAliasExists(IData[] curUrlAliasesIDataArray, String aliasKey) throws DeployerException {

        boolean exists = false;
        if (curUrlAliasesIDataArray != null && curUrlAliasesIDataArray.length > 0) {
            for (int i = 0; i < curUrlAliasesIDataArray.length; i++) {
                IData data = curUrlAliasesIDataArray[i];
                String key = IDataUtil.getString(data.getCursor(), URL_ALIAS_KEY);
                if (aliasKey.equals(key)) {
                    exists = true;
                    break;
                }
            }
        }
        return exists;
    }

    private IData[] GetCurrentUrlAliasesAsIDataArray() throws DeployerException {
        // Called with empty inputs and without a component, so its output is not tied to any
        // component's messages.
        IData curUrlAliasesIData = executeService(getServiceInterfaceName(), "listAlias", new Values());
        // May return null when the output lacks aliasList, which urlAliasExists treats as no
        // existing aliases.
        return IDataUtil.getIDataArray(curUrlAliasesIData.getCursor(), "aliasList");
    }

    @Override
    protected String getServiceInterfaceName() {
        return "wm.server.httpUrlAlias";
    }

    @Override
    protected boolean assetExists(String assetName) {
        // Existence is decided only by the alias name.
        return URLAliasAdmin.isAlias(assetName);
    }

    @Override
    protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
        // Deletes by alias key; the service's "message" output is reported against the asset id.
        IData outData = executeService(getServiceInterfaceName(), "deleteAlias", IDataFactory.create(new Object[][]{{URL_ALIAS_KEY, assetName}}));
        addDeleteMessageFromIData(messages, outData, "message", assetId);
    }
}
