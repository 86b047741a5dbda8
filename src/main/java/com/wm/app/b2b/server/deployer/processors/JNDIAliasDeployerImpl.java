/*
 * Extracts JNDI aliases from the configuration under a source root directory into components and
 * deploys them to a target through the wm.server.jndi services. Extraction turns the provider
 * URLs, security principal and stored credential into substitutable properties and removes them
 * from the alias data before writing it to the "jndi" folder. Deployment first asks the target for
 * its existing aliases and caches each alias's current credential in passwdMap. For every
 * component it then rebuilds the alias data, marks it new or existing, overlays the properties and
 * flags a credential change against the cache. It finally calls setJNDIAliasData for both new and
 * existing aliases.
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
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JNDIAliasDeployerImpl extends AbstractDeployerImpl
{

  @Override
  public String getAssetImplementationType()
  {
    // Extracted components are tagged with this type key, and deploy uses it to pick them out of
    // the composite.
    return "isjndialias";
  }

  @Override
  public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException
  {
    ArrayList<ComponentConfig> jndiCfgs = new ArrayList<ComponentConfig>();
    File rootDir = fileHandler.getResources().getRootDir();
    JNDIConfigurationManager jndiMgr = JNDIConfigurationManager.getInstance(rootDir);
    String[] jndiAliasNames = jndiMgr.getJNDIAliasNames();
    int successCount = 0;
    int failCount = 0;
    for (int i = 0; i < jndiAliasNames.length; i++)
    {
      // The config is declared outside the try so the error handler can receive it. It is still
      // null if getAsData fails before the config is created.
      ComponentConfig config = null;
      try {
        String jndiAliasName = jndiAliasNames[i];
        IData jndiAliasData = jndiMgr.getAsData(jndiAliasName);
        config = createComponentConfigForJNDIAlias(jndiAliasName);
        // This must run before the data is written, because it removes the substituted fields and
        // the credential from the data.
        addSubstitutableParameters(jndiAliasName, jndiAliasData, config);
        addDataToZipFile(jndiAliasData, config.getName(), fileHandler);
        jndiCfgs.add(config);
        successCount++;
      }catch (Exception ex){
        handleErrorOnExtract(messages, ex, config);
        failCount++;
      }
    }
    handleSummaryOnExtract(messages, successCount, failCount);
    return jndiCfgs;
  }

  @Override
  protected String getOutputFolderName() {
    return "jndi";
  }

  @Override
  public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException
  {
    List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
    String dirNm = "jndi";
    int successCount = 0;
    int failCount = 0;
    // These names decide the isNew flag below. A null result from the target leaves the list
    // empty, so every component is sent with isNew "true".
    IData [] serverJNDIAliases = getServerJNDIAliases();
    List<String> aliasList = new ArrayList<String>();
    if(serverJNDIAliases != null)
    {
      for(int i= 0; i<serverJNDIAliases.length; i++)
      {
        IData jndiAlias = serverJNDIAliases[i];
        IDataCursor idc = jndiAlias.getCursor();
        String aliasName = IDataUtil.getString(idc,"aliasName");
        aliasList.add(aliasName);
        try
        {
          // A credential lookup failure is only logged, and the alias still counts as existing.
          // With no cache entry, a non-null new credential is then flagged as changed.
          passwdMap.put(aliasName,retrieveSecurityCredential(aliasName));
        }
        catch (Exception e)
        {
          Server.logError(e);
        }
        idc.destroy();
      }
    }
    for (ComponentConfig component : components)
    {
      try
      {
        IData newJNDIAliasData = getJNDIDetailsFromComponent(component,fileHandler,dirNm);
        IDataCursor ccCursor = newJNDIAliasData.getCursor();
        String newJNDIAliasName = IDataUtil.getString(ccCursor, "aliasName");
        if(aliasList.contains(newJNDIAliasName))
        {
          IDataUtil.put(ccCursor,"isNew","false");
        }
        else
        {
          IDataUtil.put(ccCursor,"isNew", "true");
        }
        // The service call below receives the name under jndiAliasName, so the stored aliasName
        // key is renamed.
        IDataUtil.remove(ccCursor, "aliasName");
        IDataUtil.put(ccCursor, "jndiAliasName", newJNDIAliasName);
        List<PropertyConfig> properties = component.getProperties();
        for (PropertyConfig propertyConfig : properties)
        {
          if(propertyConfig.getName().equals("securityCredentials"))
          {
            String newPasswd = propertyConfig.getValue();
            // A missing cache entry (a new alias, or a failed lookup) never equals a non-null new
            // value, so passwordChanged is set. A null property value matches only a null or missing
            // cache entry.
            if(!Objects.equals(newPasswd, passwdMap.get(newJNDIAliasName)))
            {
              // This is only ever set to "true". When the credential matches the cached one, the
              // key is left absent.
              IDataUtil.put(ccCursor,"passwordChanged","true");
            }
          }
          // Properties are put after the flags and the rename, so they override same-named keys
          // from the stored file.
          IDataUtil.put(ccCursor, propertyConfig.getName(), propertyConfig.getValue());
        }
        ccCursor.destroy();
        executeService(getServiceInterfaceName(),"setJNDIAliasData", newJNDIAliasData, component, messages);
        successCount++;
      }catch(Exception ex){
        handleErrorOnDeploy(messages, ex, component);
        failCount++;
      }
    }
    handleSummaryOnDeploy(messages, successCount, failCount);
  }
  /**
   * Holds the target's current credentials keyed by alias name. Deploy fills it before its
   * component loop and reads it inside that loop.
   */
  Map<String, String> passwdMap = new HashMap<String, String>();

  /**
   * Null URLs and a null principal become "", but the credential is passed exactly as retrieved
   * and marked as a secure property. The removals afterwards keep these fields out of the file
   * written by extract.
   */
  private void addSubstitutableParameters(String jndiAliasName, IData jndiAliasData, ComponentConfig config) throws PasswordManagerException
  {
    IDataCursor cur = jndiAliasData.getCursor();
    String providerURL = IDataUtil.getString(cur, "providerURL");
    String failOverURLList = IDataUtil.getString(cur, "providerURLFailoverList");
    String secPrincipal = IDataUtil.getString(cur,"securityPrincipal");
    String secCredintial = retrieveSecurityCredential(jndiAliasName);
    config.addProperty(new PropertyConfig("providerURL",providerURL != null ? providerURL : "", getDisplayName("providerURL")));
    config.addProperty(new PropertyConfig("providerURLFailoverList",failOverURLList != null ? failOverURLList : "", getDisplayName("providerURLFailoverList")));
    config.addProperty(new PropertyConfig("securityPrincipal",secPrincipal != null ? secPrincipal : "", getDisplayName("securityPrincipal")));
    PropertyConfig propConfig = new PropertyConfig("securityCredentials",secCredintial, getDisplayName("securityCredentials"));
    propConfig.setSecure(true);
    config.addProperty(propConfig);
    IDataUtil.remove(cur, "providerURL");
    IDataUtil.remove(cur, "providerURLFailoverList");
    IDataUtil.remove(cur, "securityPrincipal");
    IDataUtil.remove(cur, "securityCredentials");
    cur.destroy();
  }

  private String retrieveSecurityCredential(String jndiAliasName) throws PasswordManagerException
  {
    // Builds the password-manager handle from the alias name. For example, alias "orders" gives
    // "jndi_orders_credsHandle".
    String handle = new StringBuffer("jndi_").append(jndiAliasName).append("_credsHandle").toString();
    return DeployerUtils.retrievePasswordFromHandle(handle); 
  }

  private ComponentConfig createComponentConfigForJNDIAlias(String jndiAliasName)
  {
    ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("JNDIAlias", jndiAliasName), this.getAssetImplementationType());
    componentCfg.setDisplayName(jndiAliasName);
    return componentCfg;
  }

  /**
   * @return IData array containing JNDI aliases on the runtime.
   * @throws DeployerException
   */
  private IData[] getServerJNDIAliases() throws DeployerException
  {
    IData[] jndiAliases = null;
    // Asks the target for all alias data with empty input. The result stays null when the output
    // has no aliasDataAry.
    IData pipeline = executeService(getServiceInterfaceName(),"getJNDIAliasData", IDataFactory.create());
    IDataCursor cursor = pipeline.getCursor();
    if(cursor.first("aliasDataAry")){
      jndiAliases = (IData[])cursor.getValue();
    }
    return jndiAliases;
  }

  private IData getJNDIDetailsFromComponent(ComponentConfig component, FileHandler fileHandler, String dirNm) throws DeployerException,IOException
  {
    // Maps the component name to its data file name and reads that file from the given folder as
    // IData.
    String fileNm = fileHandler.getDataFileName(component.getName());
    return fileHandler.getFileAsIData(dirNm, fileNm);
  }
  
  public static void addJNDIAliasReference(ComponentConfig componentConfig, String jndiAlias) {
    // Adds a run-time reference only when Strings.isEmpty rejects the name. The name form matches
    // createComponentConfigForJNDIAlias.
    if (!Strings.isEmpty(jndiAlias)) {
      componentConfig.addReference(jndiAlias, DeployerUtils.formRuntimeComponentName("JNDIAlias", jndiAlias), jndiAlias, "run");
    }
  }
  
  @Override
  protected boolean assetExists(String assetName) {
    // Uses the manager instance obtained without a root directory, unlike extract, which passes
    // the source root.
    JNDIConfigurationManager configManager = JNDIConfigurationManager.getInstance();
    return configManager.containsJNDIConfiguration(assetName);
  }
  
  @Override
  protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
    // Deletes through deleteJNDIAliasData, which takes the name as jndiAliasName, and reports its
    // "message" output against the asset id.
    IData outData = executeService(getServiceInterfaceName(), "deleteJNDIAliasData", IDataFactory.create(new Object[][]{{"jndiAliasName", assetName}}));
    addDeleteMessageFromIData(messages, outData, "message", assetId);
  }

  @Override
  protected String getServiceInterfaceName() {
    return "wm.server.jndi";
  }

}
